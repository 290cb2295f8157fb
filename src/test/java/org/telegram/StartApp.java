package org.telegram;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.TestApplication;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.LoginActivity;
import org.telegram.ui.ScreenTests;

/**
 * Starts the app under Robolectric. The host's part is TestApplication's: the server stand-in runs
 * with stubs/server-settings.json and the CatNet server list names it before ApplicationLoader
 * starts. Then LaunchActivity runs until the screen settles; prints the fragment stack and the
 * texts on screen, and writes the window to target/startapp.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void run() throws Exception {
        System.out.println("Server stand-in on 127.0.0.1:" + TestApplication.server.getPort());
        LaunchActivity activity = ScreenTests.launch(false);
        System.out.println("Fragment stack at start: " + stack(activity));
        ScreenTests.settle(LoginActivity.class);
        System.out.println("Fragment stack once settled: " + stack(activity));
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        ScreenTests.texts(decor, texts);
        System.out.println("Texts on screen:");
        for (String text : texts) {
            System.out.println("  " + text);
        }

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/startapp.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ") written to " + png.getPath());
    }

    private static String stack(LaunchActivity activity) {
        StringBuilder stack = new StringBuilder();
        for (BaseFragment fragment : activity.getFragmentsStack()) {
            stack.append(stack.length() > 0 ? " > " : "").append(fragment.getClass().getSimpleName());
        }
        return stack.toString();
    }
}
