/*
 * Checks the download's failure path when the server goes away between the update check and the
 * download.
 */
package com.talmevio.dmv;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadNoServerTest {

    @Test
    public void serverGoneBeforeTheDownloadShowsTheErrorAndInstallsNothing() throws Exception {
        // The check runs against the live server so the update dialog appears; stopping the server
        // right after makes the download's connection fail.
        HttpServer server = UpdateServer.start("stubs/server/update.properties");
        MainActivity activity = Launch.start();
        server.stop(0);
        DownloadTest.pressUpdate(activity);
        DownloadTest.assertFailed(activity);
    }
}
