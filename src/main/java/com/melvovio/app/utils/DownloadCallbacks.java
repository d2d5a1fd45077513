/*
 * Tells callers of downloadPdf when a download fails or no app can open the file.
 */
package com.melvovio.app.utils;

public class DownloadCallbacks {
	public interface DownloadListener {
		void onDownloadFailed();
	}
}
