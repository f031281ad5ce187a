/*
 * Path and media helpers for stored videos: the private and shared video folders, an event label
 * for a video's source type, JPEG thumbnail creation, and the naming rule for an optional separate
 * audio file kept beside a video.
 */
package com.quataza.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.quataza.app.models.Video;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoUtils {

    protected static final String TAG = VideoUtils.class.getSimpleName();

    /**
     * Stays null until initializeVideoUtils runs, so getMovieDirectory returns null before that.
     */
    private static String VIDEOS_DIRECTORY;

    /**
     * Public Movies/Quataza folder with a trailing separator, so callers can append a file name
     * directly.
     */
    public static String VIDEOS_SHARED_DIRECTORY= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) +
            File.separator + "Quataza" + File.separator;

    public static void initializeVideoUtils(Context context) {

        VIDEOS_DIRECTORY = context.getFilesDir().getAbsolutePath() + File.separator
                + "quataza_videos";
    }

    public static String getMovieDirectory() {

        return VIDEOS_DIRECTORY;
    }

    public static String getVideoTypeForEvent(Video video) {
        String genericType;
        switch (video.getSourceType()) {
            case SELF_RECORDED: genericType = "My"; break;
            case PREMIUM: genericType = "Pro"; break;
            case SHARED: genericType = "Shared"; break;
            case COMMUNITY: genericType = "Community"; break;
            // Any source type without its own case is labelled "UGC".
            default: genericType = "UGC"; break;
        }
        return genericType;
    }

    /**
     * Returns the thumbnail path on success. It returns null when the video is missing, no frame
     * can be decoded, the parent folder can't be made, the thumbnail file already exists, or
     * writing fails.
     */
    public static String createThumbnail(String videoPath, String thumbnailFilePath) {

        File videoFile = new File(videoPath);
        if(videoFile.exists()) {

            Log.d(TAG, "Found Video At loc: "+videoFile.getAbsolutePath());

            // 1. Fetch a Bitmap of the Thumbnail
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
            if(bitmap == null) {
                return null;
            }

            // 2. Compress the Thumbnail to JPEG in memory
            ByteArrayOutputStream sizeOutStream = new ByteArrayOutputStream();
            // JPEG quality 40 out of 100 keeps the stored thumbnail small.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, sizeOutStream);

            // 3. Save this to file
            File file = new File(thumbnailFilePath);
            try {

                if(!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                    return null;
                }

                // createNewFile returns false for an existing file, so a thumbnail is never
                // overwritten.
                if(!file.createNewFile()) {
                    return null;
                }

                FileOutputStream outStream = new FileOutputStream(file);
                outStream.write(sizeOutStream.toByteArray());
                outStream.close();

                Log.d(TAG, "Thumbnail Created: "+file.getAbsolutePath());

                return thumbnailFilePath;

            } catch (IOException e) {

                e.printStackTrace();
            }

        } else {

            Log.d(TAG, "No Video At loc: "+videoFile.getAbsolutePath());
        }

        return null;
    }

    /**
     * Audio is read from the separate file when one exists; otherwise it is read from the video
     * file itself.
     */
    public static String getAudioReadFilePath(String videoFilePath) {
        if(hasSeparateAudioFile(videoFilePath)) {
            return getAudioWriteFilePath(videoFilePath);
        } else {
            return videoFilePath;
        }
    }

    public static String getAudioWriteFilePath(String videoFilePath) {
        // "/v/a.mp4" gives "/v/a.mp4.audio".
        return videoFilePath.concat(".audio");
    }

    public static boolean hasSeparateAudioFile(String videoFilePath) {
        File possibleAudioFilePath= new File(VideoUtils.getAudioWriteFilePath(videoFilePath));
        // The audio file counts only if it exists and is readable.
        if(possibleAudioFilePath.exists() && possibleAudioFilePath.canRead()) {
            return true;
        }
        return false;
    }
}
