package com.quataza.app.fragments;

import android.support.v4.app.Fragment;

/**
 * The Community tab. No drawer row leads to it; CentralActivity.selectDrawerItem(COMMUNITY)
 * creates one each time and swaps it into the content frame. It has no content of its own yet.
 */
public class CommunityFragment extends Fragment {

    public CommunityFragment() {
    }
}
