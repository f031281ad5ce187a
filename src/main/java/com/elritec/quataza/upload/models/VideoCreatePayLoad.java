/*
 * A mutable holder for the data that describes a recorded video and its player. Its fields are
 * public and are set directly by callers.
 */
package com.elritec.quataza.upload.models;

public class VideoCreatePayLoad {

  public String playerEmailId;

  public String playerName;

  public String playerGuid;

  /**
   * Boxed, so the id stays null until it is set; the boolean fields below default to false.
   */
  public Long videoId;

  public String videoGuId;

  public String videoName;

  public String videoRecordingDateString;

  public String sport;

  public boolean isPublic;

  public boolean hasTelestration;

  public boolean videoWasShared;

  public String videoDirectoryPath;

  //<editor-fold desc="Default constructor">
  public VideoCreatePayLoad() {

  }
  //</editor-fold>

  @Override public String toString() {
    // Lists every field. String fields are wrapped in quotes, so an unset one prints as 'null'.
    return "VideoCreatePayLoad{" +
        "playerEmailId='" + playerEmailId + '\'' +
        ", playerName='" + playerName + '\'' +
        ", playerGuid='" + playerGuid + '\'' +
        ", videoId=" + videoId +
        ", videoGuId='" + videoGuId + '\'' +
        ", videoName='" + videoName + '\'' +
        ", videoRecordingDateString='" + videoRecordingDateString + '\'' +
        ", sport='" + sport + '\'' +
        ", isPublic=" + isPublic +
        ", hasTelestration=" + hasTelestration +
        ", videoWasShared=" + videoWasShared +
        ", videoDirectoryPath='" + videoDirectoryPath + '\'' +
        '}';
  }
}
