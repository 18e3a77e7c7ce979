/*
 * Holds the helpers the UI tests share to start MainActivity, wait for its asynchronous update
 * check and read the dialog it shows, plus a launch test that prints the outcome.
 */
package com.talmevio.dmv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.UpdateServer;

// The Android launcher's part: starts MainActivity, lets the update check answer, and prints
// what the screen then shows. Run: mvn -q test -Dtest=Launch (start the update server first).
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        start();
        AlertDialog dialog = showingDialog();
        if (dialog == null) {
            System.out.println("No dialog shows: the app's pane is on screen.");
        } else {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        }
    }

    /**
     * setup brings the activity to resumed; the loop then idles the main looper until a dialog
     * shows or 3 s pass, so a test where no dialog comes always waits the full 3 s.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 3000;
        while (showingDialog() == null && System.currentTimeMillis() < end) {
            runLooper();
        }
        return activity;
    }

    /**
     * idle runs everything queued on the main thread; the 20 ms sleep gives background threads
     * time to post their results before the next pass.
     */
    static void runLooper() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the newest alert dialog counts, and only while it is showing, so an earlier dialog that
     * was dismissed reads as none.
     */
    static AlertDialog showingDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    // the stand-in update server on a data file of the test's
    static HttpServer serve(String version, String apk) throws IOException {
        // The apk name is resolved beside this temporary file, so the APK is served only if a file
        // of that name exists in the temp directory; serve("2", "missing.apk") thus yields a 404
        // for the APK.
        File data = File.createTempFile("update", ".properties");
        data.deleteOnExit();
        Files.write(data.toPath(), ("version=" + version + "\ntip=test tip\numxp=1\napk=" + apk + "\n")
                .getBytes(StandardCharsets.UTF_8));
        return UpdateServer.start(data.getPath());
    }
}
