// Stand-in for ActionBar-PullToRefresh's DefaultHeaderTransformer
// (uk.co.senab.actionbarpulltorefresh.library), which no registry serves as a jar or aar. The header
// is a plain strip (text and progress bar) shown at the top of the PullToRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DefaultHeaderTransformer {
    static final int PROGRESS_MAX = 100;

    private final LinearLayout mHeaderView;
    private final TextView mHeaderTextView;
    private final ProgressBar mHeaderProgressBar;

    DefaultHeaderTransformer(Context context) {
        mHeaderView = new LinearLayout(context);
        mHeaderView.setOrientation(LinearLayout.VERTICAL);
        mHeaderView.setBackgroundColor(Color.WHITE);
        mHeaderTextView = new TextView(context);
        mHeaderTextView.setTextColor(Color.BLACK);
        mHeaderTextView.setPadding(16, 8, 16, 8);
        mHeaderView.addView(mHeaderTextView);
        mHeaderProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mHeaderProgressBar.setMax(PROGRESS_MAX);
        mHeaderView.addView(mHeaderProgressBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        onReset();
    }

    View getHeaderView() {
        return mHeaderView;
    }

    public void setProgressBarColor(int color) {
        ColorStateList tint = ColorStateList.valueOf(color);
        mHeaderProgressBar.setProgressTintList(tint);
        mHeaderProgressBar.setIndeterminateTintList(tint);
    }

    /** Hides the header: no pull and no refresh in progress. */
    void onReset() {
        mHeaderView.setVisibility(View.GONE);
        mHeaderProgressBar.setIndeterminate(false);
        mHeaderProgressBar.setProgress(0);
        mHeaderTextView.setText("Pull to refresh");
    }

    /** Shows how far the pull has gone, percent from 0 to 1 of the distance that starts a refresh. */
    void onPulled(float percent) {
        mHeaderView.setVisibility(View.VISIBLE);
        mHeaderProgressBar.setIndeterminate(false);
        mHeaderProgressBar.setProgress(Math.round(Math.min(1f, percent) * PROGRESS_MAX));
        mHeaderTextView.setText("Pull to refresh");
    }

    void onRefreshStarted() {
        mHeaderView.setVisibility(View.VISIBLE);
        mHeaderProgressBar.setIndeterminate(true);
        mHeaderTextView.setText("Refreshing\u2026");
    }
}
