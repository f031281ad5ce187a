/*
 * Runs VideoUtils.createThumbnail off the main thread, producing the thumbnail path on success or
 * null on any failure.
 */
package com.quataza.app.utils;

import android.os.AsyncTask;

import com.quataza.app.models.Video;

public class ThumbnailTask extends AsyncTask<Void, Integer, String> {

    String videoFilePath;
    String thumbnailPath;

    public ThumbnailTask(String videoFilePath, String thumbnailPath) {

        this.videoFilePath = videoFilePath;
        this.thumbnailPath = thumbnailPath;
    }

    public ThumbnailTask(Video video) {

        // Takes both paths from the Video; the thumbnail file must not be null.
        this(video.getVideoFilePath(), video.getThumbnailFile().getAbsolutePath());
    }

    @Override
    protected String doInBackground(Void... param) {
        // Create Video Thumbnail
        return VideoUtils.createThumbnail(videoFilePath, thumbnailPath);
    }

}
