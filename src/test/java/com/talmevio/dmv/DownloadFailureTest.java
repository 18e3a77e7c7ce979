/*
 * Checks that an update whose APK can't be fetched shows the download error and starts no install.
 */
package com.talmevio.dmv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadFailureTest {

    @Test
    public void missingApkShowsTheErrorAndInstallsNothing() throws Exception {
        // missing.apk is looked up beside the temporary data file, where no such file exists, so
        // the APK request gets a 404.
        Launch.serve("2", "missing.apk");
        MainActivity activity = DownloadTest.pressUpdate(Launch.start());
        DownloadTest.assertFailed(activity);
    }
}
