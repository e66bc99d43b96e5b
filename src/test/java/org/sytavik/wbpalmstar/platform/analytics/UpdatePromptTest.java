/*
 * Drives UpdateController's prompt against an in-process HTTP server that serves 100000 seeded
 * random bytes. The tests click the dialog buttons, then check the written file, the progress bar,
 * whether the dialog is showing and the controller state. failuresLeft makes the next requests
 * answer 404. A second context tests resuming a failed download from its byte offset through the
 * Range header.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest
{
  private final byte[] file = new byte[100000];
  /**
   * Counts how many upcoming requests fail; getAndDecrement goes below zero afterwards, which
   * still reads as no failure.
   */
  private final AtomicInteger failuresLeft = new AtomicInteger();
  private HttpServer server;
  private UpdateController controller;

  @Before
  public void setUp() throws Exception
  {
    // Seed 1 gives the same bytes on every run, so a mismatch is repeatable.
    new Random(1).nextBytes(file);
    // Port 0 lets the system pick a free port, read back later through getAddress.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/update.apk", exchange ->
    {
      boolean fail = failuresLeft.getAndDecrement() > 0;
      // -1 sends no body for the 404; otherwise Content-Length is 100000.
      exchange.sendResponseHeaders(fail ? 404 : 200, fail ? -1 : file.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(fail ? new byte[0] : file);
      }
    });
    // A pool lets other requests proceed while one resume handler is blocked on hold.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    // setup takes the activity to resumed, so the dialog can be shown on it.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    controller = new UpdateController(activity,
        "http://127.0.0.1:" + server.getAddress().getPort() + "/update.apk");
    controller.show();
  }

  @After
  public void tearDown()
  {
    server.stop(0);
  }

  private void click(int button) throws InterruptedException
  {
    controller.dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Waits up to 100 × 50 ms = 5 s while the state is 1 (downloading) and the dialog is open. It
    // stops on success, when the dialog closes, or on failure, when the state becomes 2.
    for (int i = 0; i < 100 && controller.state == 1 && controller.dialog.isShowing(); i++)
    {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void downloadWritesTheFileAndClosesThePrompt() throws Exception
  {
    assertTrue(controller.dialog.isShowing());
    click(DialogInterface.BUTTON_POSITIVE);
    assertFalse(controller.dialog.isShowing());
    assertArrayEquals(file, Files.readAllBytes(controller.targetFile(controller.url).toPath()));
    // Both max and progress end at the full 100000 bytes.
    assertEquals(file.length, controller.progressBar.getMax());
    assertEquals(file.length, controller.progressBar.getProgress());
  }

  @Test
  public void failedDownloadStaysOpenAndTriesAgain() throws Exception
  {
    // Only the first request fails, so the first click leaves the prompt open in state 2 and the
    // second completes.
    failuresLeft.set(1);
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(controller.dialog.isShowing());
    assertEquals(2, controller.state);
    click(DialogInterface.BUTTON_POSITIVE);
    assertFalse(controller.dialog.isShowing());
    assertEquals(file.length, controller.targetFile(controller.url).length());
  }

  @Test
  public void downloadAgainWhileDownloadingResumesWhereTheFailedOneStopped() throws Exception
  {
    // Holds a stale request from offset 0 until the end of the test, then lets it answer 404.
    CountDownLatch hold = new CountDownLatch(1);
    AtomicInteger requests = new AtomicInteger();
    server.createContext("/resume.apk", exchange ->
    {
      int request = requests.getAndIncrement();
      // Every request here must carry a Range header; "bytes=40000-" gives 40000.
      int from = Integer.parseInt(exchange.getRequestHeaders().getFirst("Range").replaceAll("\\D", ""));
      if (request > 0 && from == 0)
      {
        try
        {
          hold.await();
        }
        catch (InterruptedException e)
        {
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      // The first request declares 100000 bytes but writes only 40000, so that download breaks off
      // after 40000 bytes and can resume from there.
      exchange.sendResponseHeaders(from > 0 ? 206 : 200, file.length - from);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(file, from, request == 0 ? 40000 : file.length - from);
      }
    });
    controller = new UpdateController(controller.activity,
        "http://127.0.0.1:" + server.getAddress().getPort() + "/resume.apk");
    controller.show();
    click(DialogInterface.BUTTON_POSITIVE);
    assertEquals(2, controller.state);
    // Starts a download without waiting, then click starts another while it runs. Any request from
    // offset 0 is held and fails, so a complete file can only come from a request at 40000.
    controller.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    click(DialogInterface.BUTTON_POSITIVE);
    // Frees the held handler thread before the checks.
    hold.countDown();
    assertFalse(controller.dialog.isShowing());
    assertArrayEquals(file, Files.readAllBytes(controller.targetFile(controller.url).toPath()));
    assertEquals(file.length, controller.progressBar.getMax());
    assertEquals(file.length, controller.progressBar.getProgress());
  }

  @Test
  public void cancelClosesThePromptAndStopsTheDownload() throws Exception
  {
    // Starts a download and cancels it at once with the negative button.
    controller.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    click(DialogInterface.BUTTON_NEGATIVE);
    assertFalse(controller.dialog.isShowing());
    assertTrue(controller.task.isCancelled());
  }
}
