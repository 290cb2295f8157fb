package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;

/** What the list cells share: a white row of fixed height with an optional divider at its bottom. */
abstract class RowCell extends FrameLayout {

    private final int height;
    private boolean divider;

    RowCell(Context context, int heightDp) {
        super(context);
        height = heightDp;
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        setWillNotDraw(false);
    }

    /** The side text starts on. */
    static int start() {
        return LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT;
    }

    static int end() {
        return LocaleController.isRTL ? Gravity.LEFT : Gravity.RIGHT;
    }

    static TextView text(Context context, int sizeDp, int colorKey) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        view.setTextColor(Theme.getColor(colorKey));
        view.setSingleLine(true);
        view.setGravity(start() | Gravity.CENTER_VERTICAL);
        return view;
    }

    void setDivider(boolean value) {
        if (divider != value) {
            divider = value;
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(height) + (divider ? 1 : 0), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (divider) {
            int inset = AndroidUtilities.dp(20);
            canvas.drawLine(LocaleController.isRTL ? 0 : inset, getHeight() - 1, getWidth() - (LocaleController.isRTL ? inset : 0), getHeight() - 1, Theme.dividerPaint);
        }
    }
}
