package com.quataza.app.utils;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs deleteAllContent off the main thread. context must be set before execute.
 */
final class DebugUtils$1 extends AsyncTask<Void, Long, Void> {
    Context context;

    @Override
    protected Void doInBackground(Void... params) {
        DebugUtils.deleteAllContent(this.context);
        return null;
    }

}
