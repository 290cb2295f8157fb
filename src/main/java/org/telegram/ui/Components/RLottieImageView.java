// Stand-in for the app's animation renderer (no animation engine here): it shows the animation's
// raw resource, a still image, as a placeholder.
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class RLottieImageView extends ImageView {

    public RLottieImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** Shows the raw resource, decoded as an image, at the given size in pixels. */
    public void setAnimation(int rawRes, int w, int h) {
        Bitmap bitmap = BitmapFactory.decodeStream(getResources().openRawResource(rawRes));
        if (bitmap != null) {
            setImageBitmap(Bitmap.createScaledBitmap(bitmap, w, h, true));
        }
    }

    /** A still image has no frames to play. */
    public void playAnimation() {
    }
}
