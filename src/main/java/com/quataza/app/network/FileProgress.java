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
        // Uses long arithmetic before the float conversion: 1 of 3 gives 33.0, not 33.33. A zero
        // maxDownload throws ArithmeticException.
        return getProgress() * 100 / getMaxDownload();
    }

}
