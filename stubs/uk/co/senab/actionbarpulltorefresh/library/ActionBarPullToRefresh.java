// Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh setup builder
// (uk.co.senab.actionbarpulltorefresh.library), which no registry serves as a jar or aar.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard(activity);
    }

    public static final class SetupWizard {
        private Options mOptions;
        private OnRefreshListener mOnRefreshListener;
        private boolean mAllChildrenArePullable;

        /**
         * The activity is ignored here, while the library's wizard keeps it to place the pull
         * header over that activity's action bar.
         */
        private SetupWizard(Activity activity) {
        }

        public SetupWizard options(Options options) {
            mOptions = options;
            return this;
        }

        public SetupWizard allChildrenArePullable() {
            mAllChildrenArePullable = true;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mOnRefreshListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(mOptions != null ? mOptions : Options.create().build(),
                    mOnRefreshListener, mAllChildrenArePullable);
        }
    }
}
