package com.elritec.quataza.upload.network;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManagerConfiguration;
import com.amazonaws.services.s3.S3ClientOptions;
import com.elritec.quataza.upload.UploadEngine;
import com.elritec.quataza.upload.Util;
import com.elritec.quataza.upload.models.TransferModel;
import com.elritec.quataza.upload.models.UploadModel;
import com.quataza.app.utils.AssetsPropertyReader;

/**
 * Each intent is handled one at a time on a single worker thread, so a running upload holds back
 * queued pause, abort and resume intents until it returns.
 */
public class NetworkService extends IntentService {


    protected static final String TAG = "NetworkService";

    //AWS stuff
    private CognitoCachingCredentialsProvider credProv;
    private TransferManager mTransferManager;

    //Intent extra keys
    public final static String VIDEO_ID = "video_id";
    public final static String VIDEO_DIRECTORY_PATH = "video_dir";
    public final static String S3_KEYS_EXTRA = "keys";

    public final static String ACTION_RESUME = "resume";
    public final static String ACTION_PAUSE = "pause";
    public final static String ACTION_ABORT = "abort";
    private static final int DEFAULT_INT = -1;
    public static final String EXTRA_NOTIFID = "notification_id";

    public NetworkService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Mainly used to get AWS credentials
        credProv = Util.getCredProvider(this);

        //AWS SDK class
        mTransferManager = new TransferManager(credProv);
        // S3 endpoint from the app's server settings; path-style, since the host may be an IP.
        String s3Endpoint = new AssetsPropertyReader(this).getPropertiesForFile("server.properties").getProperty("s3_endpoint");
        if (s3Endpoint != null) {
            mTransferManager.getAmazonS3Client().setEndpoint(s3Endpoint);
            mTransferManager.getAmazonS3Client().setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
        }
        TransferManagerConfiguration config = mTransferManager.getConfiguration();

        //Make sure minimumUploadParts make sense with MultipartUploadThreshold!
        config.setMultipartUploadThreshold(200000000L);
        // Only files above 200,000,000 bytes go multipart, in parts of at least 50,000,000 bytes;
        // a 250,000,000-byte file is sent in five parts or fewer.
        config.setMinimumUploadPartSize(50000000L);

        // Apply the edited configuration back to the transfer manager.
        mTransferManager.setConfiguration(config);

    }

    @Override
    public void onHandleIntent(Intent intent) {

        //Depending on the intent extras, perform the network operation.
        if (intent == null || intent.getAction() == null)
            return;

        // A key list with this action is only logged; nothing is fetched.
        if (intent.getAction().equals(Intent.ACTION_GET_CONTENT)
                && (intent.getStringArrayExtra(S3_KEYS_EXTRA) != null)) {
            Log.d(TAG, " ><>  onHandleIntent with ACTION_GET_CONTENT");
        } else if (intent.getAction().equals(Intent.ACTION_SEND)) {
            // A missing video id arrives as 0 and is still passed on to upload.
            Long videoId = intent.getLongExtra(VIDEO_ID, 0);
            String filePath = intent.getStringExtra(VIDEO_DIRECTORY_PATH);
            upload(videoId, filePath);
        } else if (intent.getIntExtra(EXTRA_NOTIFID, DEFAULT_INT) != DEFAULT_INT) {
            int notificationId = intent.getIntExtra(EXTRA_NOTIFID, DEFAULT_INT);
            if (intent.getAction().equals(ACTION_PAUSE)){
                pause(notificationId);
            } else if (intent.getAction().equals(ACTION_ABORT)){
                Log.d(TAG, "><> ACTION_ABORT with notificationId = " + notificationId);
                abort(notificationId);
            } else if (intent.getAction().equals(ACTION_RESUME)){
                resume(notificationId);
            }
        }
    }

    /**
     * Aborts a transfer model.
     * @param notificationId Unique ID that exists in TransferModel object.
     */
    private void abort(int notificationId) {
        // The notification id doubles as the TransferModel id.
        TransferModel model = TransferModel.getTransferModel(notificationId);
        model.abort();
    }

    /**
     * Pauses a transfer model.
     * @param notificationId Unique ID that exists in TransferModel object.
     */
    private void pause(int notificationId) {
        TransferModel model = TransferModel.getTransferModel(notificationId);
        model.pause();
    }

    /**
     * Resumes a transfer model.
     * @param notificationId Unique ID that exists in TransferModel object.
     */
    private void resume(int notificationId) {
        TransferModel model = TransferModel.getTransferModel(notificationId);
        model.resume();
    }

    /**
     * Worker method to upload a file. Creates an {@link UploadModel} and immediately runs the created
     * runnable.
     * @param videoId Id of the video being uploaded.
     * @param filePath Local file path, parsed as a Uri.
     */
    private void upload(Long videoId, String filePath) {

        // Any exception from setup or from the upload itself is reported to the engine as a
        // failure for this video instead of escaping the service.
        try {

            //Get a Uri from a string.
            Uri uri = Uri.parse(filePath);

            //Set up our upload model with the engine's listener for this video.
            UploadModel model = new UploadModel(this, uri, mTransferManager, UploadEngine.getListenerForId(videoId));

            //Link up our Engine's video id to the model's transfer id; an upload cancelled meanwhile stops here.
            if (!UploadEngine.setTransferModelIdForId(videoId, model.getId())) {
                return;
            }

            //Set the credential provider.
            model.setCredentialProvider(credProv);

            //Run the model's UploadRunnable directly on the current thread.
            Thread thread = new Thread(model.getUploadRunnable());
            // run() executes on this worker thread, so upload returns only after the transfer
            // runnable finishes.
            thread.run();

        } catch (Exception e) {

            e.printStackTrace();
            UploadEngine.getSharedUploadEngine().upLoadFailed(videoId, "NetworkService.upload failed. " + e.toString());
        }

    }

}
