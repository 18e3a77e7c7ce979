/*
 * Drives the update dialog through a full download and install, and provides pressUpdate and
 * assertFailed to the other download tests.
 */
package com.talmevio.dmv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Clicks the dialog's positive button (a null pointer if no dialog shows), idles the looper so
     * the click handler starts download_thread, waits up to 20 s for it, then idles again so the
     * toast or install intent it posted gets handled.
     */
    static MainActivity pressUpdate(MainActivity activity) throws InterruptedException {
        Launch.showingDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.runLooper();
        activity.download_thread.join(20000);
        Launch.runLooper();
        return activity;
    }

    /**
     * Failure means the latest toast is the download_error text and no activity at all, install or
     * otherwise, was started.
     */
    static void assertFailed(MainActivity activity) {
        assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void updateButtonDownloadsTheApkAndInstallsIt() throws Exception {
        UpdateServer.start("stubs/server/update.properties");
        MainActivity activity = pressUpdate(Launch.start());
        // The APK must land in the app's files directory and match the served file byte for byte.
        File apk = new File(activity.getFilesDir(), "download/com.talmevio.dmv.apk");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/dmv-2.apk")), Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Only the NEW_TASK bit is compared, so other flags on the intent don't fail the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // a second update in the same process, from a new activity, downloads and installs again
        MainActivity again = pressUpdate(Launch.start());
        assertEquals(Uri.fromFile(apk), shadowOf(again).getNextStartedActivity().getData());
    }
}
