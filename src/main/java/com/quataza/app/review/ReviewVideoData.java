/*
 * Holds a review video's id and the paths of its main and compare videos, stored as JSON in a
 * review.dat file inside the video's folder under the movie directory. serializeData writes the
 * file, and deSerializeData reads it back, returning null when it is missing or unreadable.
 */
package com.quataza.app.review;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.quataza.app.utils.VideoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

public class ReviewVideoData implements Serializable {

    /**
     * Static, so Gson leaves it out of the JSON.
     */
    private static final String TAG = ReviewVideoData.class.getName();

    /**
     * Gson writes these fields under their own names, so renaming one changes the keys, and older
     * files would no longer fill it.
     */
    String reviewVideoId;
    String mainVideoFile;
    String compareVideoFile;

    public ReviewVideoData(String videoId, String mainFile, String cmpFile) {
        reviewVideoId = videoId;
        mainVideoFile = mainFile;
        compareVideoFile = cmpFile;
    }


    /**
     * For example, id "42" gives the movie directory followed by "/42/review.dat".
     */
    public static String reviewDataPath(String reviewVideoId) {
        return VideoUtils.getMovieDirectory() + File.separator + reviewVideoId + File.separator + "review.dat";
    }

    public static ReviewVideoData deSerializeData(String reviewVideoId) {

        String reviewDataFile = reviewDataPath(reviewVideoId);
        File dataFile = new File(reviewDataFile);
        // A missing file yields null, the same result as a file that fails to parse.
        if (!dataFile.exists()) {
            Log.e(TAG, "ReviewVideoData file cant be found!: " + dataFile.getAbsolutePath());
            return null;
        }
        JsonParser parser = new JsonParser();
        try (FileReader reader = new FileReader(reviewDataFile)) {
            JsonReader reader1 = new JsonReader(reader);
            JsonElement root = parser.parse(reader1);
            Gson gson = new Gson();
            return gson.fromJson(root, ReviewVideoData.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "ReviewVideoData can't be read!: " + dataFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "ReviewVideoData file can't be read!: " + dataFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "ReviewVideoData file read issue!: " + dataFile.getAbsolutePath());
        }
        return null;
    }

    public String getMainVideoFile() {
        return mainVideoFile;
    }

    /**
     * Overwrites any existing file. The folder must already exist, since FileWriter does not
     * create it, and write errors are only logged.
     */
    public void serializeData() {
        String reviewDataFile = reviewDataPath(reviewVideoId);
        File dataFile = new File(reviewDataFile);
        try {
            Gson gson = new Gson();
            JsonElement root = gson.toJsonTree(this);
            FileWriter writer = new FileWriter(dataFile);
            writer.write(root.toString());
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "ReviewVideoData file write issue!: " + dataFile.getAbsolutePath());
        }
    }
}
