/*
 * Button handler that cancels the update dialog held by the prompt's controller when clicked.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.view.View;

final class CancelClickListener
  implements View.OnClickListener
{
  final UpdatePrompt prompt;

  CancelClickListener(UpdatePrompt prompt)
  {
    this.prompt = prompt;
  }
  
  public final void onClick(View v)
  {
    prompt.controller.dialog.cancel();
  }
}
