/*
 * The video is read once in onCreate, the layout is built in code, and mComments is the one list
 * the adapter shows. Every add or delete writes the database first and then refills mComments from
 * CommentDAO instead of editing the list in place. For a video on the cloud the request goes
 * through ActivitySyncManager or CommentSyncManager, and the database changes only when the
 * callback reports success. For a local video the network is skipped. The adapter reaches
 * deleteComment through CommentCallback, and each outcome is logged to VideoAnalytics as success
 * or failure.
 */
package com.quataza.app.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quataza.app.adapters.CommentAdapter;
import com.quataza.app.daos.CommentDAO;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.UBActivity;
import com.quataza.app.models.Video;
import com.quataza.app.network.ActivitySyncManager;
import com.quataza.app.network.CommentSyncManager;
import com.quataza.app.network.ResponseHandler;
import com.quataza.app.network.VideoAnalytics;
import com.quataza.app.production.R;
import com.quataza.app.utils.LoginUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the comments on one video and lets the logged-in user add comments and delete their own
 * (or any, on their own video). The extra "commentsVideoGuId" carries the video's database id.
 * On a video that is on the cloud a comment is posted to the server first and stored after the
 * server took it; on a video that is only on the device it is stored, and goes to the server with
 * the video's upload (ShareDialogActivity sends the local comments).
 */
public class CommentActivity extends QuatazaActivity implements CommentAdapter.CommentCallback {

    protected static final String TAG = CommentActivity.class.getSimpleName();

    public static final String EXTRA_VIDEO_DB_ID = "commentsVideoGuId";

    private Video mVideo;
    private final List<UBActivity> mComments = new ArrayList<>();
    private CommentAdapter mCommentAdapter;
    private ListView mCommentList;
    private EditText mCommentInput;
    private Button mPostButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives Long.MIN_VALUE, which is looked up like any other id. A null
        // result ends the activity before any view is built.
        long videoDbId = getIntent().getLongExtra(EXTRA_VIDEO_DB_ID, Long.MIN_VALUE);
        mVideo = VideoDAO.findVideoByDBId(getContentResolver(), videoDbId, false, false);
        // finish() does not stop onCreate, so the return is needed; without it the code below
        // would use a null mVideo.
        if (mVideo == null) {
            Toast.makeText(this, "Video doesn't exist in the library", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setTitle("Comments");
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // This must come before the adapter is made, because buildContentView is what assigns
        // mCommentList.
        setContentView(buildContentView());

        // The owner flag is worked out once here, so a login change while the screen is open is
        // not picked up.
        mCommentAdapter = new CommentAdapter(this, R.layout.custom_comment_item, mComments, isVideoOwner(), this);
        mCommentList.setAdapter(mCommentAdapter);
        loadComments();
    }

    /** The list of comments above a row with the comment input and its Post button. */
    private View buildContentView() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);

        // The empty view is added first so the list sits on top of it. setEmptyView then switches
        // which of the two is visible, based on whether the adapter is empty.
        FrameLayout listHolder = new FrameLayout(this);
        mCommentList = new ListView(this);
        TextView emptyView = new TextView(this);
        emptyView.setText("No comments yet");
        emptyView.setGravity(Gravity.CENTER);
        listHolder.addView(emptyView);
        listHolder.addView(mCommentList);
        mCommentList.setEmptyView(emptyView);
        // A height of 0 with weight 1 gives the list all the height left over after the input row.
        content.addView(listHolder, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout inputRow = new LinearLayout(this);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        mCommentInput = new EditText(this);
        mCommentInput.setHint("Add a comment");
        // A width of 0 with weight 1 lets the input fill the row beside the button.
        inputRow.addView(mCommentInput, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mPostButton = new Button(this);
        mPostButton.setText("Post");
        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment();
            }
        });
        inputRow.addView(mPostButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(inputRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return content;
    }

    /** Same ownership rule as the player's tag display: the owner's account is the logged-in one. */
    private boolean isVideoOwner() {
        // The match ignores case. A video with no owner, or no logged-in account, counts as not
        // owned.
        String accountId = LoginUtils.getLoggedInAccountId();
        return mVideo.getVideoOwner() != null && accountId != null
                && accountId.equalsIgnoreCase(mVideo.getVideoOwner().getAccountId());
    }

    private void loadComments() {
        // The list object is refilled rather than replaced, because the adapter keeps this same
        // instance; a new list would leave it showing the old rows.
        mComments.clear();
        mComments.addAll(CommentDAO.getCommentsForVideo(mVideo.getDatabaseId()));
        mCommentAdapter.notifyDataSetChanged();
    }

    private void postComment() {
        // Input that is only whitespace trims to empty and posts nothing.
        String body = mCommentInput.getText().toString().trim();
        if (body.isEmpty()) {
            return;
        }
        final UBActivity comment = UBActivity.createCommentActivity(mVideo, LoginUtils.getLoggedInPerson(), body);
        // A video that is only on the device is saved at once, with no request.
        if (!mVideo.isOnCloud()) {
            commentAdded(comment);
            return;
        }
        // The button is disabled while the request runs, so a second tap cannot post a duplicate.
        // The callback turns it back on whatever the outcome.
        mPostButton.setEnabled(false);
        ActivitySyncManager.postActivity(comment, new ResponseHandler() {
            @Override
            public void callEnded(boolean isSuccess, JSONObject response, int statusCode) {
                super.callEnded(isSuccess, response, statusCode);
                mPostButton.setEnabled(true);
                if (isSuccess) {
                    commentAdded(comment);
                } else {
                    VideoAnalytics.logCommentAddedEvent(mVideo.getVideoId(), false);
                    // The typed text is cleared only by commentAdded, so after a failure it stays
                    // in the field for another try.
                    Toast.makeText(CommentActivity.this, "Comment failed. Try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void commentAdded(UBActivity comment) {
        // The database is written before the list reloads, because loadComments reads back from
        // CommentDAO.
        CommentDAO.saveCommentForVideo(getContentResolver(), comment, mVideo);
        VideoAnalytics.logCommentAddedEvent(mVideo.getVideoId(), true);
        mCommentInput.setText("");
        loadComments();
    }

    @Override
    public void deleteComment(final UBActivity comment) {
        // Local comments are removed from the database straight away.
        if (!mVideo.isOnCloud()) {
            commentDeleted(comment);
            return;
        }
        // The server is told by the comment's GuId. The local row is removed only on success, so a
        // failed delete leaves the comment listed.
        CommentSyncManager.deleteCommentFromVideo(comment.getGuId(), new ResponseHandler() {
            @Override
            public void callEnded(boolean isSuccess, JSONObject response, int statusCode) {
                super.callEnded(isSuccess, response, statusCode);
                if (isSuccess) {
                    commentDeleted(comment);
                } else {
                    VideoAnalytics.logCommentDeletedEvent(mVideo.getVideoId(), false);
                    Toast.makeText(CommentActivity.this, "Comment could not be deleted. Try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void commentDeleted(UBActivity comment) {
        CommentDAO.deleteComment(getContentResolver(), comment);
        VideoAnalytics.logCommentDeletedEvent(mVideo.getVideoId(), true);
        loadComments();
    }
}
