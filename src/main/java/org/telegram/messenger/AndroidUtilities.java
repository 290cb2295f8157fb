/*
 * Static UI helpers: density-based pixel sizes, posting work to the main thread, typefaces and
 * turning marked-up text into styled text. The sizes and the Persian face need
 * ApplicationLoader.applicationContext to be set already.
 */
package org.telegram.messenger;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

public class AndroidUtilities {

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static Typeface vazirTypeface;

    /**
     * The result is rounded up, so density 1.5 times 3 gives 4.5, which becomes 5. Zero returns 0
     * without touching the context.
     */
    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        float density = ApplicationLoader.applicationContext.getResources().getDisplayMetrics().density;
        return (int) Math.ceil(density * value);
    }

    public static void runOnUIThread(Runnable runnable) {
        // Always queued on the main looper, even when called from the main thread, so the runnable
        // never runs synchronously.
        uiHandler.post(runnable);
    }

    public static Typeface bold() {
        return Typeface.DEFAULT_BOLD;
    }

    /** The app's Persian text face, shipped in the assets. */
    public static Typeface vazir() {
        // The asset is loaded on the first call and the same object is returned afterwards.
        if (vazirTypeface == null) {
            vazirTypeface = Typeface.createFromAsset(ApplicationLoader.applicationContext.getAssets(), "fonts/vazir.ttf");
        }
        return vazirTypeface;
    }

    /** Reads simple markup: <b>bold</b>, entities such as &amp;lt; and line breaks. */
    public static CharSequence replaceTags(String text) {
        // Raw newlines become <br> because HTML parsing would otherwise collapse them into spaces.
        return Html.fromHtml(text.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY);
    }

    /** The part of the text between a pair of ** becomes a link that runs the action. */
    public static CharSequence replaceSingleTag(String text, Runnable action) {
        int start = text.indexOf("**");
        // Without both an opening and a closing marker the text is returned unchanged. Only the
        // first pair is handled.
        int end = start < 0 ? -1 : text.indexOf("**", start + 2);
        if (end < 0) {
            return text;
        }
        SpannableStringBuilder out = new SpannableStringBuilder(text);
        // The closing marker is removed first so that start still points at the right place. The
        // span then ends at end - 2, since removing the opening marker shifts the text back by
        // two. For "Tap **here** now", start=4 and end=10, giving "Tap here now" with the link on
        // 4..8, which is "here".
        out.replace(end, end + 2, "");
        out.replace(start, start + 2, "");
        out.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                action.run();
            }
        }, start, end - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }
}
