/*
 * Tests the update check in Settings against a local HTTP server. LocalReleasesPage changes
 * Resources.getString so the update link resolves to that server, and its handler answers with
 * whatever page and status the test has set. The app takes a version from the page and queues its
 * apk with DownloadManager. The tests read the queued requests from ShadowDownloadManager, send
 * ACTION_DOWNLOAD_COMPLETE themselves and check whether an install is started. check() reduces one
 * run to the version downloaded or the title of the dialog shown.
 */
package ru.solnorix.vdv.ui.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.ui.main.MainActivity;

/** The update check reads a releases page served on 127.0.0.1 in place of the one at R.string.updateLink. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsUpdateTest.LocalReleasesPage.class)
public class SettingsUpdateTest {
    private HttpServer server;
    /**
     * Set on the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile int status = 200;
    private volatile String page = "";

    /** R.string.updateLink names the local releases page. */
    @Implements(Resources.class)
    public static class LocalReleasesPage extends ShadowResources {
        /**
         * Static because Robolectric creates the shadow instances itself; setUp fills it before
         * any activity starts.
         */
        static String url;
        @RealObject Resources real;

        @Implementation
        protected String getString(int id) {
            // Other ids go through the reflector's @Direct method to the real implementation, so
            // they resolve as usual without coming back into this shadow.
            return id == R.string.updateLink ? url : reflector(ResourcesReflector.class, real).getString(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            String getString(int id);
        }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // Port 0 lets the system pick a free port, which is read back when the url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/releases/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // For the empty page the length is 0, which makes this server send a chunked response
            // with no data.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        LocalReleasesPage.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/releases/";
        // Robolectric's MimeTypeMap knows no extension until one is added, and the install
        // intent's type is asserted from this mapping.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", "application/vnd.android.package-archive");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void newerReleaseIsDownloadedAndOfferedForInstall() {
        // Expected choice: 2.1.15, the newest with major 2; 2.1.11 is older and 3.0.0 has another
        // major.
        page = releases("2.1.11", "2.1.15", "3.0.0");
        MainActivity activity = SettingsHost.openSettings();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        View overlay = activity.findViewById(R.id.updateLayout);

        // cancel removes the download
        SettingsHost.click(R.id.btUpdate);
        assertTrue(AppHost.waitFor(10000, () -> downloads.getRequestCount() == 1));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        long id = lastId(downloads);
        SettingsHost.click(R.id.btCancel);
        // Cancel must remove the queued request as well as hide the overlay.
        assertEquals(0, downloads.getRequestCount());
        assertEquals(View.GONE, overlay.getVisibility());
        // the download manager tells of the cancelled download: nothing to install
        complete(activity, id);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        SettingsHost.click(R.id.btUpdate);
        assertTrue(AppHost.waitFor(10000, () -> downloads.getRequestCount() == 1));
        AppHost.waitFor(200, () -> false);
        assertEquals(activity.getString(R.string.updateDownloading),
                ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(1, downloads.getRequestCount());
        String url = lastDownload(downloads);
        // The download URL is the page's link path on the release host, not on the local server.
        assertTrue(url, url.startsWith("https://www.github.com/") && url.endsWith("/releases/download/v2.1.15/vdv_2.1.15.apk"));

        // another download's completion is no install
        id = lastId(downloads);
        // id + 1 belongs to no request of this check, so its completion is ignored and the overlay
        // stays.
        complete(activity, id + 1);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // on completion the apk is offered for install, and the receiver is gone
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(activity, id);
        Intent install = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString(), install.getData().toString()
                .matches("content://ru\\.solnorix\\.vdv\\.provider/.*/vdv_2\\.1\\.15\\.apk"));
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(shadowOf(AppHost.app()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());

        // a failed download is no install
        SettingsHost.click(R.id.btUpdate);
        // The completed request stays in the manager, so the new one makes two.
        assertTrue(AppHost.waitFor(10000, () -> downloads.getRequestCount() == 2));
        id = lastId(downloads);
        // A failed download hides the overlay without starting an install.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        complete(activity, id);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertEquals(View.GONE, overlay.getVisibility());
    }

    private static void complete(MainActivity activity, long id) {
        // Sends the broadcast the download manager would send, then pauses so the receiver can
        // run.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppHost.waitFor(200, () -> false);
    }

    @Test
    public void newestOfTheSameMajorIsChosenAndFailuresSaySo() {
        MainActivity activity = SettingsHost.openSettings();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        String noUpdate = activity.getString(R.string.dialog_no_update_title);
        String failed = activity.getString(R.string.dialog_update_failed_title);

        // older, equal and other majors are no update
        assertEquals(noUpdate, check(releases("2.1.11", "2.1.12", "2.0.30", "3.0.0", "1.9.9"), downloads));
        // numbers compare as numbers, the minor before the patch, in any order
        assertEquals("2.1.20", check(releases("2.1.3", "2.1.20", "2.1.9"), downloads));
        // The minor counts before the patch: 2.2.0 beats 2.1.40, and 3.1.0 is skipped for its
        // major.
        assertEquals("2.2.0", check(releases("2.1.13", "2.2.0", "2.1.40", "3.1.0"), downloads));
        // failures
        status = 404;
        assertEquals(failed, check(releases("2.1.15"), downloads));
        server.stop(0);
        assertEquals(failed, check("", downloads));
    }

    /** Runs the update check on this page: the title of the dialog shown, or the version downloaded. */
    private String check(String releasesPage, ShadowDownloadManager downloads) {
        page = releasesPage;
        // The request count before the click tells a new download apart from older ones.
        int requests = downloads.getRequestCount();
        // Clears dialogs of earlier runs so one still recorded is not taken for this run's answer.
        ShadowDialog.reset();
        SettingsHost.click(R.id.btUpdate);
        assertTrue(AppHost.waitFor(10000, () -> downloads.getRequestCount() > requests
                || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())));
        AppHost.waitFor(100, () -> false);
        if (downloads.getRequestCount() > requests) {
            String url = lastDownload(downloads);
            // Cancelling leaves the screen ready for the next check.
            SettingsHost.click(R.id.btCancel);
            // The version is read from the file name: ".../vdv_2.1.20.apk" gives "2.1.20".
            return url.substring(url.lastIndexOf('_') + 1, url.length() - ".apk".length());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        return shadowOf((AlertDialog) dialog).getTitle().toString();
    }

    private static String lastDownload(ShadowDownloadManager downloads) {
        return shadowOf(downloads.getRequest(lastId(downloads))).getUri().toString();
    }

    private static long lastId(ShadowDownloadManager downloads) {
        long last = -1;
        // Scans ids 0 to 99 and keeps the highest one that has a request; gives -1 if none does.
        for (long id = 0; id < 100; id++) {
            if (downloads.getRequest(id) != null) {
                last = id;
            }
        }
        return last;
    }

    /** A releases page like GitHub's: one download link a line. */
    private static String releases(String... versions) {
        // Each version becomes one anchor line; "2.1.15", for example, links to
        // .../download/v2.1.15/vdv_2.1.15.apk.
        StringBuilder sb = new StringBuilder("<html><body>\n");
        for (String version : versions) {
            sb.append("<a href=\"/solnorix/vdv/releases/download/v").append(version).append("/vdv_").append(version)
                    .append(".apk\" rel=\"nofollow\">vdv_").append(version).append(".apk</a>\n");
        }
        return sb.append("</body></html>\n").toString();
    }
}
