package org.telegram.ui.Components;

import android.view.animation.Interpolator;

/** Timing along a cubic bezier from (0, 0) to (1, 1) with two control points, as CSS easings give them. */
public class CubicBezierInterpolator implements Interpolator {

    public static final CubicBezierInterpolator EASE_OUT_QUINT = new CubicBezierInterpolator(0.22f, 1f, 0.36f, 1f);

    private final float x1, y1, x2, y2;

    private CubicBezierInterpolator(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public float getInterpolation(float x) {
        if (x <= 0f) {
            return 0f;
        }
        if (x >= 1f) {
            return 1f;
        }
        // The curve's x grows with t (control x values lie in 0..1), so bisection finds the t for x.
        float lo = 0f, hi = 1f, t = x;
        for (int i = 0; i < 24; i++) {
            t = (lo + hi) / 2f;
            if (bezier(t, x1, x2) < x) {
                lo = t;
            } else {
                hi = t;
            }
        }
        return bezier(t, y1, y2);
    }

    private static float bezier(float t, float p1, float p2) {
        float u = 1f - t;
        return 3f * u * u * t * p1 + 3f * u * t * t * p2 + t * t * t;
    }
}
