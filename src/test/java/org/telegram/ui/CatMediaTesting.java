package org.telegram.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.telegram.ui.ActionBar.BaseFragment;

/** Starts the app logged in and drives its screens with real taps. */
final class CatMediaTesting {

    static LaunchActivity start() throws Exception {
        reloadLibrary();
        return ScreenTests.launch(true);
    }

    /** Drops the library's instance, so the next get() reads its preferences afresh. */
    static void reloadLibrary() throws Exception {
        Field instance = CatMediaLibrary.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void open(BaseFragment fragment) {
        LaunchActivity.instance.presentFragment(fragment, false);
        idle(1000);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static View root() {
        return LaunchActivity.instance.getWindow().getDecorView();
    }

    static TextView find(String text) {
        return ScreenTests.find(root(), text);
    }

    /** The switch, check box or radio button of the row labelled so. */
    static CompoundButton control(String label) {
        ViewGroup row = (ViewGroup) find(label).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof CompoundButton) {
                return (CompoundButton) row.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger down and up on the middle of the view, through the window. */
    static void tap(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        root().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    static void tap(String text) {
        tap(find(text));
    }
}
