/*
 * Callback that signals a finished download; it carries no result.
 */
package com.melvovio.app.utils.image;

public interface DownloadListener {
    void onDownloadFinished();
}
