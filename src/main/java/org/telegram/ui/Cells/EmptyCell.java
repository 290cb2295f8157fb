package org.telegram.ui.Cells;

import android.content.Context;
import android.view.View;

/** Blank space of the height given, in pixels. */
public class EmptyCell extends View {

    private final int height;

    public EmptyCell(Context context, int height) {
        super(context);
        this.height = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
