package ru.solnorix.vdv.ui.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import app.audiocall.state.CallState;
import app.database.helper.tasks.DatabaseHolder;
import app.logger.Logger;
import app.logger.MessageHandler;
import app.logger.SettingsStore;

import ru.solnorix.vdv.R;
import ru.solnorix.vdv.helper.FsHelper;
import ru.solnorix.vdv.udp.UdpForegroundService;
import ru.solnorix.vdv.ui.wizard.WizardActivity;

/**
 * Launcher screen. It sets up the shared stores, applies the stored theme and language, hosts the
 * navigation graph (Home first) with a toolbar menu to every main screen, and stays bound to
 * UdpForegroundService as client 1 while it is in front.
 */
public final class MainActivity extends AppCompatActivity {
    public static final String TAG = "MainActivity";

    private static boolean isSetUp;

    /**
     * Talks to the service for this activity and keeps the last call state it sent.
     */
    public final ServiceHelper helper = new ServiceHelper(this);

    /**
     * What every entry point (this activity, the service, the wake-up alarm) needs before anything
     * else: the settings store, the database and the log and records paths. Runs once per process.
     */
    public static synchronized void setUp(Context context) {
        if (isSetUp) {
            return;
        }
        Context app = context.getApplicationContext();
        SettingsStore.prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        DatabaseHolder.init(app);
        FsHelper.logPath = new File(app.getFilesDir(), "log.txt").getPath();
        File records = new File(app.getFilesDir(), "records");
        records.mkdirs();
        FsHelper.recordsDir = records.getPath();
        isSetUp = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setUp(this);
        applyTheme();
        applyLanguage();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Menu item ids are the ids of the graph's destinations. Each screen is reached from Home,
        // which stays at the bottom of the back stack.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main_menu);
        toolbar.setOnMenuItemClickListener(item -> {
            Navigation.findNavController(this, R.id.navHostFragment).navigate(item.getItemId(), null,
                    new NavOptions.Builder().setLaunchSingleTop(true).setPopUpTo(R.id.nav_home, false).build());
            return true;
        });
        // The toolbar names the shown screen by its label in the graph.
        ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.navHostFragment)).getNavController()
                .addOnDestinationChangedListener((controller, destination, arguments) -> toolbar.setTitle(destination.getLabel()));

        // The welcome screen shows once, on the first start.
        if (!SettingsStore.prefs.getBoolean("WIZARD_SHOWN", false)) {
            SettingsStore.prefs.edit().putBoolean("WIZARD_SHOWN", true).apply();
            startActivity(new Intent(this, WizardActivity.class));
        }
    }

    /**
     * THEME: 1 light, 2 dark, 3 grey, 4 darker grey, 255 (default) follows the system night mode.
     */
    private void applyTheme() {
        int theme = SettingsStore.prefs.getInt("THEME", 255);
        int night = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (theme) {
            case 1:
                setTheme(R.style.LightTheme);
                break;
            case 2:
                setTheme(R.style.DarkTheme);
                break;
            case 3:
                setTheme(R.style.GreyTheme);
                break;
            case 4:
                setTheme(R.style.DarkerGreyTheme);
                break;
            case 255:
                setTheme(night == Configuration.UI_MODE_NIGHT_YES ? R.style.DarkTheme
                        : night == Configuration.UI_MODE_NIGHT_NO ? R.style.LightTheme : R.style.GreyTheme);
                break;
        }
    }

    /**
     * LANG ("ru" or "en"), when stored, replaces the device language the way LanguageFragment
     * applies it.
     */
    private void applyLanguage() {
        String lang = SettingsStore.prefs.getString("LANG", null);
        if (lang == null) {
            return;
        }
        Locale.setDefault(new Locale(lang));
        Configuration conf = getResources().getConfiguration();
        conf.setLocale(new Locale(lang));
        getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        helper.bound = bindService(new Intent(this, UdpForegroundService.class), helper, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (helper.bound) {
            // Unregister this activity at the service before unbinding
            if (helper.messenger != null) {
                helper.send(Message.obtain(null, 5));
            }
            unbindService(helper);
            helper.bound = false;
            helper.messenger = null;
        }
    }

    /**
     * Implemented by the home screen, which shows the server states of each state message.
     */
    public interface HomeFragmentListener {
        void onHomeFragmentEvent(CallState state);
    }

    /**
     * Registers at the service as client 1 ([0] with MESSENGER and ACTIVITY_ID) and receives its
     * state messages ([11] on registering, [14] while the service runs) and [5] with the MESSAGE of a
     * refused login. The last state is kept and handed to the shown home screen.
     */
    public static final class ServiceHelper extends MessageHandler implements ServiceConnection {
        public final WeakReference<MainActivity> activityRef;
        public final Messenger replyMessenger = new Messenger(this);
        public Messenger messenger;
        public CallState callState;
        public boolean bound;

        public ServiceHelper(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
            Bundle bundle = new Bundle();
            bundle.putParcelable("MESSENGER", replyMessenger);
            bundle.putInt("ACTIVITY_ID", 1);
            send(Message.obtain(null, 0, bundle));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }

        public void send(Message msg) {
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                Logger.instance.log(TAG, "Remote exception: " + e.getMessage() + '\n' + Log.getStackTraceString(e),
                        Logger.Importance.HIGH, true);
            }
        }

        @Override
        public void onMessageReceived(Message msg) {
            MainActivity activity = activityRef.get();
            if (msg.what == 5 && activity != null) {
                // a server refused the login: say so, and show Home the state without it
                Toast.makeText(activity, ((Bundle) msg.obj).getString("MESSAGE"), Toast.LENGTH_LONG).show();
                if (callState != null && !callState.running) {
                    // no server was left: the service's loop ended and cleared its servers
                    for (int id : new int[] {R.id.switchServer1, R.id.switchServer2, R.id.switchServer3}) {
                        CompoundButton button = activity.findViewById(id);
                        if (button != null) {
                            button.setChecked(false);
                        }
                    }
                }
            } else if (msg.what == 11 || msg.what == 14) {
                callState = (CallState) msg.obj;
            } else {
                return;
            }
            Fragment host = activity == null ? null
                    : activity.getSupportFragmentManager().findFragmentById(R.id.navHostFragment);
            if (host == null || callState == null) {
                return;
            }
            for (Fragment fragment : host.getChildFragmentManager().getFragments()) {
                if (fragment instanceof HomeFragmentListener) {
                    ((HomeFragmentListener) fragment).onHomeFragmentEvent(callState);
                }
            }
        }
    }
}
