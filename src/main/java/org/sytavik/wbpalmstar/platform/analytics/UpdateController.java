/*
 * Holds the shared state of one update download: the activity and URL, the dialog and progress bar
 * that UpdatePrompt creates, the running DownloadTask, and state as an index into TITLES.
 * updateState needs show to have run first, since it sets the dialog's title.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.widget.ProgressBar;

import java.io.File;

/**
 * Shows an update prompt for the file at a URL and downloads it into the
 * app's files folder.
 */
public final class UpdateController
{
  /**
   * Indexes 0, 1 and 2 for state; the tests read 1 while downloading and 2 after a failure.
   */
  static final String[] TITLES = { "An update is ready", "Downloading…",
      "Download failed" };

  final Activity activity;
  final String url;
  final DownloadParams params = new DownloadParams(this);
  AlertDialog dialog;
  ProgressBar progressBar;
  DownloadTask task;
  int state = 0;

  public UpdateController(Activity activity, String url)
  {
    this.activity = activity;
    this.url = url;
  }

  public void show()
  {
    new UpdatePrompt(this).show();
  }

  void updateState(int state)
  {
    this.state = state;
    dialog.setTitle(TITLES[state]);
  }

  File targetFile(String url)
  {
    return new File(activity.getFilesDir(), Uri.parse(url).getLastPathSegment());
  }

  void doInAsyncEnd(String url, int totalLength, int offset)
  {
    params.start = offset;
    params.end = totalLength;
    params.ready = true;
  }
}
