/*
 * An event in the upload and share lifecycle, built only through the static factory methods below.
 * Each factory sets the event type and the fields that belong to that step, and the rest keep
 * their defaults: null for objects and 0 for the sizes. There are no setters, so the fields keep
 * the values the factory gave them, and the getters read those values back.
 */
package com.elritec.quataza.upload.models;

import java.util.ArrayList;

import org.json.JSONObject;

public class UploadEvent {

  /**
   * Each factory sets exactly one of these values, so the type tells which of the other fields
   * carry data.
   */
  public enum EventType {
    UPLOAD_STARTED,
    UPLOAD_PROGRESS,
    UPLOAD_COMPLETED,
    UPLOAD_FAILED,
    UPLOAD_CANCELLED,
    SHARE_COMPLETED,
    SHARE_FAILED,
  }

  /**
   * Only uploadFailedEvent and shareFailedEvent set a failure type; for every other event it stays
   * null.
   */
  public enum FailureType {
    FAILURE_UPLOAD_GENERIC,
    FAILURE_UPLOAD_NETWORK_FAIL,
    FAILURE_UPLOAD_NETWORK_OFF,
    FAILURE_MAL_FORMED_DATA,
  }

  private EventType eventType;

  /**
   * Set by the start and progress factories only; the other events report 0.
   */
  private long totalSize;

  /**
   * Only the progress factory sets this, so a start event reports 0 bytes uploaded even though it
   * has a total size.
   */
  private long uploadedSize;

  /**
   * Boxed, so it may be null. uploadCancelledEvent takes a primitive long and autoboxes it, so a
   * cancel event never carries a null id.
   */
  private Long videoId;

  private FailureType failureType;

  /**
   * Stored as the given reference without copying. Only the upload-completed and share-completed
   * factories set it.
   */
  private JSONObject response;

  /**
   * Only shareCompletedEvent sets this list, storing the caller's reference as given.
   */
  private ArrayList<ShareRecipient> recipients;

  private String failureMessage;

  //<editor-fold desc="static constructors">
  public static UploadEvent uploadStartEvent(Long videoId, long totalSize) {

    UploadEvent event = new UploadEvent();
    event.eventType = EventType.UPLOAD_STARTED;
    event.videoId = videoId;
    event.totalSize = totalSize;
    return event;
  }

  public static UploadEvent uploadProgressEvent(Long videoId, long totalSize, long uploadedSize) {
    UploadEvent event = new UploadEvent();
    event.eventType = EventType.UPLOAD_PROGRESS;
    event.videoId = videoId;
    event.totalSize = totalSize;
    event.uploadedSize = uploadedSize;
    return event;
  }

  public static UploadEvent uploadCompletedEvent(Long videoId, JSONObject response) {
    UploadEvent event = new UploadEvent();
    event.eventType = EventType.UPLOAD_COMPLETED;
    event.videoId = videoId;
    event.response = response;
    return event;
  }

  public static UploadEvent uploadCancelledEvent(long videoId) {
    UploadEvent event = new UploadEvent();
    event.eventType = EventType.UPLOAD_CANCELLED;
    event.videoId = videoId;
    return event;
  }

  public static UploadEvent uploadFailedEvent(Long videoId,FailureType failureType,String failureMessage) {
    UploadEvent event = new UploadEvent();
    event.eventType = EventType.UPLOAD_FAILED;
    event.videoId = videoId;
    event.failureType = failureType;
    event.failureMessage = failureMessage;
    return event;
  }

  public static UploadEvent shareCompletedEvent(Long videoId, JSONObject response,ArrayList<ShareRecipient> recipients) {
    UploadEvent event = new UploadEvent();
    event.eventType = EventType.SHARE_COMPLETED;
    event.videoId = videoId;
    event.response = response;
    event.recipients = recipients;
    return event;
  }

  public static UploadEvent shareFailedEvent(Long videoId,FailureType failureType,String failureMessage) {
    UploadEvent event = new UploadEvent();
    event.eventType = EventType.SHARE_FAILED;
    event.videoId = videoId;
    event.failureType = failureType;
    event.failureMessage = failureMessage;
    return event;
  }
  //</editor-fold>

  @Override public String toString() {
    // Prints only the event type; ids, sizes, failure details and the response do not appear in
    // log output.
    return "UploadEvent{" +
        "eventType=" + eventType +
        '}';
  }

  // Getters only
  //<editor-fold desc="Getters only">
  public EventType getEventType() {
    return eventType;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public long getUploadedSize() {
    return uploadedSize;
  }

  public Long getVideoId() {
    return videoId;
  }

  public FailureType getFailureType() {
    return failureType;
  }

  public JSONObject getResponse() {
    return response;
  }

  public ArrayList<ShareRecipient> getRecipients() {
    return recipients;
  }

  public String getFailureMessage() {
    return failureMessage;
  }
  //</editor-fold>

}
