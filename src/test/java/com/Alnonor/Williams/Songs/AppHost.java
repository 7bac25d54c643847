/*
 * Runs the Launch test through JUnit from a plain main method, so the app can be started under
 * Robolectric outside a test task. The test launches the screen through Host and prints the action
 * bar title, the texts of each laid-out track row, the track title and both time fields. It then
 * draws the window's decor view into a bitmap, saves it as a PNG and closes the host.
 */
package com.Alnonor.Williams.Songs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import android.support.v7.widget.RecyclerView;

/**
 * Starts the app on the Robolectric host the way the launcher does, prints what the screen shows
 * and writes a screenshot to target/Audio519005.png. Run it with the README's start command.
 */
public class AppHost {
    public static void main(String[] args) {
        // runClasses reports only through the returned Result, so each failure's stack trace is
        // printed here.
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status is 0 only when the test passed, so a calling script can tell that the
        // launch failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, so the saved screenshot shows the
     * screen and not an empty bitmap.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Host host = new Host();
            Audio519005 screen = host.launch().get();
            System.out.println("Action bar: " + screen.getActionBar().getTitle());
            RecyclerView rows = screen.findViewById(R.id.recycler);
            // Only rows the RecyclerView has laid out are its children, so rows outside the
            // visible area are not printed.
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("Track " + (i + 1) + ": " + texts(rows.getChildAt(i)));
            }
            System.out.println("Title: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
            System.out.println("Time: " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                    + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
            View root = screen.getWindow().getDecorView();
            // Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects a zero width
            // or height, which a decor view that was never laid out reports.
            Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File file = new File("target/Audio519005.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
            host.close();
        }

        /**
         * Flattens a view into its texts: a TextView gives its own text, a ViewGroup gives the
         * non-empty texts of its descendants in child order joined by " - ", and any other view
         * gives "". For example, a row holding TextViews "T0" and "3:00" gives "T0 - 3:00".
         */
        private static String texts(View view) {
            if (view instanceof TextView) {
                return ((TextView) view).getText().toString();
            }
            StringBuilder text = new StringBuilder();
            if (view instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    String child = texts(group.getChildAt(i));
                    if (!child.isEmpty()) {
                        // The separator goes only between parts, so a single text gets none and
                        // empty children add no stray dashes.
                        text.append(text.length() > 0 ? " - " : "").append(child);
                    }
                }
            }
            return text.toString();
        }
    }
}
