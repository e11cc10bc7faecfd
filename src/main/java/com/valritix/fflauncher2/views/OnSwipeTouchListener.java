/*
 * Feeds every touch that onTouch receives into one GestureDetector, whose listener calls the
 * matching hook with the view touched last. onTouch records the view before it hands the event
 * over, because the hooks read the shared view field rather than the event. Subclasses override
 * only the hooks they need.
 */
package com.valritix.fflauncher2.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a view's touches into single, double and long touches and a downward swipe. Each does
 * nothing until a subclass overrides it.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;
    private final GestureDetector detector;
    private View view;

    public OnSwipeTouchListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming ACTION_DOWN keeps the rest of the gesture coming to this listener;
                // returning false would end it at the first event.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onSingleTouch(view);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onDoubleTouch(view);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onLongTouch(view);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 is null when this detector never saw the gesture's down event.
                if (e1 == null) return false;
                float dy = e2.getY() - e1.getY();
                // Needs more than 100 px downward, more vertical than horizontal movement, and a
                // downward speed over 100 px/s. For example, a drag from y 10 to 300 at a fixed x
                // gives dy 290 and dx 0, so it counts if it is fast enough.
                if (dy > SWIPE_DISTANCE && Math.abs(dy) > Math.abs(e2.getX() - e1.getX()) && velocityY > SWIPE_VELOCITY) {
                    onSwipeBottom(view);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        view = v;
        return detector.onTouchEvent(event);
    }

    public void onSingleTouch(View v) {
    }

    public void onDoubleTouch(View v) {
    }

    public void onLongTouch(View v) {
    }

    public void onSwipeBottom(View v) {
    }
}
