package org.telegram.ui;

import static org.telegram.ui.CatMediaTesting.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.Components.RecyclerListView;

/**
 * A run of the media screens in the started app: the cells screen opens the title page of "The
 * Last Ember" (a PNG in target/), then the player on its next episode, first as it is here (the
 * sample hosts never resolve), then with a 48-minute stream standing for the host; what the
 * player saved is printed. Started by name: mvn -q -o test -Dtest=CatMediaExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
public class CatMediaExample {

    @Test
    public void run() throws Exception {
        start();
        open(new CatFrameworkFragment());
        tap("Switch");
        png("target/cat-framework.png");
        RecyclerListView list = list(root());
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(1000);
        tap("Title page");
        tap("Liked");
        png("target/cat-media-detail.png");
        System.out.println("Detail: " + texts(root()));

        tap("Play episode");
        System.out.println("Player, sample host: " + texts(root()));
        LaunchActivity.getSafeLastFragment().finishFragment();

        CatMediaModels.Episode s1e4 = CatMediaModels.title("last-ember").episodes.get(3);
        for (CatMediaModels.Quality quality : s1e4.qualities) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(quality.url), new ShadowMediaPlayer.MediaInfo(48 * 60_000, 0));
        }
        tap("Play episode");
        tap("720p");
        tap("1.25×");
        idle(20 * 60_000);
        LaunchActivity.getSafeLastFragment().finishFragment();
        idle(1000);
        tap("Play episode");
        png("target/cat-media-player.png");
        System.out.println("Player, reopened: " + texts(root()));
        LaunchActivity.getSafeLastFragment().finishFragment();
        System.out.println("CatMediaLibrary: " + ApplicationLoader.applicationContext.getSharedPreferences("cat_media_library", 0).getAll());
    }

    private static RecyclerListView list(View view) {
        if (view instanceof RecyclerListView) {
            return (RecyclerListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        ScreenTests.texts(view, out);
        return out;
    }

    private static void png(String path) throws Exception {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
