package org.telegram.ui.Components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/** Fades in the rows a list shows, one after another, optionally sliding them up as well. */
public class RecyclerItemsEnterAnimator {

    private final RecyclerListView listView;
    private final boolean slide;

    public RecyclerItemsEnterAnimator(RecyclerListView listView, boolean slide) {
        this.listView = listView;
        this.slide = slide;
    }

    /** Animates the visible rows from the adapter position given on. */
    public void showItemsAnimated(int from) {
        int order = 0;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (listView.getChildAdapterPosition(child) < from) {
                continue;
            }
            child.setAlpha(0f);
            child.setTranslationY(slide ? AndroidUtilities.dp(24) : 0);
            child.animate().alpha(1f).translationY(0).setStartDelay(order++ * 30L).setDuration(220)
                    .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // A cancelled row must not stay see-through.
                            child.setAlpha(1f);
                            child.setTranslationY(0);
                        }
                    }).start();
        }
    }
}
