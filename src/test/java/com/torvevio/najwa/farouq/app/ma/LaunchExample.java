/*
 * Opens the audio screen through Host.start() and prints a text dump of it to standard output: the
 * toolbar title, each row's visible text, the track title, and whether play and pause are visible.
 * It then renders the whole window into a bitmap and saves it as target/screenshot.png. The only
 * state shared between the steps is the activity returned at the start.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start: Android (here Robolectric) opens Audio225252 as the launcher does, with the host's
 * part done by Host. It prints what the screen shows and writes a screenshot under target/.
 * Run by the README's start command; it is not a test and the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {

    @Test
    public void launch() throws IOException {
        Audio225252 activity = Host.start().get();

        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows the RecyclerView has laid out, not every adapter
        // item, so a long playlist prints just its on-screen rows.
        for (int j = 0; j < list.getChildCount(); ++j) {
            View row = list.getChildAt(j);
            StringBuilder text = new StringBuilder();
            collectText(row, text);
            System.out.println("Row " + j + ":" + text);
        }
        System.out.println("Track title: " + ((TextView)activity.findViewById(R.id.track_title)).getText());
        System.out.println("Play button visible: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE));
        System.out.println("Pause button visible: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE));

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A window that has not been measured
        // would give zero width or height, and createBitmap rejects that.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target", "screenshot.png");
        // Creates target/ first so that FileOutputStream does not fail on a missing folder; the
        // boolean result is ignored because the folder may already exist.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first and appends " [text]" for each visible TextView. This
     * includes Buttons, which extend TextView. A hidden TextView is skipped, but a hidden
     * ViewGroup is still searched. For example, a row holding a title "Bell" and a hidden subtitle
     * yields " [Bell]".
     */
    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(" [").append(((TextView)view).getText()).append(']');
        }
        else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup)view;
            for (int j = 0; j < group.getChildCount(); ++j) {
                collectText(group.getChildAt(j), text);
            }
        }
    }
}
