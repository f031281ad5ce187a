// Stand-in for ffmpeg4android's LoadJNI (com.netcompss.loader), which no registry serves. Instead of
// the library's native code it runs the command with the ffmpeg program that the bytedeco ffmpeg jar
// ships, and writes ffmpeg's output and exit code to vk.log in the work folder, where
// GeneralUtils.getReturnCodeFromLog reads them.
package com.netcompss.loader;

import android.content.Context;
import android.util.Log;

import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.ffmpeg4android.GeneralUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoadJNI {
    private static final String TAG = "LoadJNI";
    public static final String LOG_FILE_NAME = "vk.log";
    /**
     * JVM-wide record of the extracted ffmpeg program: its natives can be loaded by one class loader
     * only, and a JVM may hold several (Robolectric sandboxes).
     */
    private static final String FFMPEG_PATH_PROPERTY = "quataza.ffmpeg.path";

    /**
     * Runs args (args[0] is "ffmpeg") and blocks until ffmpeg ends. Throws when the command is not an
     * ffmpeg command or the work folder does not exist; a failing ffmpeg run is reported in vk.log.
     */
    public void run(String[] args, String workFolder, Context context) throws CommandValidationException {
        if (args == null || args.length < 2 || !"ffmpeg".equals(args[0])) {
            throw new CommandValidationException("Not an ffmpeg command: " + Arrays.toString(args));
        }
        File folder = new File(workFolder);
        if (!folder.isDirectory()) {
            throw new CommandValidationException("Work folder does not exist: " + workFolder);
        }
        File log = new File(folder, LOG_FILE_NAME);
        log.delete();

        int exitCode;
        try {
            String exe = ffmpegProgram();
            List<String> command = new ArrayList<>(Arrays.asList(args));
            command.set(0, exe);
            Log.d(TAG, "running " + command);
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.redirectErrorStream(true);
            builder.redirectOutput(log);
            Process process = builder.start();
            process.getOutputStream().close();
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            exitCode = -1;
            Log.e(TAG, "ffmpeg interrupted", e);
        } catch (Throwable e) {
            exitCode = -1;
            Log.e(TAG, "ffmpeg did not run", e);
        }

        Writer writer = null;
        try {
            writer = new FileWriter(log, true);
            writer.write("\n" + GeneralUtils.EXIT_CODE_PREFIX + exitCode + "\n");
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + log, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
        Log.d(TAG, "ffmpeg ended with " + exitCode + "; " + GeneralUtils.getReturnCodeFromLog(log.getPath()));
    }

    private static synchronized String ffmpegProgram() {
        String path = System.getProperty(FFMPEG_PATH_PROPERTY);
        if (path == null || !new File(path).canExecute()) {
            path = org.bytedeco.javacpp.Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
            System.setProperty(FFMPEG_PATH_PROPERTY, path);
        }
        return path;
    }
}
