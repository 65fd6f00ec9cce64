package com.solrerix.android.core.ui;

import android.os.Bundle;

import com.solrerix.android.core.ContextApplication;

import roboguice.activity.RoboActivity;

/**
 * A RoboGuice activity that tells ContextApplication when it is the one on top.
 */
public class ContextTrackingActivity extends RoboActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ContextApplication.setTopActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContextApplication.setTopActivity(this);
    }

    @Override
    protected void onDestroy() {
        ContextApplication.clearTopActivity(this);
        super.onDestroy();
    }
}
