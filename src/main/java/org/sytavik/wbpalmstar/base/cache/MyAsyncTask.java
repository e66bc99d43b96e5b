/*
 * Runs the doInBackground override on a new thread for each execute call and posts its progress
 * and result to the main looper. execute calls handleOnPreLoad on the caller's thread before the
 * worker starts. cancel sets a flag that each posted runnable checks when it runs, may interrupt
 * the worker, and calls handleOnCanceled at once on the caller's thread.
 */
package org.sytavik.wbpalmstar.base.cache;

import android.os.Handler;
import android.os.Looper;

import org.sytavik.wbpalmstar.platform.analytics.TaskStatus;

/**
 * Runs doInBackground on a thread of its own and hands its progress and
 * results to the handleOn… callbacks on the main thread.
 */
public abstract class MyAsyncTask
{
  /**
   * Bound to the main looper, so posts from the worker thread run on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Volatile because the worker writes FINISHED and cancel reads it from another thread.
   */
  private volatile TaskStatus status = TaskStatus.PENDING;
  private volatile boolean cancelled = false;
  /**
   * Null until execute, so a cancel before execute skips the interrupt. A second execute starts
   * another thread and overwrites this field.
   */
  private Thread worker;

  public final MyAsyncTask execute(final Object... params)
  {
    status = TaskStatus.RUNNING;
    handleOnPreLoad(this);
    worker = new Thread(new Runnable()
    {
      public void run()
      {
        // The default doInBackground returns null, so handleOnCompleted gets null unless a
        // subclass overrides it.
        onPostExecute(doInBackground(params));
      }
    });
    worker.start();
    return this;
  }

  public final boolean cancel(boolean mayInterruptIfRunning)
  {
    cancelled = true;
    if (mayInterruptIfRunning && worker != null)
    {
      worker.interrupt();
    }
    handleOnCanceled(this);
    // FINISHED is set before the completion post runs. A cancel in that gap returns false, yet
    // handleOnCompleted is still skipped.
    return status != TaskStatus.FINISHED;
  }

  public final boolean isCancelled()
  {
    return cancelled;
  }

  protected Object doInBackground(Object... params)
  {
    return null;
  }

  protected void onPostExecute(final Object result)
  {
    status = TaskStatus.FINISHED;
    handler.post(new Runnable()
    {
      public void run()
      {
        // The flag is read when the runnable runs, not when it is posted, so a cancel after
        // posting still suppresses the callback.
        if (!cancelled)
        {
          handleOnCompleted(MyAsyncTask.this, result);
        }
      }
    });
  }

  protected void onProgressUpdate(final int value)
  {
    handler.post(new Runnable()
    {
      public void run()
      {
        if (!cancelled)
        {
          handleOnUpdateProgress(MyAsyncTask.this, value);
        }
      }
    });
  }

  public abstract void handleOnPreLoad(MyAsyncTask argAsyncTask);

  public abstract void handleOnCompleted(MyAsyncTask argAsyncTask,
      Object argCompletedValue);

  public abstract void handleOnUpdateProgress(MyAsyncTask argAsyncTask,
      int argProgressValue);

  public abstract void handleOnCanceled(MyAsyncTask argAsyncTask);
}
