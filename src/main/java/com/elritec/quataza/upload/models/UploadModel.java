/*
 * Sends the `.jpg` thumbnail and the `.mp4` video found in one directory to an S3 bucket through
 * the TransferManager held by the TransferModel base class. The constructor turns the URI string
 * into a directory path. upload() lists that directory and starts an Upload for each matching
 * file, attaching the shared ProgressListener to each. pause, resume and abort then act on those
 * Upload handles, and mStatus switches between IN_PROGRESS and PAUSED. An exception while the
 * uploads are starting is reported to the shared UploadEngine.
 */
package com.elritec.quataza.upload.models;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transfermanager.MultipleFileUpload;
import com.amazonaws.mobileconnectors.s3.transfermanager.PersistableUpload;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.elritec.quataza.upload.Constants;
import com.elritec.quataza.upload.UploadEngine;
import com.elritec.quataza.upload.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class UploadModel extends TransferModel {

  protected static final String TAG = UploadModel.class.getSimpleName();
  private CognitoCachingCredentialsProvider credProv;
  private MultipleFileUpload  mMultipleFileUpload;
  /**
   * Holds resume data only between a successful pause and the next resume, which clears it.
   */
  private PersistableUpload   mPersistableUpload;
  private Upload              mThumbUpload;
  private Upload              mVideoUpload;
  private PutObjectRequest    mVideoPOR;
  private PutObjectRequest    mThumbPOR;
  private File                mSourceDirectoryFile;
  private String              mExtension;

  /**
   * The same listener is attached to both the thumbnail and the video uploads, so the progress
   * events it receives come from both transfers.
   */
  private ProgressListener    mListener;

  /**
   * Starts as IN_PROGRESS before upload() runs. A pause at that point changes nothing, because
   * pause also needs mVideoUpload to be set.
   */
  private Status mStatus = Status.IN_PROGRESS;

  public UploadModel(Context context, Uri uri, TransferManager transferManager, ProgressListener progressListener) {
    super(context, uri, transferManager);

    // getExtensionFromMimeType returns null when the content resolver has no type for the URI or
    // the type is not known.
    mExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
    Log.d(TAG," ><>  UploadModel with .ext = " + mExtension +", and uri:\n" + uri);
    // The URI string is used directly as a file path. The upload code then lists it as a
    // directory.
    mSourceDirectoryFile = new File(uri.toString());
    Log.d(TAG, " ><>  mSourceDirectoryFile = new File(uri.toString()) " +  mSourceDirectoryFile.getPath());
    mListener = progressListener;
  }

  public void setCredentialProvider(CognitoCachingCredentialsProvider credential) {
    credProv = credential;
    // Refreshes the credentials as soon as the provider is set; a null argument throws a
    // NullPointerException here.
    credProv.refresh();
  }

  /**
   * Wraps upload() so the caller can choose the thread that runs it.
   */
  public Runnable getUploadRunnable() {
    return new Runnable() {

      @Override
      public void run() {
        upload();
      }
    };
  }

  @Override
  public void abort() {
    Log.d(TAG, "><> abort()");
    // A source without a .jpg or .mp4 file never sets that upload.
    if (null != mThumbUpload) {
      mThumbUpload.abort();
    }
    if (null != mVideoUpload) {
      mVideoUpload.abort();
    }
  }

  @Override
  public Status getStatus() {
    Log.d(TAG, "><> getStatus()");
    return mStatus;
  }

  @Override
  public Transfer getTransfer() {
    Log.d(TAG, "><> getTransfer()");
    // Only the video upload is exposed, so callers that track this transfer see the video's state
    // and never the thumbnail's.
    return mVideoUpload;
  }

  @Override
  public void pause() {
    Log.d(TAG, "><> pause()");
    if (mStatus == Status.IN_PROGRESS) {
      // Only an upload that is already in progress can be paused. Only a multipart upload gives a
      // persistable upload; tryPause(true) stops any other, and resume starts it over.
      if (null != mVideoUpload) {
        mStatus = Status.PAUSED;
        if (null != mThumbUpload) {
          mThumbUpload.tryPause(true);
        }
        // When the pause cannot be persisted, getInfoToResume gives null, which sends resume()
        // down the start-over branch.
        mPersistableUpload = mVideoUpload.tryPause(true).getInfoToResume();
      }
    }
  }

  // Resume continues from the persistable upload when pause got one;
  // otherwise the upload is started over.
  @Override
  public void resume() {
    Log.d(TAG, "><> resume()");
    if (mStatus == Status.PAUSED) {
      mStatus = Status.IN_PROGRESS;
      if(mPersistableUpload != null) {
        // PersistentUpload available
        mVideoUpload = getTransferManager().resumeUpload(mPersistableUpload);
        // resumeUpload returns a new Upload object, so the listener has to be attached again to
        // keep receiving progress.
        mVideoUpload.addProgressListener(mListener);
        mPersistableUpload = null;
      } else {
        // Start upload over because paused got called during IN_PROGRESS.
        upload();
      }
    }
  }

  public void upload() {
    if (mSourceDirectoryFile == null) {
      Log.d(TAG, "><> mSourceDirectoryFile == null (shouldn't happen!)");
      saveTempFile();
    }

    if (mSourceDirectoryFile != null) {
      Log.d(TAG, "><> pre = " + Constants.BUCKET_NAME.toLowerCase(Locale.US) + ", " + mSourceDirectoryFile.getPath());
      try {
        String suffix, fileName;
        // If the path is not a readable directory, listFiles returns null and reading length
        // throws. The catch block below then reports the failure.
        File[] fileList = mSourceDirectoryFile.listFiles();
        // When a directory holds several `.mp4` or `.jpg` files, each match replaces the stored
        // handle, so pause and abort reach only the last one started.
        for (int i = 0; i < fileList.length; i++) {
          fileName = fileList[i].getName();
          // Takes the last three characters of the name, for example `clip.mp4` gives `mp4` and
          // `a.jpeg` gives `peg`, which is skipped. A name shorter than three characters throws
          // and is reported as a failure. Both uploads use the same key base, so their keys differ
          // only by extension.
          suffix = fileName.substring(fileName.length() - 3);
          Log.d(TAG, "><> file " + i + ":  " + fileList[i].getName() + " with suffix = " + suffix + ", path = " + fileList[i].getPath());
          // A file already stored is not sent again when resume starts the upload over.
          if (suffix.equalsIgnoreCase("jpg") && (mThumbUpload == null || mThumbUpload.getState() != Transfer.TransferState.Completed)) {
            // We have a thumbnail to input:
            mThumbUpload  = getTransferManager().upload(Constants.BUCKET_NAME.toLowerCase(Locale.US), Util.getFileName(mSourceDirectoryFile.getName()) + ".jpg", fileList[i]);
            mThumbUpload.addProgressListener(mListener);
            Log.d(TAG, "><> mThumbUpload.getState()     " + mThumbUpload.getState());
            Log.d(TAG, "><> mThumbUpload.getDescription " + mThumbUpload.getDescription());
            Log.d(TAG, "><> mThumbUpload.getProgress()  " + mThumbUpload.getProgress());
          } else if (suffix.equalsIgnoreCase("mp4") && (mVideoUpload == null || mVideoUpload.getState() != Transfer.TransferState.Completed)) {
            // We have a movie to input:
            mVideoUpload = getTransferManager().upload(Constants.BUCKET_NAME.toLowerCase(Locale.US), Util.getFileName(mSourceDirectoryFile.getName()) +".mp4", fileList[i]);
            mVideoUpload.addProgressListener(mListener);
            Log.d(TAG, "><> mVideoUpload.getState()     " + mVideoUpload.getState());
            Log.d(TAG, "><> mVideoUpload.getDescription " + mVideoUpload.getDescription());
            Log.d(TAG, "><> mVideoUpload.getProgress()  " + mVideoUpload.getProgress());
          }
        }
      } catch (Exception e) {
        // Builds the details as the directory path, then the video description and state, each
        // separated by " | ".
        String errorDetails = "";
        if (mSourceDirectoryFile != null) {
          errorDetails += mSourceDirectoryFile.getAbsolutePath();
        }
        if (mVideoUpload != null) {
          errorDetails += " | " + mVideoUpload.getDescription();
          if (mVideoUpload.getState() != null) {
            errorDetails += " | " + mVideoUpload.getState().name();
          }
        }
        // This model holds no video id, so the failure is always reported with 0.
        UploadEngine.getSharedUploadEngine().upLoadFailed(0L,errorDetails);
        Log.e(TAG, "", e);
      }

    }

  }

  /**
   * Copies the URI's file into a cache temp file in 1 KB chunks and makes that file the new
   * source. If createTempFile throws, mSourceDirectoryFile stays null, and upload() skips the
   * transfer.
   */
  private void saveTempFile() {
    FileInputStream fis = null;
    FileOutputStream fos = null;

    try {
      fis = new FileInputStream(getUri().toString());
      mSourceDirectoryFile = File.createTempFile("s3_demo_file_" + getId(), "." + "mp4", getContext().getCacheDir());
      fos = new FileOutputStream(mSourceDirectoryFile, false);
      byte[] buffer = new byte[1024];
      int cnt;
      while ((cnt = fis.read(buffer)) != -1) {
        fos.write(buffer, 0, cnt);
      }
      fos.flush();
    } catch (IOException e) {
      Log.e(TAG, "", e);
    } finally {
      // Each stream is closed in its own try block, so an error closing the input still lets the
      // output be closed.
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          Log.e(TAG, "", e);
        }
      }
      if (fos != null) {
        try {
          fos.close();
          Log.d(TAG, "><> copied file length is = " + mSourceDirectoryFile.length());
        } catch (IOException e) {
          Log.e(TAG, "", e);
        }
      }
    }
  }
}
