package com.quataza.app.fragments;

/**
 * What the camera renderer and its encoder report back to the capture screen.
 */
public interface CameraRendererCallback {

    /**
     * The encoder has stopped and the movie file is complete. May be called off the UI thread.
     */
    void recordingCompleted();

    /**
     * The size of the movie written so far, in MBs (the units of FileUtils.storageAvailable).
     * Called from the encoder thread.
     */
    void recordingProgress(float recordedSize);
}
