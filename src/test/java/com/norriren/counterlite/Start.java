/*
 * Starts MainActivity under Robolectric's test runner, prints its title and board names, and
 * writes a PNG of the window. main runs this class's single test through JUnitCore and prints any
 * failure traces. It then exits with the test's outcome as the status.
 */
package com.norriren.counterlite;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine, where Robolectric stands in for the device: it starts
 * MainActivity as the system does, prints what the screen shows and saves a screenshot of the
 * window to target/screenshot.png. Run it with: mvn -B test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // Running through JUnitCore lets RobolectricTestRunner set up the Android environment that
        // the test needs.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric's main thread does not end by itself.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // setup moves the activity through creation to a visible, resumed state. The looper idle
        // runs pending main-thread work so the list and layout are ready before they are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + activity.getTitle());
        ListView boards = activity.itemsFragment.getListView();
        for (int i = 0; i < boards.getCount(); i++) {
            System.out.println("Board: " + boards.getItemAtPosition(i));
        }
        View window = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height would make createBitmap
        // throw.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode gives real pixels when the window draws into the bitmap's canvas.
        window.draw(new Canvas(screenshot));
        // A relative path, so the target directory must exist under the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
