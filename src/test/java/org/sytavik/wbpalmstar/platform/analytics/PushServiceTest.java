/*
 * Runs PushService under Robolectric against the push server stub started outside the test. It
 * checks that a posted message comes back as an ACTION_MESSAGE broadcast and in status.message,
 * and that screen and connectivity broadcasts set the poll interval. Each test gets a newly
 * created and started service, which tearDown destroys, so its receiver is unregistered and its
 * socket closed.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Needs stubs/PushServer.java running on ports 18090 (HTTP) and 18091 (UDP), as .ci/run starts it. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest
{
  /**
   * The stub's HTTP side: the service GETs it with its token and the test POSTs messages to it.
   */
  private static final String MESSAGES = "http://127.0.0.1:18090/messages";

  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<PushService> controller;
  private PushService service;

  @Before
  public void setUp()
  {
    Intent start = new Intent(app, PushService.class)
        .putExtra(PushService.EXTRA_URL, MESSAGES)
        .putExtra(PushService.EXTRA_HOST, "127.0.0.1:18091")
        .putExtra(PushService.EXTRA_APP_ID, "app");
    // Runs onStartCommand with flags 0 and start id 1. The timer tasks first fire after two
    // minutes, far beyond this test's roughly ten-second wait.
    controller = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
    service = controller.get();
  }

  @After
  public void tearDown()
  {
    controller.destroy();
  }

  private void broadcast(String action)
  {
    app.sendBroadcast(new Intent(action));
    // The broadcast is queued on the main looper; idling runs the service's receiver before the
    // assertions read interval.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void postedMessageReachesTheApp() throws Exception
  {
    final List<String> received = new CopyOnWriteArrayList<>();
    app.registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        received.add(intent.getStringExtra(PushService.EXTRA_MESSAGE));
      }
    }, new IntentFilter(PushService.ACTION_MESSAGE));
    // nanoTime makes the text unique, so a message still queued from an earlier run cannot pass
    // the check.
    String text = "hello " + System.nanoTime();
    // the service announces itself on a thread of its own: post again until it has
    for (int i = 0; i < 200 && received.isEmpty(); i++)
    {
      // Posts every 20 turns of 50 ms, about once a second, within a limit of 200 turns, about 10
      // s.
      if (i % 20 == 0)
      {
        HttpURLConnection post = (HttpURLConnection) new URL(MESSAGES).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream())
        {
          out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
      }
      Thread.sleep(50);
      // Broadcasts sent from the service's threads are delivered only when the main looper is
      // idled here.
      shadowOf(Looper.getMainLooper()).idle();
    }
    // contains rather than an exact list, since repeated posts can deliver the same text more than
    // once.
    assertTrue(received.contains(text));
    assertEquals(text, service.status.message);
  }

  @Test
  public void intervalFollowsScreenAndWifi()
  {
    // Without Wi-Fi: screen off gives 15 min, a heartbeat then gives 30 min, and screen on gives 2
    // min.
    broadcast(Intent.ACTION_SCREEN_OFF);
    assertEquals(15 * 60 * 1000, service.interval);
    // The task is run directly on the test thread instead of waiting for the timer.
    new HeartbeatTask(service).run();
    assertEquals(30 * 60 * 1000, service.interval);
    broadcast(Intent.ACTION_SCREEN_ON);
    assertEquals(2 * 60 * 1000, service.interval);

    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The shadow network is set before the broadcast, so the receiver sees Wi-Fi when it runs.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
    assertTrue(service.frequentPoll);
    broadcast(Intent.ACTION_SCREEN_ON);
    // With Wi-Fi: screen on gives 30 s, screen off gives 2 min, and a heartbeat then gives 15 min.
    assertEquals(30 * 1000, service.interval);
    broadcast(Intent.ACTION_SCREEN_OFF);
    assertEquals(2 * 60 * 1000, service.interval);
    new HeartbeatTask(service).run();
    assertEquals(15 * 60 * 1000, service.interval);
  }
}
