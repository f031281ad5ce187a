/*
 * The stored videos of the logged-in person are loaded, and each one is read again to build a
 * one-line label. The labels go to a plain ArrayAdapter in the same order as mVideos, so a tapped
 * position indexes mVideos directly. The whole layout is built in code, with the empty view placed
 * behind the list.
 */
package com.quataza.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Video;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the logged-in person's stored videos. Tapping one returns its database id to the caller
 * (RESULT_OK, long extra EXTRA_SELECTED_VIDEO); leaving with back returns RESULT_CANCELED.
 */
public class CompareSelectorActivity extends QuatazaActivity {

    public static final String EXTRA_SELECTED_VIDEO =
            "com.quataza.app.activities.CompareSelectorActivity.selected_video";

    /**
     * This list must keep the same order as the labels built from it, because onItemClick uses the
     * row position as an index here.
     */
    private List<Video> mVideos = new ArrayList<Video>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Select a video to compare");

        mVideos = VideoDAO.loadVideosFromCursor(VideoDAO.getCursorForAllLoggedInVideos(getContentResolver()));

        List<String> labels = new ArrayList<String>();
        // The date is in medium style and the time in short style, following the device locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        for (Video listed : mVideos) {
            // The list holds neither tags nor people: each video is read again with both
            Video video = VideoDAO.findVideoByDBId(getContentResolver(), listed.getDatabaseId(), false, false);
            // A video with no recording date is labelled by its video id instead.
            String label = video.getRecordingDate() != null
                    ? dateFormat.format(video.getRecordingDate())
                    : video.getVideoId();
            // The placeholder of an untagged video names no athlete
            if (video.getTaggedPerson() != null && !"UNKNOWN_ATHLETE".equals(video.getTaggedPerson().getGuId())) {
                // The prefixes go on athlete first and tag second, so the label reads tag,
                // athlete, date. For example, a tag T and an athlete A give "T  A  " followed by
                // the date.
                label = video.getTaggedPerson().getName() + "  " + label;
            }
            if (video.getVideoTag() != null && video.getVideoTag().getTag() != null) {
                label = video.getVideoTag().getTag() + "  " + label;
            }
            labels.add(label);
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                videoSelected(mVideos.get(position));
            }
        });

        TextView emptyView = new TextView(this);
        emptyView.setText("No videos");
        emptyView.setGravity(android.view.Gravity.CENTER);
        listView.setEmptyView(emptyView);

        android.widget.FrameLayout content = new android.widget.FrameLayout(this);
        // The empty view goes in first so the list covers it whenever it has rows.
        content.addView(emptyView);
        content.addView(listView);
        setContentView(content);
    }

    private void videoSelected(Video video) {
        Intent result = new Intent();
        // Only the database id is returned, and the caller looks up the video itself.
        result.putExtra(EXTRA_SELECTED_VIDEO, video.getDatabaseId());
        setResult(RESULT_OK, result);
        finish();
    }
}
