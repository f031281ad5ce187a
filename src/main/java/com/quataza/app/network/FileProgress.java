/*
 * Holds a download's total size and bytes done, which updateProgress always sets together and the
 * constructor reuses; getProgressPercent derives the percentage from them. The fields are
 * package-private, so same-package code can also write them directly.
 */
package com.quataza.app.network;

public class FileProgress {
    long maxDownload;
    long progress;

    public FileProgress(long maxDownload, long progress) {
        this.updateProgress(maxDownload, progress);

    }

    public void updateProgress(long maxDownload, long progress) {
        this.maxDownload = maxDownload;
        this.progress = progress;
    }

    public long getMaxDownload() {
        return maxDownload;
    }

    public long getProgress() {
        return progress;
    }

    public float getProgressPercent() {
        // Float arithmetic: 1 of 3 gives 33.33. A zero maxDownload, a total not yet known, gives 0.
        return getMaxDownload() == 0 ? 0 : getProgress() * 100f / getMaxDownload();
    }

}
