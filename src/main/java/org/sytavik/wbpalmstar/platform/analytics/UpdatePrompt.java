/*
 * Builds and shows the update dialog for an UpdateController and stores the dialog and a
 * horizontal progress bar back on the controller. The builder's buttons get null listeners, which
 * are replaced by DownloadClickListener and CancelClickListener only after show, because getButton
 * returns the buttons only once the dialog is shown. Cancelling the dialog, for example with the
 * back key, cancels any running task with interruption.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

final class UpdatePrompt
{
  final UpdateController controller;

  UpdatePrompt(UpdateController controller)
  {
    this.controller = controller;
  }

  void show()
  {
    // Created first so setView can place it inside the dialog.
    controller.progressBar = new ProgressBar(controller.activity, null,
        android.R.attr.progressBarStyleHorizontal);
    controller.dialog = new AlertDialog.Builder(controller.activity)
        .setTitle(UpdateController.TITLES[controller.state])
        .setView(controller.progressBar)
        .setPositiveButton("Download", null)
        .setNegativeButton("Cancel", null)
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            // Null until a download has been started.
            if (controller.task != null)
            {
              controller.task.cancel(true);
            }
          }
        })
        .show();
    // buttons of their own keep the prompt open while it downloads
    controller.dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(new DownloadClickListener(this, controller.url,
            controller.params));
    controller.dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        .setOnClickListener(new CancelClickListener(this));
  }
}
