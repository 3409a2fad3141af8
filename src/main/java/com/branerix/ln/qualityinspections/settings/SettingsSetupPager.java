package com.branerix.ln.qualityinspections.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager of the settings setup screen. Swiping is off unless isPagingEnabled is set: each
 * settings row opens this screen on its own page (see SettingsActivity), and the page is changed
 * only in code.
 */
public class SettingsSetupPager extends ViewPager {

    public boolean isPagingEnabled = false;

    public SettingsSetupPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isPagingEnabled && super.onInterceptTouchEvent(event);
    }
}
