package com.elritec.quataza.upload.models;

import android.content.Context;
import android.net.Uri;

import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;

import java.util.LinkedHashMap;

/**
 * One transfer run through the AWS TransferManager. Each model gets a process-wide id when it is
 * made and is kept under that id, so the engine and NetworkService can find it again for abort,
 * pause and resume intents.
 */
public abstract class TransferModel {

  public enum Status {
    IN_PROGRESS,
    PAUSED,
    CANCELED,
    COMPLETED
  }

  private static final LinkedHashMap<Integer, TransferModel> sModels = new LinkedHashMap<Integer, TransferModel>();
  private static int sNextId = 1;

  private Context mContext;
  private Uri mUri;
  private TransferManager mManager;
  private int mId;

  /**
   * Returns null when no model was made with that id.
   */
  public static synchronized TransferModel getTransferModel(int id) {
    return sModels.get(id);
  }

  public TransferModel(Context context, Uri uri, TransferManager transferManager) {
    mContext = context;
    mUri = uri;
    mManager = transferManager;
    synchronized (TransferModel.class) {
      mId = sNextId++;
      sModels.put(mId, this);
    }
  }

  public abstract void abort();

  public abstract Status getStatus();

  public abstract Transfer getTransfer();

  public abstract void pause();

  public abstract void resume();

  public int getId() {
    return mId;
  }

  public Context getContext() {
    return mContext;
  }

  public Uri getUri() {
    return mUri;
  }

  public TransferManager getTransferManager() {
    return mManager;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{id=" + mId + ", uri=" + mUri + "}";
  }
}
