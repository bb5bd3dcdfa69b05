/*
 * Static helpers used across the tests. await polls a condition, and touch builds MotionEvents in
 * view-local coordinates that tap and drag are built on.
 */
package com.brarario.devicesdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BooleanSupplier;

/** Gestures on a view and waiting for work that a worker thread posts to the main looper. */
public final class TestSupport {

    /**
     * Up to 1000 rounds with 20 ms sleeps, about 20 s, before failing; idling before each check
     * runs whatever a worker posted.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        touch(view, MotionEvent.ACTION_UP, 0, 0);
    }

    /**
     * Moves from 0,0 to dx,dy, so a view at 100,100 dragged by 50,30 ends at 150,130 in the tests.
     */
    static void drag(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        touch(view, MotionEvent.ACTION_MOVE, dx, dy);
        touch(view, MotionEvent.ACTION_UP, dx, dy);
    }
}
