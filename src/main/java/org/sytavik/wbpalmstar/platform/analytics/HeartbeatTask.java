/*
 * Timer task that fetches push messages and then lengthens the poll interval one step and restarts
 * the timer: 2 minutes to 15 (only when frequentPoll is set), 15 to 30, 30 to 60, and 60 to 120.
 * Any other interval, including 2 hours, is kept.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask
{
  final PushService service;

  HeartbeatTask(PushService service)
  {
    this.service = service;
  }

  public void run()
  {
    service.fetchMessages();
    if (service.frequentPoll && service.interval == 2 * 60 * 1000)
    {
      service.interval = 15 * 60 * 1000;
      service.restartTimer();
    }
    else if (service.interval == 15 * 60 * 1000)
    {
      service.interval = 30 * 60 * 1000;
      service.restartTimer();
    }
    else if (service.interval == 30 * 60 * 1000)
    {
      service.interval = 60 * 60 * 1000;
      service.restartTimer();
    }
    else if (service.interval == 60 * 60 * 1000)
    {
      service.interval = 2 * 60 * 60 * 1000;
      service.restartTimer();
    }
  }
}
