/*
 * Loads a properties file from the app's bundled assets; if the file can't be opened or read, the
 * error is logged and an empty or partly filled Properties is returned instead of an exception.
 */
package com.quataza.app.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Properties;

public class AssetsPropertyReader {

    private Context context;

    public AssetsPropertyReader(Context context) {
        this.context = context;
    }

    public Properties getPropertiesForFile(String filename) {

        Properties properties = new Properties();

        try {
            properties.load(context.getAssets().open(filename));
        } catch (IOException exception) {
            Log.e("AssetsPropertyReader", exception.toString());
        }

        return properties;
    }
}
