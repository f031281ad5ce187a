/*
 * Kinds of activity; UBActivity stores each as its ordinal and reads it back by position, so
 * reordering or inserting constants changes stored rows.
 */
package com.quataza.app.models;

public enum UBActivityType {
    Record,
    Like,
    Comment,
    Play,
    Delete,
    Share,
    Subscribe,
    DrillAdd,
    DrillStart,
    DrillComplete,
    LessonCreation,
    Message,
    ReviewCreation,
    BGUploadFail,
    BGUploadSucess,
    BGUploadStart,
    BGUploadInProgress,
    MP4CreationInProgress,
    VideoDownload,
    Favorite,
    VideoWatched,
    VideoPlay,
    Join,
    AddedToTeam
}
