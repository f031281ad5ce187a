/*
 * Shows a full-screen camera screen that hosts a CameraCaptureFragment in the placeholder
 * container. The back button first closes the fragment's tagging view and only then leaves the
 * activity.
 */
package com.quataza.app.activities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.quataza.app.fragments.CameraCaptureFragment;
import com.quataza.app.production.R;

public class CameraActivity extends QuatazaActivity {

    protected static final String TAG = "CameraActivity";

    CameraCaptureFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Hide the title bar and go fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title bar is removed before setContentView, because requestWindowFeature has to run
        // before the content is set.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Set view and fragment
        setContentView(R.layout.activity_camera);

        // A fragment already in the placeholder, for example after the activity is recreated, is
        // reused. Otherwise a new one is added, so only one fragment sits in the container.
        cameraFragment = (CameraCaptureFragment)getSupportFragmentManager().findFragmentById(R.id.placeHolder);
        if (cameraFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.placeHolder, cameraFragment)
                    .commit();
        } else {
            cameraFragment = new CameraCaptureFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.placeHolder, cameraFragment)
                    .commit();
        }


    }


    @Override
    protected void onResume() {
        super.onResume();

        //Put the navigation bar into low-profile mode.
        lowProfileNavBar();
    }

    /**
     * When tagging is showing, back only dismisses it and leaves the activity open.
     */
    @Override
    public void onBackPressed() {
        //Hide the tagging fragment if it is visible
        if(cameraFragment != null && cameraFragment.isTaggingShowing()) {
            cameraFragment.dismissTagFragment();
        } else {
            super.onBackPressed();
        }
    }


}
