/*
 * Gesture listener that consumes each single tap-up; other callbacks keep the parent's defaults.
 */
package com.ixrator.funklips;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SingleTapListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

}
