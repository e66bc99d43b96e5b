/*
 * Click handler for the update prompt that starts or resumes a download. It replaces any running
 * task with a fresh one; states 0 and 2 (2 is what DownloadTask sets on failure) download from the
 * start, other states resume from params.start with params.end as the known total. It then marks
 * the controller state 1.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.view.View;

final class DownloadClickListener
  implements View.OnClickListener
{
  final UpdatePrompt prompt;
  private final String url;
  private final DownloadParams params;
  
  DownloadClickListener(UpdatePrompt prompt, String url, DownloadParams params)
  {
    this.prompt = prompt;
    this.url = url;
    this.params = params;
  }

  public final void onClick(View v)
  {
    if (prompt.controller.task != null)
    {
      prompt.controller.task.cancel(true);
      prompt.controller.task = null;
    }
    prompt.controller.task = new DownloadTask(prompt.controller);
    if ((prompt.controller.state == 0) || 
    		(prompt.controller.state == 2))
    {
      prompt.controller.task.execute(url);
    }
    else
    {
      prompt.controller.task.execute(url, params.start, params.end);
    }
    prompt.controller.updateState(1);
  }
}
