/*
 * Launches MainActivity under Robolectric, optionally logs server 1 in first, lets the app run,
 * then dumps the screen as text and as a PNG. The service is built before the activity so that the
 * activity's bind reaches it. When -Dserver is given, MainActivity.setUp must run before
 * SettingsStore.prefs is written, because the activity reads server 1 from there. AppHost.waitFor
 * drives the main looper throughout, and it also delivers any service start intents.
 */
package ru.solnorix.vdv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.audiocall.state.Session;
import app.logger.SettingsStore;
import ru.solnorix.vdv.ui.main.MainActivity;

/**
 * The app's start here (README): MainActivity launched in Robolectric. With -Dserver=HOST:PORT -Dlogin
 * -Dpassword it first stores them as server 1 and then switches server 1 on from Home. It keeps the app running
 * for -Dseconds, then prints what the screen shows and writes target/screen.png. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String server = System.getProperty("server");
        // Created ahead of the activity so that its bindService call connects to this instance.
        AppHost.service();
        if (server != null) {
            // Sets up the stores for this Application, so that SettingsStore.prefs is ready before
            // it is written below.
            MainActivity.setUp(AppHost.app());
            // "HOST:PORT" splits into host and port; a value with no colon makes hostPort[1]
            // throw.
            String[] hostPort = server.split(":");
            SettingsStore.prefs.edit().putString("IP", hostPort[0]).putInt("PORT", Integer.parseInt(hostPort[1]))
                    .putString("LOGIN", System.getProperty("login", "")).putString("PASSWORD", System.getProperty("password", ""))
                    .commit();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the activity's helper holds a call state, meaning it is bound to the
        // service.
        AppHost.waitFor(2000, () -> activity.helper.callState != null);
        if (server != null) {
            SwitchCompat switch1 = activity.findViewById(R.id.switchServer1);
            // performClick toggles the switch, so clicking an already checked switch would turn
            // server 1 off.
            if (!switch1.isChecked()) {
                switch1.performClick();
            }
            boolean connected = AppHost.waitFor(15000, () -> activity.helper.callState != null
                    && activity.helper.callState.servers[0] != null
                    && activity.helper.callState.servers[0].state == Session.State.CONNECTED);
            System.out.println("server 1 " + (connected ? "connected" : "not connected"));
        }
        long seconds = Long.getLong("seconds", 0);
        if (seconds > 0) {
            System.out.println("app running for " + seconds + " s");
        }
        // The condition is never true, so this runs the looper for the whole time: at least 500
        // ms, or seconds × 1000 ms (10 s for -Dseconds=10).
        AppHost.waitFor(Math.max(500, seconds * 1000), () -> false);
        View root = activity.getWindow().getDecorView();
        System.out.println("---- screen ----\n" + AppHost.screenText(root) + "----------------");
        // The bitmap takes the decor view's laid-out size; target must already exist for the write
        // below.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }
}
