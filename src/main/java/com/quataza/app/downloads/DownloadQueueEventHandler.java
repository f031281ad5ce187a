/*
 * Callbacks a download task makes to its manager on start and finish.
 */
package com.quataza.app.downloads;

public interface DownloadQueueEventHandler {
    void downloadStarted();
    void downloadFinished();
}
