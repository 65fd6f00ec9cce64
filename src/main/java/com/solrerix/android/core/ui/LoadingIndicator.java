/*
 * Shows a loading spinner as a child of this layout, chosen when either constructor runs. Devices
 * whose model name starts with "Nexus" get the platform ProgressBar. Every other device gets an
 * ImageView of the loadingicon drawable, which StartRotation animates right away.
 */
package com.solrerix.android.core.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.solrerix.android.core.R;

public class LoadingIndicator extends LinearLayout
{
    public LoadingIndicator(Context context)
    {
        super(context);
        initComponent();
    }

    public LoadingIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initComponent();
    }

    void initComponent()
    {
        // The null check keeps startsWith from throwing when the model string is absent.
        if (Build.MODEL != null && Build.MODEL.startsWith("Nexus"))
        {
            View spinner = new ProgressBar(getContext());
            this.addView(spinner);
        }
        else
        {
            View spinner = new ImageView(getContext());
            ((ImageView) spinner).setImageResource(R.drawable.loadingicon);
            this.addView(spinner);
            StartRotation(spinner);
        }
    }

    /**
     * Starts the loading icon rotating.
     */
    public void StartRotation(View viewToRotate)
    {
        // Loads the loading animation resource fresh on each call and swaps in an
        // accelerate-decelerate interpolator so the motion eases in and out. Any view can be
        // passed, not just this layout's own child.
        Animation loadAnim = AnimationUtils.loadAnimation(getContext(), R.anim.loading);
        AccelerateDecelerateInterpolator interp = new AccelerateDecelerateInterpolator();
        loadAnim.setInterpolator(interp);
        viewToRotate.startAnimation(loadAnim);
    }
}
