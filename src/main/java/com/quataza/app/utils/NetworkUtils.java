package com.quataza.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quataza.app.application.QuatazaApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Connection state and the date form the server's requests use.
 */
public class NetworkUtils {

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) QuatazaApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isOnline() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The connected network's type name, e.g. "WIFI" or "MOBILE"; null when not connected.
     */
    public static String getNetworkType() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return null;
        }
        return networkInfo.getTypeName();
    }

    /**
     * GMT time followed by " +0000", e.g. the epoch gives "1970-01-01 00:00:00 +0000".
     */
    public static String convertToAbsoluteDateParam(Date date) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(date) + " +0000";
    }
}
