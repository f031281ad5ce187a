// Stand-in for ActionBar-PullToRefresh's Options (uk.co.senab.actionbarpulltorefresh.library), which no
// registry serves as a jar or aar. Only the option the app sets.
package uk.co.senab.actionbarpulltorefresh.library;

public final class Options {
    /** Fraction of the layout's height that a pull must cover to start a refresh. */
    float scrollDistance = 0.5f;

    private Options() {
    }

    public static Builder create() {
        return new Builder();
    }

    public static final class Builder {
        private final Options mOptions = new Options();

        public Builder scrollDistance(float scrollDistance) {
            mOptions.scrollDistance = scrollDistance;
            return this;
        }

        public Options build() {
            return mOptions;
        }
    }
}
