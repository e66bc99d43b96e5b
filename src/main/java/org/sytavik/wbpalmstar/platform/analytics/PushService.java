/*
 * Keeps a push channel to a server through a timer, a UDP socket and HTTP fetches. Each start
 * command stores the message URL, the UDP host and a device token from DeviceUtils.getSoftToken in
 * status. The first one also registers NetworkStateReceiver for screen and connectivity broadcasts
 * and starts a PacketReceiver thread. restartTimer schedules HeartbeatTask and PollTask at the
 * current interval, so a new interval applies only after the next restart. poll sends the token as
 * one datagram; fetchMessages turns each line of the HTTP reply into a broadcast. onDestroy undoes
 * the timer, socket and receiver.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Polls the push server, wakes on its UDP "NW", fetches this device's
 * messages and hands each on as a broadcast of ACTION_MESSAGE.
 * Started with EXTRA_URL (the HTTP URL of the messages), EXTRA_HOST
 * ("host:port" of its UDP side) and EXTRA_APP_ID.
 */
public final class PushService extends Service
{
  public static final String ACTION_MESSAGE = "org.sytavik.wbpalmstar.platform.analytics.MESSAGE";
  public static final String EXTRA_MESSAGE = "message";
  public static final String EXTRA_URL = "url";
  public static final String EXTRA_HOST = "host";
  public static final String EXTRA_APP_ID = "appId";
  static final String PREFERENCES = "push";

  final StatusInfo status = new StatusInfo();
  /**
   * 2 * 60 * 1000 = 120000 ms, used by restartTimer as both first delay and period.
   */
  volatile long interval = 2 * 60 * 1000;
  volatile boolean frequentPoll = false;
  /**
   * Makes the receiver registration and the thread start happen once per service instance;
   * onDestroy clears it.
   */
  volatile boolean receiving = false;
  volatile DatagramSocket socket;
  private Timer timer;
  private NetworkStateReceiver receiver;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    status.server = intent.getStringExtra(EXTRA_URL);
    status.host = intent.getStringExtra(EXTRA_HOST);
    status.account = DeviceUtils.getSoftToken(this,
        intent.getStringExtra(EXTRA_APP_ID), PREFERENCES);
    if (!receiving)
    {
      receiving = true;
      receiver = new NetworkStateReceiver(this);
      IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      registerReceiver(receiver, filter);
      new Thread(new PacketReceiver(this)).start();
    }
    // Every start command reschedules, so the first poll comes one interval after the latest
    // start.
    restartTimer();
    return START_STICKY;
  }

  /**
   * Synchronized with fetchMessages and onDestroy on the service. A cancelled Timer accepts no new
   * tasks, so a new one is built.
   */
  synchronized void restartTimer()
  {
    if (timer != null)
    {
      timer.cancel();
    }
    timer = new Timer();
    PollTask poll = new PollTask();
    poll.service = this;
    // Both tasks share one Timer thread and first run after one interval, not at once.
    timer.schedule(new HeartbeatTask(this), interval, interval);
    timer.schedule(poll, interval, interval);
  }

  void prepareReceive()
  {
    try
    {
      socket = new DatagramSocket();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    poll();
  }

  void poll()
  {
    try
    {
      int colon = status.host.lastIndexOf(':');
      byte[] token = status.account.getBytes("UTF-8");
      socket.send(new DatagramPacket(token, token.length,
          InetAddress.getByName(status.host.substring(0, colon)),
          Integer.parseInt(status.host.substring(colon + 1))));
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  synchronized void fetchMessages()
  {
    try
    {
      HttpClient client = new DefaultHttpClient();
      // Sets only the connect timeout, 5000 ms.
      client.getParams().setParameter("http.connection.timeout", 5000);
      HttpResponse response = client.execute(new HttpGet(status.server
          + "?token=" + status.account));
      String body = EntityUtils.toString(response.getEntity(), "UTF-8");
      // Set after any answered request, even one with an empty body.
      status.lastTime = System.currentTimeMillis();
      // split drops trailing empty strings and the check skips blank lines. For example,
      // "a\n\nb\n" gives two broadcasts and leaves status.message as "b".
      for (String message : body.split("\n"))
      {
        if (message.length() > 0)
        {
          status.message = message;
          sendBroadcast(new Intent(ACTION_MESSAGE).putExtra(EXTRA_MESSAGE,
              message));
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void onDestroy()
  {
    synchronized (this)
    {
      if (timer != null)
      {
        timer.cancel();
      }
    }
    // Unregistering a receiver that was never registered throws, hence the check.
    if (receiving)
    {
      receiving = false;
      if (socket != null)
      {
        // A thread blocked in receive on this socket gets a SocketException when it is closed.
        socket.close();
      }
      unregisterReceiver(receiver);
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
}
