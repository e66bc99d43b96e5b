/*
 * Adjusts the push service's poll rate from system broadcasts. Screen off sets 2 minutes on WiFi
 * polling or 15 minutes otherwise; screen on sets 30 seconds or 2 minutes, and both restart the
 * timer. A connectivity change only sets frequentPoll, true just for a connected or connecting
 * WiFi network. It does not restart the timer, so the new flag takes effect at the next screen
 * event or heartbeat.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

final class NetworkStateReceiver extends BroadcastReceiver
{
  final PushService service;

  NetworkStateReceiver(PushService service)
  {
    this.service = service;
  }

  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (Intent.ACTION_SCREEN_OFF.equals(action))
    {
      if (service.frequentPoll)
      {
    	  service.interval = 2 * 60 * 1000;
      }
      else
      {
    	  service.interval = 15 * 60 * 1000;
      }
      service.restartTimer();
    }
    else if (Intent.ACTION_SCREEN_ON.equals(action))
    {
      if (service.frequentPoll)
      {
    	  service.interval = 30 * 1000;
      }
      else
      {
    	  service.interval = 2 * 60 * 1000;
      }
      service.restartTimer();
    }
    if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION))
    {
      ConnectivityManager conManager = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      if (conManager != null)
      {
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting())
        {
          service.frequentPoll = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        else
        {
          service.frequentPoll = false;
        }
      }
      else
      {
        service.frequentPoll = false;
      }
    }
  }
}
