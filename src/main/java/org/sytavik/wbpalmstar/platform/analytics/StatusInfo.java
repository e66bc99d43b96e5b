/*
 * Plain public data holder for push status: account, server, host, interval, timestamps and
 * message.
 */
package org.sytavik.wbpalmstar.platform.analytics;

public final class StatusInfo
{
  public String account = null;
  public int mode = 0;
  public int type;
  public String server = null;
  public long lastTime = 0;
  public String host = null;
  public long interval = 0;
  public long lastActive = 0;
  public String message = null;
}
