/*
 * A mutable holder for the subject, message, signature, video ids and recipients of a video share.
 */
package com.elritec.quataza.upload.models;

import java.util.ArrayList;

public class VideoSharePayload {

  public String subject;

  public String message;

  public String signature;

  public Long videoId;

  public String videoGuId;

  public ArrayList<ShareRecipient> recipients;

  //<editor-fold desc="Default constructor">
  public VideoSharePayload() {
    // The list starts empty rather than null, so callers can add recipients directly.
    recipients = new ArrayList<ShareRecipient>();
  }
  //</editor-fold>

  @Override
  public String toString() {
    return "VideoSharePayload{" +
        "subject='" + subject + '\'' +
        ", message='" + message + '\'' +
        ", signature='" + signature + '\'' +
        ", videoId=" + videoId +
        ", videoGuId='" + videoGuId + '\'' +
        ", recipients=" + recipients +
        '}';
  }

  //<editor-fold desc="Getters Only">
  public ArrayList<ShareRecipient> getRecipients() {
    // Returns the payload's own list, so changes made through it change this payload.
    return recipients;
  }
  //</editor-fold>
}
