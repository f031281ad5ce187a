package com.quataza.app.refresh;

public final class R {
    public static final class attr {
        public static final int ptrHeaderBackground = 2130903066;
        public static final int ptrHeaderHeight = 2130903067;
        public static final int ptrHeaderStyle = 2130903068;
        public static final int ptrHeaderTitleTextAppearance = 2130903069;
        public static final int ptrProgressBarColor = 2130903070;
        public static final int ptrProgressBarHeight = 2130903071;
        public static final int ptrProgressBarStyle = 2130903072;
        public static final int ptrPullText = 2130903073;
        public static final int ptrRefreshingText = 2130903074;
        public static final int ptrReleaseText = 2130903075;
        public static final int ptrSmoothProgressBarStyle = 2130903076;
        public static final int ptrViewDelegateClass = 2130903077;
        public static final int spbStyle = 2130903080;
        public static final int spb_background = 2130903081;
        public static final int spb_color = 2130903082;
        public static final int spb_colors = 2130903083;
        public static final int spb_generate_background_with_colors = 2130903084;
        public static final int spb_gradients = 2130903085;
        public static final int spb_interpolator = 2130903086;
        public static final int spb_mirror_mode = 2130903087;
        public static final int spb_progressiveStart_activated = 2130903088;
        public static final int spb_progressiveStart_speed = 2130903089;
        public static final int spb_progressiveStop_speed = 2130903090;
        public static final int spb_reversed = 2130903091;
        public static final int spb_sections_count = 2130903092;
        public static final int spb_speed = 2130903093;
        public static final int spb_stroke_separator_length = 2130903094;
        public static final int spb_stroke_width = 2130903095;
    }
    public static final class color {
        public static final int default_progress_bar_color = 2131034128;
        public static final int spb_default_color = 2131034147;
    }
    public static final class string {
        public static final int app_name = 2131558402;
        public static final int define_smoothprogressbar = 2131558458;
        public static final int library_smoothprogressbar_author = 2131558487;
        public static final int library_smoothprogressbar_authorWebsite = 2131558488;
        public static final int library_smoothprogressbar_isOpenSource = 2131558489;
        public static final int library_smoothprogressbar_libraryDescription = 2131558490;
        public static final int library_smoothprogressbar_libraryName = 2131558491;
        public static final int library_smoothprogressbar_libraryVersion = 2131558492;
        public static final int library_smoothprogressbar_libraryWebsite = 2131558493;
        public static final int library_smoothprogressbar_licenseId = 2131558494;
        public static final int library_smoothprogressbar_repositoryLink = 2131558495;
        public static final int pull_to_refresh_pull_label = 2131558526;
        public static final int pull_to_refresh_refreshing_label = 2131558527;
        public static final int pull_to_refresh_release_label = 2131558528;
        public static final int spb_default_speed = 2131558538;
    }
    public static final class layout {
        public static final int default_header = 2131361813;
    }
    public static final class id {
        public static final int ptr_content = 2131230890;
        public static final int ptr_progress = 2131230892;
        public static final int ptr_text = 2131230893;
        public static final int spb_interpolator_accelerate = 2131230931;
        public static final int spb_interpolator_acceleratedecelerate = 2131230932;
        public static final int spb_interpolator_decelerate = 2131230933;
        public static final int spb_interpolator_linear = 2131230934;
    }
    public static final class styleable {
        public static final int[] PullToRefreshHeader = {2130903066, 2130903067, 2130903069, 2130903070, 2130903071, 2130903072, 2130903073, 2130903074, 2130903075, 2130903076};
        public static final int PullToRefreshHeader_ptrHeaderBackground = 0;
        public static final int PullToRefreshHeader_ptrHeaderHeight = 1;
        public static final int PullToRefreshHeader_ptrHeaderTitleTextAppearance = 2;
        public static final int PullToRefreshHeader_ptrProgressBarColor = 3;
        public static final int PullToRefreshHeader_ptrProgressBarHeight = 4;
        public static final int PullToRefreshHeader_ptrProgressBarStyle = 5;
        public static final int PullToRefreshHeader_ptrPullText = 6;
        public static final int PullToRefreshHeader_ptrRefreshingText = 7;
        public static final int PullToRefreshHeader_ptrReleaseText = 8;
        public static final int PullToRefreshHeader_ptrSmoothProgressBarStyle = 9;
        public static final int[] PullToRefreshView = {2130903077};
        public static final int PullToRefreshView_ptrViewDelegateClass = 0;
        public static final int[] SmoothProgressBar = {2130903080, 2130903081, 2130903082, 2130903083, 2130903084, 2130903085, 2130903086, 2130903087, 2130903088, 2130903089, 2130903090, 2130903091, 2130903092, 2130903093, 2130903094, 2130903095};
        public static final int SmoothProgressBar_spbStyle = 0;
        public static final int SmoothProgressBar_spb_background = 1;
        public static final int SmoothProgressBar_spb_color = 2;
        public static final int SmoothProgressBar_spb_colors = 3;
        public static final int SmoothProgressBar_spb_generate_background_with_colors = 4;
        public static final int SmoothProgressBar_spb_gradients = 5;
        public static final int SmoothProgressBar_spb_interpolator = 6;
        public static final int SmoothProgressBar_spb_mirror_mode = 7;
        public static final int SmoothProgressBar_spb_progressiveStart_activated = 8;
        public static final int SmoothProgressBar_spb_progressiveStart_speed = 9;
        public static final int SmoothProgressBar_spb_progressiveStop_speed = 10;
        public static final int SmoothProgressBar_spb_reversed = 11;
        public static final int SmoothProgressBar_spb_sections_count = 12;
        public static final int SmoothProgressBar_spb_speed = 13;
        public static final int SmoothProgressBar_spb_stroke_separator_length = 14;
        public static final int SmoothProgressBar_spb_stroke_width = 15;
    }
}
