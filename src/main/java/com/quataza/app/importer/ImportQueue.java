/*
 * Tracks running importers, shows one progress dialog while any are active, and notifies an
 * optional listener after every add or remove. FileImporter adds itself when it starts and removes
 * itself on completion or failure; the dialog is dismissed when the list empties.
 */
package com.quataza.app.importer;

import android.app.ProgressDialog;
import android.content.Context;

import com.quataza.app.production.R;

import java.util.ArrayList;

public class ImportQueue {

    private ArrayList<FileImporter> importerQueue = new ArrayList<>();
    private ProgressDialog queueProgressDialog;
    private ImportQueueUpdateListener queueUpdateListener;

    public interface ImportQueueUpdateListener {
        void importQueueUpdated();
    }

    public void setQueueUpdateListener(ImportQueueUpdateListener queueUpdateListener) {
        this.queueUpdateListener = queueUpdateListener;
    }

    public ArrayList<FileImporter> getImporterQueue() {
        return importerQueue;
    }

    /**
     * Clears the reference only after dismissing a dialog that was showing; a dialog that is not
     * showing is replaced on the next present.
     */
    private void dismissProgressView() {
        if (queueProgressDialog != null && queueProgressDialog.isShowing()){
            queueProgressDialog.dismiss();
            queueProgressDialog = null;
        }
    }

    public void addToQueue(FileImporter importer) {
        getImporterQueue().add(importer);
        // Right after the add the list is never empty, so every add asks for the dialog;
        // presentProgressDialog returns early if one is already showing.
        if (!getImporterQueue().isEmpty()) {
            presentProgressDialog(importer.getContext());
        }

        if (queueUpdateListener != null) {
            queueUpdateListener.importQueueUpdated();
        }
    }

    public void removeFromQueue(FileImporter importer) {
        getImporterQueue().remove(importer);
        if (getImporterQueue().isEmpty()) {
            dismissProgressView();
        }

        if (queueUpdateListener != null) {
            queueUpdateListener.importQueueUpdated();
        }

    }

    /**
     * Dismisses the dialog without changing the list; the next add shows a new one.
     */
    public void removeProgressIndicator() {
        dismissProgressView();
    }

    private void presentProgressDialog(Context context) {
        if (queueProgressDialog != null && queueProgressDialog.isShowing()) {
            return;
        }

        queueProgressDialog = new ProgressDialog(context);
        queueProgressDialog.setMessage(context.getString(R.string.import_video_progress_message));
        queueProgressDialog.show();
    }

}
