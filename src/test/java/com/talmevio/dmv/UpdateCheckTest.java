/*
 * Checks what the update check shows for an older app version, for the newest version and with no
 * server running.
 */
package com.talmevio.dmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private HttpServer server;

    /**
     * StartupActivity.umxp is static and can keep a value from an earlier test, so it is reset to
     * make each result come from the test's own check.
     */
    @Before
    public void hideUmxp() {
        StartupActivity.umxp = false;
    }

    /**
     * Every test binds the same port, so its server must be stopped before the next test starts
     * one.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void olderVersionShowsTheUpdateDialogAndTheUmxpImage() throws Exception {
        // The server compares the app's version with 2; a lower one gets the tip and URL, while
        // serving 1 answers with an empty tip and URL but the same umxp.
        server = Launch.serve("2", "dmv-2.apk");
        Launch.start();
        assertEquals("test tip", shadowOf(Launch.showingDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, StartupActivity.umxpimageview.getVisibility());
    }

    @Test
    public void newestVersionShowsNoDialog() throws Exception {
        server = Launch.serve("1", "dmv-1.apk");
        Launch.start();
        assertEquals(View.VISIBLE, StartupActivity.umxpimageview.getVisibility());
        assertNull(Launch.showingDialog());
    }

    @Test
    public void serverDownShowsNoDialogAndTheAppKeepsRunning() {
        // With no server the check fails, so start waits its full 3 s and finds no dialog.
        MainActivity activity = Launch.start();
        assertNull(Launch.showingDialog());
        assertFalse(activity.isFinishing());
    }
}
