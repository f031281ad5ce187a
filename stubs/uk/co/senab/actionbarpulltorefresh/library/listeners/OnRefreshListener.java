// Stand-in for ActionBar-PullToRefresh's OnRefreshListener
// (uk.co.senab.actionbarpulltorefresh.library.listeners), which no registry serves as a jar or aar.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    /** Called when the user's pull starts a refresh; view is the view that was pulled. */
    void onRefreshStarted(View view);
}
