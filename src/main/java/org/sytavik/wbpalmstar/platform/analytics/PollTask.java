/*
 * Timer task calling service.poll(); service must be assigned before scheduling.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import java.util.TimerTask;

final class PollTask extends TimerTask
{
  PushService service;

  public void run()
  {
	  service.poll();
  }
}
