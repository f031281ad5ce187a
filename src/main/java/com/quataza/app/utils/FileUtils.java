/*
 * Static file helpers. They measure free space on the app's storage volume, delete single files or
 * whole trees, check size, copy streams to files, look up MIME types and read whole files. They
 * also sort sizes and durations into fixed text ranges. Each method stands alone, and none keeps
 * state beyond the log tag.
 */
package com.quataza.app.utils;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.netcompss.ffmpeg4android.GeneralUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class FileUtils {

	protected static final String TAG = FileUtils.class.getSimpleName() ;
	
	private static float megabytesAvailable(String path) {
		StatFs stat = new StatFs(path);
		// Available blocks times block size gives bytes: 4096 × 262144 = 1,073,741,824 bytes,
		// reported as 1024.0.
		return bytesToMegaBytes(stat.getBlockSizeLong() * stat.getAvailableBlocksLong());
	}
	
	public static float storageAvailable(Context context) {
		// Measures the volume that holds the app's internal files directory.
		return megabytesAvailable(context.getFilesDir().getAbsolutePath());
	}
	
	public static void deleteRecursive(File fileOrDirectory) {
		// Children go first because File.delete fails on a non-empty directory; failed deletions
		// are not reported.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}

	public static boolean checkIfFileExistAndNotEmpty(String fileName) {
		File file = new File(fileName);
		long fileSize = file.length();
		Log.d(TAG, fileName + " length in bytes: " + fileSize);
		// A missing file has length 0, so it returns false; a file of 100 bytes or fewer also
		// counts as empty (100 gives false, 101 gives true).
		return fileSize > 100;
	}
	
	public static void deleteFile(String fileName) {
		// Only logs whether the library deletion succeeded; callers get no result.
		boolean isDeleted = GeneralUtils.deleteFile(fileName);
		Log.d(TAG, "deleting: " + fileName + " isDeleted: " + isDeleted);
	}

	/**
	 * Lists the files in a directory whose whole name, not just a part of it, matches the regular
	 * expression. Returns null when the directory can't be listed.
	 */
	public static File[] listFilesMatching(File directory, String regex) {
		// The pattern is compiled once here rather than for each listed file.
		final Pattern pattern = Pattern.compile(regex);
		return directory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return pattern.matcher(name).matches();
			}
		});
	}


    public static boolean duplicateFileLocally(String inputFileCompletePath, final String outputFilePath)
    {
        BufferedInputStream inStream = null;
        try {
            inStream = new BufferedInputStream(new FileInputStream(new File(inputFileCompletePath)));
        } catch (Exception e) {
            Log.i(TAG, "Failed to get hold of the input file");
            // An input file that can't be opened gives false; once opened, the stream is handed to
            // the overload, which closes it.
            return false;

        }
        return duplicateFileLocally(inStream, outputFilePath);
    }

	/**
	 *
	 *  @param inStream inputstream to transfer the file from
	 * 	@param outputFilePath target file path
	 * 	@return true if file was duplicated successfully
	 */
	public static boolean duplicateFileLocally(InputStream inStream, final String outputFilePath) {

        File outputFile = new File(outputFilePath);
        // Missing parent directories are created first, and the copy fails if they can't be.
        if (!outputFile.getParentFile().exists()) {
            if (!outputFile.getParentFile().mkdirs()) {
                return false;
            }
        }

        try {

			BufferedOutputStream outStream = null;

			try {
                int length;
				// Arbitrary buffer size
				byte[] buffer = new byte[10000];
				outStream = new BufferedOutputStream(new FileOutputStream(outputFile), buffer.length);
				// Copy data while it's there
				while ((length = inStream.read(buffer)) > -1) {
					outStream.write(buffer, 0, length);
				}
			} finally {
				// Cleanup
				inStream.close();
				if (outStream != null) outStream.close();
			}

			// Success means the output file exists; the copied byte count is not checked, and any
			// exception gives false.
			return outputFile.exists();
		} catch (Exception e) {
			return false;
		}
	}

    /**
     * Returns null when the URL's extension has no known MIME type.
     */
    public static String getMimeType(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }
    public static String readFile(String filePath) {

        BufferedReader br = null;

        try {
            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new FileReader(filePath));

            String nextLine;
            // readLine strips line terminators and they aren't added back, so "a\nb" comes back as
            // "ab"; an IOException gives null.
            while ((nextLine = br.readLine()) != null) {
                sb.append(nextLine);
            }

            return sb.toString();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Binary megabytes: 5,242,880 bytes gives 5.0.
     */
    public static float bytesToMegaBytes(long bytes) {
        return (float) bytes / (1024 * 1024);
    }

    /**
     * Each bucket includes its lower bound: 19 gives "10-19", 20 gives "20-49", and 500 or more
     * gives "> 500"; negative values fall into "less than 10".
     */
    public static String getFileSizeRange(int fileSizeinMB) {
        if (fileSizeinMB < 10) {
            return "less than 10";
        } else if (fileSizeinMB < 20) {
            return "10-19";
        } else if (fileSizeinMB < 50) {
            return "20-49";
        } else if (fileSizeinMB < 100) {
            return "50-99";
        } else if (fileSizeinMB < 500) {
            return "100-499";
        } else {
            return "> 500";
        }
    }

    /**
     * Input is seconds, with buckets including their lower bound: 179 gives "60-179", 180 gives
     * "180-599", and 1200 or more gives "> 1200".
     */
    public static String getTimeRange(long timeInSeconds) {
        if (timeInSeconds < 10) {
            return "less than 10";
        } else if (timeInSeconds < 30) {
            return "10-29";
        } else if (timeInSeconds < 60) {
            return "30-59";
        } else if (timeInSeconds < 3*60) {
            return "60-179";
        } else if (timeInSeconds < 10*60) {
            return "180-599";
        } else if (timeInSeconds < 20*60) {
            return "600-1199";
        } else {
            return "> 1200";
        }
    }

}
