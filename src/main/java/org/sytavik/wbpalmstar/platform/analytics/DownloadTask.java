/*
 * Background download of an update file with resume support, reporting to UpdateController.
 * Execute it with a URL alone, or with the URL, a byte offset and a total length to resume.
 * doInBackground signals 0 for success or 1 for failure through onPostExecute. handleOnCompleted
 * then hands url, totalLength and offset back to the controller. It closes the dialog on success
 * and sets state 2 on failure.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.sytavik.wbpalmstar.base.cache.MyAsyncTask;

final class DownloadTask extends MyAsyncTask
{
	final UpdateController controller;
	/**
	 * totalLength and offset are read back by handleOnCompleted so the controller can later resume
	 * from offset.
	 */
	int totalLength = 0;
	int offset = 0;
	
	String url = null;
	
	
	DownloadTask(UpdateController controller)
	{
		this.controller = controller;
	}

	@Override
	protected final Object doInBackground(Object... params)
	{
		long loaded = 0L;
		HttpResponse response = null;
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		
		url = (String)params[0];
		if (params.length == 3)
		{
			offset = (Integer)params[1];
			totalLength = (Integer)params[2];
		}
		
		try
		{
			HttpGet get = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter("http.connection.timeout", 5000);
			// A Range header is sent even when offset is 0, asking for the whole file.
			get.setHeader("RANGE", "bytes=" + offset + "-");
			response = client.execute(get);
			int code = response.getStatusLine().getStatusCode();
			if (code != 200 && code != 206)
			{
				onPostExecute(1);
				return super.doInBackground(params);
			}
			
			// a 206 carries the rest of the file from offset on
			fileOutputStream = new FileOutputStream(controller.targetFile(url), code == 206 && offset > 0);
			long total = response.getEntity().getContentLength();
			boolean isKnowSize = total > 0;
			// Example: offset 1000 and a 206 with content length 4000 give totalLength 5000, with
			// progress starting at 1000.
			if (code == 206)
			{
				loaded = offset;
				total += offset;
			}
			totalLength = (int)total;
			controller.progressBar.setMax(totalLength);
			inputStream = response.getEntity().getContent();
			
			byte[] buffer = new byte[4096];
			while (!isCancelled())
			{
				int count = 0;
				if ((count = inputStream.read(buffer)) == -1)
				{
					break;
				}

				fileOutputStream.write(buffer, 0, count);
				fileOutputStream.flush();
				// With an unknown content length, neither progress nor offset advances.
				if (isKnowSize)
				{
					loaded += count;
					offset = (int)loaded;
					onProgressUpdate(offset);
				}
			}
			
			if (!isCancelled())
			{
				onPostExecute(0);
			}
		}
		catch (IOException e)
		{
			onPostExecute(1);
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			onPostExecute(1);
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			if (fileOutputStream != null)
			{
				try
				{
					fileOutputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return super.doInBackground(params);
	}

	@Override
	public final void handleOnPreLoad(MyAsyncTask argAsyncTask)
	{
		
	}

	/**
	 * A null value is ignored. Otherwise 0 closes the dialog, any other code sets state 2, and a
	 * non-Integer value is silently dropped.
	 */
	@Override
	public final void handleOnCompleted(MyAsyncTask argAsyncTask,
			Object argCompletedValue)
	{
		if (argCompletedValue == null)
		{
			return;
		}
		
		controller.doInAsyncEnd(url, totalLength, offset);
		
		try
		{
			int code = (Integer)argCompletedValue;
			if (code == 0)
			{
				controller.dialog.cancel();
			}
			else
			{
				controller.updateState(2);
			}
		}
		catch (Exception e)
		{
			return;
		}
	}

	@Override
	public final void handleOnUpdateProgress(MyAsyncTask argAsyncTask,
			int argProgressValue)
	{
		controller.progressBar.setProgress(argProgressValue);
	}

	@Override
	public final void handleOnCanceled(MyAsyncTask argAsyncTask)
	{
		
	}
}
