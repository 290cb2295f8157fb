package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/** A title's poster: its top colour fading into its bottom colour, in a rounded rectangle. */
public class CatMediaPoster extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int colorTop;
    private int colorBottom;
    private float cornerRadius = AndroidUtilities.dp(10);

    public CatMediaPoster(Context context) {
        super(context);
    }

    public CatMediaPoster setColors(CatMediaModels.Title title) {
        colorTop = title.colorTop;
        colorBottom = title.colorBottom;
        paint.setShader(null);
        invalidate();
        return this;
    }

    /** The corners' radius in pixels; 0 gives square corners. */
    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        paint.setShader(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (paint.getShader() == null) {
            paint.setShader(new LinearGradient(0, 0, 0, getHeight(), colorTop, colorBottom, Shader.TileMode.CLAMP));
        }
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }
}
