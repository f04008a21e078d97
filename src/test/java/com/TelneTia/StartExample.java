/*
 * Starts the app through AppHost and prints to standard output the action bar title, each visible
 * playlist row's title and description, the now-playing title and the playlist status from
 * readStatus. It then draws the window's decor view into a bitmap of the view's size, which the
 * native graphics mode makes possible, and writes it as a PNG.
 */
package com.TelneTia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a device would and prints what the screen shows; the screen goes to
 * target/start.png. Run alone with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Audio195666 activity = new AppHost().start();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < activity.mRecycler.getChildCount(); i++) {
            View row = activity.mRecycler.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Playlist file: " + Audio195666_PlaylistManager.readStatus(activity));
        View decor = activity.getWindow().getDecorView();
        // The size comes from the layout pass; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream creates no directories, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
