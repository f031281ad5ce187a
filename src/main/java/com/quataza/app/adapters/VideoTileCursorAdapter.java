/*
 * Binds each row of a video cursor to a grid tile showing a thumbnail, a cloud marker, a comment
 * count and one of three status panels: default date/time with tags, transfer progress, or failure
 * with retry. newView and bindView both route through getViewFromCursor, which reads the row into
 * a Video, records which video the tile now holds and picks the panel from the video's status.
 * Progress figures and every tap action go through the CustomTileCallback, so setupAdapter must
 * run before the first tile is bound. The set of bound video ids is kept in visibleVideoIds and
 * can be queried with isVideoTileVisible.
 */
package com.quataza.app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Video;
import com.quataza.app.network.FileProgress;
import com.quataza.app.production.R;
import com.quataza.app.utils.ThumbnailTask;
import com.quataza.app.view.VideoGridItemView;
import com.quataza.app.view.VideoTileDefaultStatusView;
import com.quataza.app.view.VideoTileProgressView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VideoTileCursorAdapter extends CursorAdapter {
    public static final String TAG = VideoTileCursorAdapter.class.getCanonicalName();
    /**
     * The date pattern gives the full month name and day; the result is upper-cased later, so a
     * March 5 recording reads "MARCH 5".
     */
    SimpleDateFormat formatDate = new SimpleDateFormat("MMMM d");
    /**
     * The time pattern gives a 12-hour clock with a marker; it is lower-cased later, so 14:07
     * reads "2:07 pm".
     */
    SimpleDateFormat formatTime = new SimpleDateFormat("h:mm a");
    private Context mContext;
    private String mDefaultTagTechniqueText;
    private CustomTileCallback mCallBack;
    private int mThumbWidth = 0;
    private int mThumbHeight = 0;
    /**
     * Holds the database id of each video currently bound to a tile; an id is swapped out when its
     * tile is rebound to another video.
     */
    private ArrayList<Long> visibleVideoIds;

    /**
     * Supplies transfer progress for a video id and receives the tile's cancel, retry and
     * open-comments actions; the progress getters may return null, in which case the progress
     * panel is not refreshed.
     */
    public interface CustomTileCallback {
        public FileProgress getFileDownloadProgress(long videoId);
        public void cancelOnDownloadClicked(long videoId);
        public FileProgress getFileUploadProgress(long videoId);
        public void cancelOnUploadClicked(long videoId);
        public FileProgress getFileReviewProgress(long videoId);
        public void retryFailedDownload(long videoId);
        public void retryFailedUpload(long videoId);
        public void retryFailedReview(Long videoId);
        public void openVideoComments(long videoId, String videoName);
    }

    /**
     * The adapter starts with no cursor, so one must be handed over later through CursorAdapter's
     * cursor-changing methods; the flag makes it register a content observer on that cursor.
     */
    public VideoTileCursorAdapter(Context context) {
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);

        mContext = context;
        initializePrivates();
    }

    private void initializePrivates() {
        Resources resources = mContext.getResources();
        // Cached so getTechniqueTagData can drop tags matching this placeholder text.
        mDefaultTagTechniqueText = resources.getString(R.string.default_tag_technique);
        visibleVideoIds = new ArrayList<>();
    }

    /**
     * Must be called before tiles are bound: the callback is used on every bind, and the sizes
     * drive the thumbnail layout and Picasso resize.
     */
    public void setupAdapter(int thumbHeight, int thumbWidth, CustomTileCallback callBack) {
        mThumbWidth = thumbWidth;
        mThumbHeight = thumbHeight;
        mCallBack = callBack;
    }

    /**
     * The long is boxed to Long so contains can match the stored ids by value.
     */
    public boolean isVideoTileVisible(long videoId) {
        return visibleVideoIds.contains(videoId);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        VideoGridItemView item = new VideoGridItemView(context);

        getViewFromCursor(cursor, item);

        return item;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        getViewFromCursor(cursor, (VideoGridItemView)view);
    }

    /**
     * The three true flags are passed unchanged to VideoDAO.getVideoFromCursor; a null result only
     * logs and leaves the tile showing whatever it held before.
     */
    private void getViewFromCursor(Cursor cursor, VideoGridItemView viewHolder) {
        Video video = VideoDAO.getVideoFromCursor(cursor, true, true, true);
        if (video == null) {
            Log.e(TAG, "No video from Cursor");
            return;
        }

        setCloudIcon(viewHolder, video);
        setNumberOfComments(viewHolder, video);
        // The tag stores the id of the video the tile last showed; it is null on a new tile, and
        // removing null from the list leaves it unchanged.
        Long viewTagId = (Long) viewHolder.getTag(R.string.video_tile_id);
        Long videoDbId = video.getDatabaseId();

        // Track which videos are currently bound to a tile
        if (!videoDbId.equals(viewTagId)) {
            visibleVideoIds.remove(viewTagId);
            visibleVideoIds.add(videoDbId);
        }

        // Set before the thumbnail work starts, because the async thumbnail callback compares
        // against this tag to detect that the tile has been reused.
        viewHolder.setTag(R.string.video_tile_id, videoDbId);

        Video.VideoStatus status = video.getVideoStatus();

        boolean isProgressShown = false;
        boolean isFailedShown = false;

        // Statuses with no case here, such as IMPORTING or PENDING_REVIEW, leave both flags false
        // and so get the default panel.
        switch (status) {
            case DOWNLOADING:
                isProgressShown = true;
                updateDownloadingView(viewHolder, video.getDatabaseId());
                break;
            case DOWNLOAD_FAILED:
                isFailedShown = true;
                updateDownloadFailedView(viewHolder, video.getDatabaseId());
                break;
            case UPLOADING:
                isProgressShown = true;
                updateUploadingView(viewHolder, video.getDatabaseId());
                break;
            case UPLOAD_FAILED:
                isFailedShown = true;
                updateUploadingFailedView(viewHolder, video.getDatabaseId());
                break;
            case CREATING_REVIEW:
                isProgressShown = true;
                updateReviewInProgressView(viewHolder, video.getDatabaseId());
                break;
            case REVIEW_FAILED:
                isFailedShown = true;
                updateReviewFailedView(viewHolder, video.getDatabaseId());
            default:
                break;
        }

        // Exactly one of the three panels ends up visible: for example DOWNLOADING gives progress
        // VISIBLE with default and failed GONE.
        boolean isDefaultStatusShown = !(isProgressShown || isFailedShown);

        viewHolder.getDefaultStatusView().setVisibility(isDefaultStatusShown ? View.VISIBLE : View.GONE);
        viewHolder.getFailedView().setVisibility(isFailedShown ? View.VISIBLE : View.GONE);
        viewHolder.getProgressView().setVisibility(isProgressShown ? View.VISIBLE : View.GONE);

        if (isDefaultStatusShown) {
            updateDefaultVideoStatusView(viewHolder, video);
        }

        updateVideoThumb(viewHolder, video);
    }

    private void setCloudIcon(VideoGridItemView viewHolder, Video video) {
        // The icon marks videos held only in the cloud; INVISIBLE rather than GONE keeps the
        // tile's layout from shifting.
        boolean isCloudShown = video.isOnCloud() && !video.doesVideoFileExist();

        viewHolder.getCloudIconImageView().setVisibility(isCloudShown ? View.VISIBLE : View.INVISIBLE);
    }

    private void setNumberOfComments(VideoGridItemView viewHolder, Video video) {
        if (video.getComments() != null) {
            viewHolder.setVideoCommentCount(video.getComments().size()); // taken from the video object, may be stale
        }
        // The listener is set even when there are no comments, so the tile can still open the
        // comments screen.
        viewHolder.setCommentListener(mCallBack, video);
    }

    private void updateVideoThumb(final VideoGridItemView viewHolder, final Video video) {
        viewHolder.getThumbnailImageView().getLayoutParams().width = mThumbWidth;
        viewHolder.getThumbnailImageView().getLayoutParams().height = mThumbHeight;
        // Thumbnail order: a stored thumbnail path wins; with no path, importing videos get a
        // fixed icon, then a local file is turned into a thumbnail, otherwise the cloud thumbnail
        // URL is used.
        String thumbnailPath = video.getThumbnailPath();
        if (thumbnailPath == null) {
            switch (video.getVideoStatus()) {
                case IMPORTING:
                    Picasso.with(mContext)
                            .load(R.drawable.video_import_icon)
                            .resize(mThumbWidth - 1, mThumbHeight - 1)
                            .centerInside()
                            .into(viewHolder.getThumbnailImageView());
                    return;
            }
        } else {
            Picasso.with(mContext)
                    .load(new File(thumbnailPath))
                    .resize(mThumbWidth - 1, mThumbHeight - 1)
                    .centerCrop()
                    .into(viewHolder.getThumbnailImageView());
            return;
        }

        // Reached only when there is no stored path and the video is not importing; if neither
        // branch below applies, the image view keeps its previous picture.
        if (video.doesVideoFileExist() && !video.isOnCloud()) {
            // Generate a thumbnail from the local video file
            ThumbnailTask thumbnailTask = new ThumbnailTask(video) {
                @Override
                protected void onPostExecute(String path) {
                    // onPostExecute runs on the UI thread, so Picasso can load straight into the
                    // view here, unless the tile was rebound to another video meanwhile.
                    super.onPostExecute(path);
                    // Skipped when generation produced no path or the tile now shows a different
                    // video, so a late result cannot overwrite another video's thumbnail.
                    if (path != null && video.getDatabaseId().equals(viewHolder.getTag(R.string.video_tile_id))) {
                        Picasso.with(mContext)
                                .load(new File(path))
                                .resize(mThumbWidth - 1, mThumbHeight - 1)
                                .centerCrop()
                                .into(viewHolder.getThumbnailImageView());

                    }
                }
            };
            thumbnailTask.execute();

        } else if (video.isOnCloud() && video.getVideoCloudInfo().getThumbnailUrl() != null) {
            Picasso.with(mContext)
                    .load(video.getVideoCloudInfo().getThumbnailUrl())
                    .resize(mThumbWidth - 1, mThumbHeight - 1)
                    .centerCrop()
                    .into(viewHolder.getThumbnailImageView());
        }
    }

    private void updateDefaultVideoStatusView(VideoGridItemView viewHolder, Video video) {
        Date recordingDate = video.getRecordingDate();
        // Upper-casing turns the formatted date such as "March 5" into "MARCH 5" to match the tile
        // style.
        String dateText = formatDate.format(recordingDate).toUpperCase();
        String timeText = formatTime.format(recordingDate).toLowerCase();

        VideoTileDefaultStatusView defaultStatusView = viewHolder.getDefaultStatusView();

        defaultStatusView.getVideoTimeText().setText(timeText);
        defaultStatusView.getVideoDateText().setText(dateText);

        TextView videoTagText = defaultStatusView.getVideoTagText();
        // Hidden first, so the tag line shows only when the code below finds tag text, and a
        // recycled tile does not keep old tags.
        videoTagText.setVisibility(View.GONE);
        // Importing replaces the date with a progress label and skips tags entirely; pending
        // review replaces the date but still shows tags.
        if (Video.VideoStatus.IMPORTING.equals(video.getVideoStatus())) {
            defaultStatusView.getVideoDateText().setText(mContext.getResources().getString(R.string.video_import_in_progress).toUpperCase());
            return;
        } else if (Video.VideoStatus.PENDING_REVIEW.equals(video.getVideoStatus())) {
            defaultStatusView.getVideoDateText().setText(mContext.getResources().getString(R.string.video_pending).toUpperCase());
        }

        String athleteTag = getAthleteTagData(video);
        String techniqueTag = getTechniqueTagData(video);
        String tagText;

        // Combining rules: no athlete gives the technique, possibly null; athlete A and technique
        // B give "A | B"; an athlete with a null or empty technique gives the athlete alone.
        if (athleteTag == null) {
            tagText = techniqueTag;
        } else if (athleteTag.length() > 0 && techniqueTag != null && techniqueTag.length() > 0) {
            tagText = athleteTag + " | " + techniqueTag;
        } else {
            tagText = athleteTag;
        }

        if (tagText != null) {
            videoTagText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            videoTagText.setText(tagText);
            videoTagText.setVisibility(View.VISIBLE);
        }
    }

    private VideoTileProgressView updateTileProgress(VideoGridItemView viewHolder, FileProgress fileProgress) {
        VideoTileProgressView progressView = viewHolder.getProgressView();
        ProgressBar bar = progressView.getProgressBar();
        // The cast truncates the fraction, so 42.9 percent shows as "42%" with the bar at 42 of
        // 100.
        int progress = (int)fileProgress.getProgressPercent();
        String label = Integer.toString(progress) + "%";

        progressView.getPercentText().setText(label);
        bar.setMax(100);
        bar.setProgress(progress);

        return progressView;
    }

    private void updateReviewInProgressView(VideoGridItemView gridItemView, long videoId) {
        FileProgress fileProgress = mCallBack.getFileReviewProgress(videoId);
        if (fileProgress != null) {
            VideoTileProgressView progressView = updateTileProgress(gridItemView, fileProgress);
            progressView.updateToReviewInProgressView();
            // The listener is cleared because a recycled tile may still carry a cancel listener
            // from an upload or download.
            progressView.setOnClickListener(null);
        }
    }

    /**
     * Unlike the other handlers, the id arrives boxed because retryFailedReview takes a Long.
     */
    private void updateReviewFailedView(VideoGridItemView gridItemView, final Long videoId) {
        gridItemView.getFailedView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallBack.retryFailedReview(videoId);
            }
        });

        gridItemView.getFailedView().updateToReviewView();
    }

    /**
     * Each failed-state handler sets the retry action first and then switches the failed panel's
     * look to the matching transfer type.
     */
    private void updateUploadingFailedView(VideoGridItemView gridItemView, final long videoId) {
        gridItemView.getFailedView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallBack.retryFailedUpload(videoId);
            }
        });

        gridItemView.getFailedView().updateToUploadView();
    }

    /**
     * The cancel listener and progress values are refreshed only when the callback reports
     * progress; with null, the panel keeps whatever the tile last showed.
     */
    private void updateUploadingView(VideoGridItemView gridItemView, final long videoId) {
        FileProgress fileProgress = mCallBack.getFileUploadProgress(videoId);
        if (fileProgress != null) {
            VideoTileProgressView progressView = updateTileProgress(gridItemView, fileProgress);
            progressView.updateToUploadView();
            progressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallBack.cancelOnUploadClicked(videoId);
                }
            });
        }
    }

    private void updateDownloadFailedView(VideoGridItemView gridItemView, final long videoId) {
        gridItemView.getFailedView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallBack.retryFailedDownload(videoId);
            }
        });

        gridItemView.getFailedView().updateToDownloadView();
    }

    private void updateDownloadingView(VideoGridItemView gridItemView, final long videoId) {
        FileProgress fileProgress = mCallBack.getFileDownloadProgress(videoId);
        if (fileProgress != null) {
            VideoTileProgressView progressView = updateTileProgress(gridItemView, fileProgress);
            progressView.updateToDownloadView();
            progressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallBack.cancelOnDownloadClicked(videoId);
                }
            });
        }
    }

    /**
     * Returns null when the video has no tag or its tag equals the default technique text,
     * ignoring case, so placeholder tags are never displayed.
     */
    private String getTechniqueTagData(Video video) {
        if (video.getVideoTag() != null && !mDefaultTagTechniqueText.equalsIgnoreCase(video.getVideoTag().getTag())) {
            return video.getVideoTag().getTag();
        }

        return null;
    }

    /**
     * Returns null for no tagged person or the person whose GUID is the "UNKNOWN_ATHLETE" marker;
     * otherwise the name, which may be empty.
     */
    private String getAthleteTagData(Video video) {
        if (video.getTaggedPerson() == null || video.getTaggedPerson().getGuId().equals("UNKNOWN_ATHLETE")) {
            return null;
        }

        return video.getTaggedPerson().getName();
    }
}
