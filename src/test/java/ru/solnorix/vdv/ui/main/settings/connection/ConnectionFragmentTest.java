/*
 * Robolectric tests of the connection settings screen, where tabs select one of two server slots
 * that SettingsStore keeps as primary and secondary credentials. The first test seeds slot two
 * through the "settings" shared preferences and runs two IntercomStandIn servers. It then follows
 * save with validation, connect, per-server disconnect and clear, and reads each session's state
 * from the service's callStateMachine. The second test drives the QR path: btQrScan starts
 * ScanActivity for a result, frames built by qr are fed to its scanner, and the result handed back
 * fills and saves the primary slot, while a cancelled scan leaves the slot unchanged.
 */
package ru.solnorix.vdv.ui.main.settings.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.audiocall.state.Session;
import app.logger.SettingsStore;
import intercom.IntercomStandIn;
import ru.solnorix.vdv.AppHost;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.udp.UdpForegroundService;
import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.ui.main.settings.SettingsHost;

@RunWith(RobolectricTestRunner.class)
public class ConnectionFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void tabsLoadSaveClearConnectAndDisconnect() throws Exception {
        // Each IntercomStandIn is given port 0 and reports its port through getPort; its login and
        // password match the credentials the test types or seeds for that slot.
        try (IntercomStandIn first = new IntercomStandIn(0, "11111", "one");
             IntercomStandIn second = new IntercomStandIn(0, "22222", "two")) {
            // Keys ending in 2 fill the second tab, as the check after select(screen, 1) shows;
            // commit writes synchronously, so the values are in place before the screen opens.
            AppHost.app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("ALIAS2", "Gate")
                    .putString("IP2", "127.0.0.1").putInt("PORT2", second.getPort()).putString("LOGIN2", "22222")
                    .putString("PASSWORD2", "two").commit();
            MainActivity activity = SettingsHost.openSettings();
            ConnectionFragment screen = (ConnectionFragment) SettingsHost.click(R.id.itemConnection);

            // each tab shows the server stored in its slot
            select(screen, 1);
            // fields joins alias, ip, port and login, so the empty first slot reads as three bars.
            assertEquals("Gate|127.0.0.1|" + second.getPort() + "|22222", fields(screen));
            select(screen, 0);
            assertEquals("|||", fields(screen));

            // save: a bad field shows its error and nothing is stored; then the slot is stored disabled
            screen.getIpInput().setText("127.0.0.300");
            screen.getPortInput().setText(String.valueOf(first.getPort()));
            screen.getLoginInput().setText("11111");
            screen.getPasswordInput().setText("one");
            SettingsHost.click(R.id.btSaveCredentials);
            assertEquals(activity.getString(R.string.etIp_error), String.valueOf(screen.getIpInput().getError()));
            assertEquals("", SettingsStore.loadPrimaryServerCredentials().ip);
            screen.getIpInput().setText("127.0.0.1");
            SettingsHost.click(R.id.btSaveCredentials);
            SettingsStore.ServerCredentials saved = SettingsStore.loadPrimaryServerCredentials();
            // The slot is saved with enabled false; it becomes true after btConnect below.
            assertEquals("127.0.0.1|" + first.getPort() + "|11111|one|false",
                    saved.ip + "|" + saved.port + "|" + saved.login + "|" + saved.password + "|" + saved.enabled);

            // disconnect while the service is not running says so
            SettingsHost.click(R.id.btDisconnect);
            // Disconnect before any connect only shows the serviceIsNotRunningMessage toast.
            assertEquals(activity.getString(R.string.serviceIsNotRunningMessage), ShadowToast.getTextOfLatestToast());

            // connect starts the service for the selected server, which logs in
            SettingsHost.click(R.id.btConnect);
            // state reads the service's session at index 0, which belongs to the first tab; the
            // wait allows up to 10 seconds for the login.
            UdpForegroundService service = AppHost.service();
            assertTrue(AppHost.waitFor(10000, () -> state(service, 0) == Session.State.CONNECTED));
            assertTrue(SettingsStore.loadPrimaryServerCredentials().enabled);

            // the running service gets the second server with [2]
            select(screen, 1);
            SettingsHost.click(R.id.btConnect);
            // The same service instance takes the second server, whose session sits at index 1.
            assertTrue(AppHost.waitFor(10000, () -> state(service, 1) == Session.State.CONNECTED));

            // [3] disconnects the selected server only
            SettingsHost.click(R.id.btDisconnect);
            // Server 1 moves to NOT_ENABLED, while server 0 stays CONNECTED and the state machine
            // keeps running.
            assertTrue(AppHost.waitFor(5000, () -> state(service, 1) == Session.State.NOT_ENABLED));
            assertEquals(Session.State.CONNECTED, state(service, 0));
            assertTrue(service.callStateMachine.running);

            // clear empties the slot and the fields
            SettingsHost.click(R.id.btClearSettings);
            // After clearing, the secondary slot has port 0 and an empty ip, and all four fields
            // are blank.
            assertEquals(0, SettingsStore.loadSecondaryServerCredentials().port);
            assertEquals("", SettingsStore.loadSecondaryServerCredentials().ip);
            assertEquals("|||", fields(screen));
        }
    }

    @Test
    public void scannedCodeFillsAndSavesTheConnection() throws Exception {
        MainActivity activity = SettingsHost.openSettings();
        ConnectionFragment screen = (ConnectionFragment) SettingsHost.click(R.id.itemConnection);
        SettingsHost.click(R.id.btQrScan);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), request.intent.getComponent().getClassName());
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, request.intent).setup().get();

        // the camera permission is asked first; scanning starts once it is granted
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(scan).getLastRequestedPermission().requestedPermissions);
        // Before the permission is granted, decodeFrame returns false even for a complete
        // four-line code.
        assertFalse(scan.getScanner().decodeFrame(qr("127.0.0.1\n5000\n54321\npw")));
        // The permission result is delivered by hand with the same permission that was requested.
        scan.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // a code of two lines cannot be decoded; a tap on the view scans again
        assertTrue(scan.getScanner().decodeFrame(qr("127.0.0.1\n5000")));
        AppHost.waitFor(100, () -> false);
        assertEquals(activity.getString(R.string.failedToDecodeDataError), ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
        // A click on scanView starts scanning again, so the next frame is read.
        scan.scanView.performClick();
        // Five lines carry ip, port, login, password and phone; a valid code finishes the
        // activity.
        assertTrue(scan.getScanner().decodeFrame(qr("127.0.0.1\n5000\n54321\npw\n+79990001122")));
        AppHost.waitFor(100, () -> false);
        assertTrue(scan.isFinishing());

        // the connection screen fills the fields and saves them
        shadowOf(activity).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        AppHost.waitFor(100, () -> false);
        // The alias stays empty because the code carries none.
        assertEquals("|127.0.0.1|5000|54321", fields(screen));
        SettingsStore.ServerCredentials saved = SettingsStore.loadPrimaryServerCredentials();
        assertEquals("127.0.0.1|5000|54321|pw|+79990001122",
                saved.ip + "|" + saved.port + "|" + saved.login + "|" + saved.password + "|" + saved.phone);

        // the back button returns without a code
        SettingsHost.click(R.id.btQrScan);
        request = shadowOf(activity).getNextStartedActivityForResult();
        ScanActivity cancelled = Robolectric.buildActivity(ScanActivity.class, request.intent).setup().get();
        cancelled.findViewById(R.id.btBackToSettings).performClick();
        assertTrue(cancelled.isFinishing());
        // RESULT_CANCELED with no intent makes the screen show scanCanceled, and the login saved
        // by the earlier scan stays 54321.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        AppHost.waitFor(300, () -> false);
        assertTrue(AppHost.screenText(activity.getWindow().getDecorView()).contains(activity.getString(R.string.scanCanceled)));
        assertEquals("54321", SettingsStore.loadPrimaryServerCredentials().login);
    }

    /**
     * Selects a tab, then pauses for 100 ms so the screen can load that slot into the fields.
     */
    private static void select(ConnectionFragment screen, int tab) {
        screen.getServerTabs().getTabAt(tab).select();
        AppHost.waitFor(100, () -> false);
    }

    private static String fields(ConnectionFragment screen) {
        return screen.getAliasInput().getText() + "|" + screen.getIpInput().getText() + "|"
                + screen.getPortInput().getText() + "|" + screen.getLoginInput().getText();
    }

    /**
     * Returns null while no session exists at that index, so the waits above keep polling instead
     * of failing.
     */
    private static Session.State state(UdpForegroundService service, int server) {
        Session session = service.callStateMachine.servers[server];
        return session == null ? null : session.state;
    }

    /** A camera frame showing this text as a QR code. */
    static Bitmap qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int[] pixels = new int[300 * 300];
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                pixels[y * 300 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888);
    }
}
