/*
 * Builds the transcoding task for one input and one output file; it returns null when the input is
 * missing or empty, or when building the task throws.
 */
package com.quataza.app.importer;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.quataza.app.utils.FileUtils;

import java.io.File;

public class FileTransCodeUtils {
    protected static final String TAG = FileTransCodeUtils.class.getSimpleName();

    public static AsyncTask<String, Integer, Integer> processFileTask(Activity activity,
                                                                      String input, String output,
                                                                      TranscodingCallback transcodingCallback) {
        Log.i(TAG, "run clicked for " + input + " and " + output);
        try {
            if (FileUtils.checkIfFileExistAndNotEmpty(input)) {
                final String outputparent = new File(output).getParentFile().getAbsolutePath();
                // The task gets the output's parent directory with a trailing separator, e.g.
                // /a/b/c.mp4 gives /a/b/. The caller must execute the task; on an exception a
                // toast is shown and null is returned.
                return new TranscodingTask(activity, input, output,
                        outputparent + (File.separatorChar), transcodingCallback);
            }
        } catch (Exception e) {
            Toast.makeText(activity,
                    "Problem in transferring ffmpeg license",
                    Toast.LENGTH_LONG).show();
        }
        return null;
    }
}
