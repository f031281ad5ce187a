/*
 * Runs ffmpeg in the background to re-encode a video's video track with libx264 while copying its
 * audio, reporting through a TranscodingCallback. onPreExecute tells the callback the task was
 * picked; doInBackground may first copy the input into the work folder, then holds a partial wake
 * lock around the ffmpeg run and returns 0 or -1. onPostExecute judges success from that code, the
 * ffmpeg log in the work folder and whether the output file exists, then removes the license file
 * and any temporary copy.
 */
package com.quataza.app.importer;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;
import com.quataza.app.utils.FileUtils;

import java.io.File;

/**
 * Class to handle the asynchronous transcoding tasks as AsyncTasks
 */

public class TranscodingTask extends AsyncTask<String, Integer, Integer> {
    protected static final String TAG = TranscodingTask.class.getSimpleName();

    /**
     * mDuplicatedPath stays null unless a temporary copy is made, and onPostExecute uses that null
     * to skip deleting it.
     */
    private String mInputPath, mOutputPath, mWorkFolder, mDuplicatedPath;
    private Activity mActivity;

    private TranscodingCallback transcodingCallback;

    public TranscodingTask(Activity activity, String inputPath, String outputPath, String workFolder,
                           TranscodingCallback callback) {
        mActivity = activity;
        mInputPath = inputPath;
        mOutputPath = outputPath;
        mWorkFolder = workFolder;

        setTranscodingCallback(callback);
    }

    public void setTranscodingCallback(TranscodingCallback transcodingCallback) {
        this.transcodingCallback = transcodingCallback;
    }

    @Override
    protected void onPreExecute() {
        // The callback is used without a null check, so it must be set before the task executes.
        transcodingCallback.transcodingTaskPicked();
    }

    @Override
    protected Integer doInBackground(String... paths) {
        try {
            // Copy the input locally when its path contains a space, since the command line is split on spaces
            if(mInputPath.contains(" ")) {
                // mWorkFolder is joined without a separator, so it must end with one; for example,
                // "/w/" and "/a b/clip.mp4" give "/w/temp.mp4". An input with no dot makes
                // substring(-1) throw, which the outer catch turns into -1.
                mDuplicatedPath = mWorkFolder + "temp" + mInputPath.substring(mInputPath.lastIndexOf("."));
                if(!FileUtils.duplicateFileLocally(mInputPath, mDuplicatedPath)) {
                    return -1;
                }
                // Update the input path to point to the new file
                mInputPath = mDuplicatedPath;
            }

            PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off, so device
            // sleep does not stall the conversion.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }

            Log.d(TAG, "Acquire wake lock");
            try {
                convertUsingNetCompass();
            } catch (Throwable e) {
                Log.e(TAG, "vk run exception.", e);
            } finally {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                } else {
                    Log.i(TAG, "Wake lock is already released, doing nothing");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error " + e.getMessage());
            return -1;
        }
        return 0;
    }

    private void convertUsingNetCompass() {
        // Copies the ffmpeg .license file from the assets to the SD card out directory
        GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(mActivity, mWorkFolder);
        // -y overwrites an existing output file, -g 1 makes every frame a keyframe, and the audio
        // is copied without re-encoding.
        String command = "ffmpeg -y -i " + mInputPath + " -g 1 -c:v libx264";
        command += " -acodec copy";
        command += " " + mOutputPath;

        //Executes the command.
        LoadJNI vk = new LoadJNI();
        try {
            // The same work folder is passed here that onPostExecute reads vk.log from.
            vk.run(GeneralUtils.utilConvertToComplex(command), mWorkFolder, mActivity);

        } catch (CommandValidationException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void onCancelled() {
        Log.i(TAG, "onCancelled");
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Check if the return code of ffmpeg was successful from the ffmpeg log created
        String errorMessage = GeneralUtils.getReturnCodeFromLog(mWorkFolder + "vk.log");
        File locationForOutput = new File(mOutputPath);
        // All three checks must pass; the log is deleted only on success, so it stays in the work
        // folder after a failure.
        if (result == 0 && !errorMessage.equals("Transcoding Status: Failed") && locationForOutput.exists()) {
            transcodingCallback.transcodingCompleted();
            GeneralUtils.deleteFile(mWorkFolder + "vk.log");
        } else {
            transcodingCallback.transcodingFailed();
        }

        // Delete created license files
        GeneralUtils.deleteFile(mWorkFolder + "ffmpeglicense.lic");
        if (mDuplicatedPath != null) {
            GeneralUtils.deleteFile(mDuplicatedPath);
        }
    }
}
