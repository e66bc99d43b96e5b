/*
 * Holds the resume offset and total length passed to a resumed DownloadTask.
 */
package org.sytavik.wbpalmstar.platform.analytics;

final class DownloadParams
{
	final UpdateController controller;
	public boolean ready = false;
	public int start = 0;
	public int end = 0;

	DownloadParams(UpdateController controller)
	{
		this.controller = controller;
	}
}
