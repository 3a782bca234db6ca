package ru.solnorix.vdv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.audiocall.state.Session;
import ru.solnorix.vdv.udp.UdpForegroundService;

/**
 * Test glue standing in for the parts of Android that Robolectric does not run by itself: it binds
 * MainActivity's and AudioCallActivity's bindService calls to one real UdpForegroundService and runs the
 * start intents the app sends to it (BindRecorder is set as a shadow in robolectric.properties).
 */
public final class AppHost {
    public static ServiceController<UdpForegroundService> service;
    private static final List<Intent> binds = new CopyOnWriteArrayList<>();

    private AppHost() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the service once; later bindService calls of the app connect to it. */
    public static UdpForegroundService service() {
        if (service == null || service.get().getApplication() != app()) {
            // Robolectric's MediaPlayer plays only sources it is told of: every ringtone and sound is 1 s long
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            Intent intent = new Intent(app(), UdpForegroundService.class);
            service = Robolectric.buildService(UdpForegroundService.class, intent).create();
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app(), UdpForegroundService.class), service.get().onBind(intent));
        }
        return service.get();
    }

    /** Stores the intercom stand-in on this port as server 1 (login 12345); the caller adds to it and commits. */
    public static SharedPreferences.Editor server1(int port, String password) {
        return app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("IP", "127.0.0.1")
                .putInt("PORT", port).putString("LOGIN", "12345").putString("PASSWORD", password);
    }

    /** Whether the service's server of this index (0 is server 1) is logged in. */
    public static boolean connected(int index) {
        Session session = service().callStateMachine.servers[index];
        return session != null && session.state == Session.State.CONNECTED;
    }

    /**
     * Robolectric gives each test a new Application but keeps the app's statics: let the next entry
     * point set up the stores for this test's Application again.
     */
    public static void reset() throws Exception {
        java.lang.reflect.Field setUp = ru.solnorix.vdv.ui.main.MainActivity.class.getDeclaredField("isSetUp");
        setUp.setAccessible(true);
        setUp.setBoolean(null, false);
        UdpForegroundService.isRunning = false;
        service = null;
    }

    /** Delivers each start intent the app sent to the service, as Android would. */
    public static void deliverStartIntents() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Intent started = intent;
            // Robolectric lists bindService intents too: Android starts no service for those
            if (!binds.removeIf(bound -> bound == started) && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(UdpForegroundService.class.getName())) {
                service();
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** Remembers the app's bindService intents, so that only real starts are delivered. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindRecorder extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            binds.add(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    /** Runs the main looper until the condition holds, for up to the given time. */
    public static boolean waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartIntents();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The texts and switch states shown in a view tree, one line each. */
    public static String screenText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof CompoundButton)) {
            sb.append(((TextView) view).getText());
            if (view instanceof CompoundButton) {
                sb.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
            }
            sb.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
