/*
 * Turns an incoming SEND, SEND_MULTIPLE or VIEW intent into one FileImporter per video URI, with
 * all importers sharing the single ImportQueue held here. handleIntentForVideo stores the
 * activity, and importFromIntent walks the clip data or the data URI. It skips an intent equal to
 * the last one processed, which is kept in a static field. importFileWithUri prefers an existing
 * file outside the app's data directory, falls back to content URIs, and logs an analytics event
 * only when an import actually starts.
 */
package com.quataza.app.intenthandlers;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.quataza.app.analytics.Analytics;
import com.quataza.app.importer.FileImporter;
import com.quataza.app.importer.ImportQueue;
import com.quataza.app.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for getting the file/uri from the external intent
 */

public class FileImportIntentHandler {
    protected static final String TAG = FileImportIntentHandler.class.getSimpleName();

    private Activity importActivity;

    /**
     * Manages the file imports that are in progress
     */
    private final ImportQueue importQueue = new ImportQueue();
    public ImportQueue getImportQueue() {
        return importQueue;
    }

    /**
     * Static, so duplicate detection holds across every handler instance; intents are compared
     * with equals.
     */
    static Intent intentLastProcessed = null;

    public boolean handleIntentForVideo(Intent intent, Activity importActivity) {
        // The activity must be stored first because importFromIntent reads it.
        this.importActivity = importActivity;
        return importFromIntent(intent);
    }

    private boolean importFromIntent(Intent intent) {
        if (intent.getAction() == null || intent.equals(intentLastProcessed)) return false;
        // SEND intents return true even when there is no clip data or no item was imported.
        if (intent.getAction().equals(Intent.ACTION_SEND) || intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            if (intent.getClipData() != null) {
                int itemCount = intent.getClipData().getItemCount();
                // With several items, only those whose path-derived mime type is null or contains
                // "video/" are imported; a single item is imported without that check.
                boolean multiple = itemCount > 1;
                for (int i = 0; i < itemCount; i++) {
                    ClipData.Item item = intent.getClipData().getItemAt(i);
                    Log.d(TAG, "Item: " + i + " = " + item.toString());
                    Uri uri = item.getUri();
                    if(multiple) {
                        String mimeType = FileUtils.getMimeType(uri.getPath());
                        if(mimeType == null || mimeType.contains("video/")) {
                            // The intent is recorded only when at least one import starts.
                            intentLastProcessed = intent;
                            importFileWithUri(uri, importActivity);
                        }
                    } else {
                        intentLastProcessed = intent;
                        importFileWithUri(uri, importActivity);
                    }
                }
            }
            return true;
        } else if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            if(intent.getAction().equals(Intent.ACTION_VIEW)) {
                Uri uriData = intent.getData();
                if (uriData != null) {
                    Log.d(TAG, uriData.toString());
                    intentLastProcessed = intent;
                    importFileWithUri(uriData, importActivity);
                    return true;
                }
            }
        }
        return false;
    }

    public void importFileWithUri(Uri uri, Activity activity) {
        // A null URI is ignored, and no analytics event is logged.
        if(uri == null) return;
        Map<String,String> eventProperties = new HashMap<>();
        eventProperties.put("Origin", "External");

        // A content URI's path usually names no real file, so exists() fails and the content
        // branch below handles it.
        File file = new File(uri.getPath());
        // Check the file at the location; none in this app's private storage is imported
        if (file.exists() && !isInPrivateStorage(file, activity)) {
            eventProperties.put("Type", "Video File");
            new FileImporter(activity, importQueue, file.getAbsolutePath()).startImport();
        } else if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            eventProperties.put("Type", "Video Uri");
            new FileImporter(activity, importQueue, uri).startImport();
        } else {
            // The URI is neither an importable file nor a content URI
            return;
        }
        // Log the import event
        Analytics.logEvent("VideoImportInvoked", eventProperties);
    }

    private static boolean isInPrivateStorage(File file, Activity activity) {
        try {
            // Canonical paths resolve links and "..". With the trailing separator, a dataDir of
            // "/data/user/0/pkg" gives "/data/user/0/pkg/", which matches
            // "/data/user/0/pkg/files/v.mp4/" but not "/data/user/0/pkg2/x/".
            String privateDir = new File(activity.getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            return (file.getCanonicalPath() + File.separator).startsWith(privateDir);
        } catch (IOException e) {
            // If a path cannot be resolved, the file is treated as private, so the file branch is
            // skipped and only the content-URI check remains.
            return true;
        }
    }
}
