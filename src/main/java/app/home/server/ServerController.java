/*
 * Drives the home screen's three server slots (0, 1, 2) and its message list. Each server action
 * loads the slot's ServerCredentials from SettingsStore, writes the slot back to
 * SettingsStore.prefs with only enabled changed, and only then reaches the UI through fragmentRef
 * to find MainActivity and its helper. connectServer validates the credentials first. On failure
 * it unchecks the slot's switch and shows a snackbar instead of saving. On success it sends the
 * settings to the service messenger (what 2) or starts UdpForegroundService. stopServer saves
 * enabled false and sends what 3. Bookmark and delete actions are handed to database jobs launched
 * on DatabaseHolder.SCOPE.
 */
package app.home.server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.LiveData;

import com.google.android.material.snackbar.Snackbar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import java.lang.ref.WeakReference;
import java.util.List;

import app.audiocall.state.CallState;
import app.logger.SettingsStore;
import app.database.helper.tasks.DatabaseHolder;
import app.database.helper.tasks.DeleteMessageJob;
import app.database.helper.tasks.Message2;
import app.database.helper.tasks.SetBookmarkedJob;

import ru.solnorix.vdv.R;
import ru.solnorix.vdv.helper.database.Database;
import ru.solnorix.vdv.udp.UdpForegroundService;
import ru.solnorix.vdv.ui.main.MainActivity;
import ru.solnorix.vdv.ui.main.home.HomeFragment;

import util.Validators;

public final class ServerController {
	/**
	 * Held weakly so the controller does not keep the fragment alive; each method that touches the
	 * UI calls get() and skips that work when it returns null.
	 */
	public final WeakReference<HomeFragment> fragmentRef;

	public final LiveData<List<Message2>> messages;

	/**
	 * Throws if DatabaseHolder.sDatabase is not set yet, so create this only after the database
	 * exists. messages is the DAO's live query, fetched once here.
	 */
	public ServerController(final WeakReference<HomeFragment> view)
			throws DatabaseHolder.DatabaseNotInitializedException {

		this.fragmentRef = view;
		final Database database = DatabaseHolder.sDatabase;
		if (database == null) {
			throw new DatabaseHolder.DatabaseNotInitializedException();
		}
		this.messages = database.getMessageDao().getAll();
	}

	/**
	 * True only when server is 0, 1 or 2 and all four fields of that slot pass their validators;
	 * any other slot number gives false. The port is stored as an int and turned into text for
	 * isValidPort, so port 8080 is checked as "8080".
	 */
	public final boolean isConfigComplete(final Context context, final int server) {
		final SettingsStore.ServerCredentials scrd;
		switch (server) {
			case 0:
				scrd = SettingsStore.loadPrimaryServerCredentials();
				break;
			case 1:
				scrd = SettingsStore.loadSecondaryServerCredentials();
				break;
			case 2:
				scrd = SettingsStore.loadTertiaryServerCredentials();
				break;
			default:
				return false;
		}

		// ip, port, login and password checks
		return Validators.isValidIp(scrd.ip) &&
					   Validators.isValidPort(String.valueOf(scrd.port)) &&
					   Validators.isValidLogin(scrd.login) &&
					   Validators.isValidPassword(scrd.password);
	}

	/**
	 * Validates slot server, saves it as enabled, then connects it through the service. The order
	 * matters: preferences are written before the activity lookup, so the enabled flag is saved
	 * even when no MainActivity is reachable and nothing is sent or started. A slot number outside
	 * 0..2 returns at once with no effect.
	 */
	public final void connectServer(final Context context, final int server) {
		final SettingsStore.ServerCredentials scrd;
		switch (server) {
			case 0:
				scrd = SettingsStore.loadPrimaryServerCredentials();
				break;
			case 1:
				scrd = SettingsStore.loadSecondaryServerCredentials();
				break;
			case 2:
				scrd = SettingsStore.loadTertiaryServerCredentials();
				break;
			default:
				return;
		}

		// Same four checks as isConfigComplete. Any failure ends the call here, so invalid
		// credentials are never saved as enabled or passed to the service.
		if (!Validators.isValidIp(scrd.ip) ||
				!Validators.isValidPort(String.valueOf(scrd.port)) ||
				!Validators.isValidLogin(scrd.login) ||
				!Validators.isValidPassword(scrd.password)) {

			// Feedback needs the fragment; if it has already been collected, the failure is
			// silent.
			final HomeFragment homeFragment = this.fragmentRef.get();

			if (homeFragment != null) {
				final View view = homeFragment.getView();

				// Unchecks the switch of the failing slot so it no longer shows as on. The
				// snackbar needs the fragment's root view, which is null before onCreateView or
				// after the view is destroyed; duration 0 is Snackbar.LENGTH_LONG.
				switch(server) {
					case 0:
						final SwitchCompat s1 = homeFragment.getServer1Switch();
						if (s1 != null) {
							s1.setChecked(false);
						}
						if (view != null) {
							Snackbar.make(view, R.string.invalid_credentials, 0).show();
						}
						break;
					case 1:
						final SwitchCompat s2 = homeFragment.getServer2Switch();
						if (s2 != null) {
							s2.setChecked(false);
						}
						if (view != null) {
							Snackbar.make(view, R.string.invalid_credentials, 0).show();
						}
						break;
					case 2:
						final SwitchCompat s3 = homeFragment.getServer3Switch();
						if (s3 != null) {
							s3.setChecked(false);
						}
						if (view != null) {
							Snackbar.make(view, R.string.invalid_credentials, 0).show();
						}
						break;
				}
			}

			return;
		}

		// Only enabled changes. Every other field is written back as loaded, so the whole slot is
		// saved together. Slot 0 uses bare keys, and slots 1 and 2 add the suffix 2 or 3, the same
		// scheme stopServer uses. Nothing is saved while SettingsStore.prefs is null.
		scrd.enabled = true;
		switch(server) {
			case 0: {
				final SharedPreferences preferences = SettingsStore.prefs;
				if (preferences != null) {
					final SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("ENABLED", scrd.enabled);
					editor.putBoolean("AUTOCONNECT", scrd.autoConnect);
					editor.putString("PHONE", scrd.phone);
					editor.putString("ALIAS", scrd.alias);
					editor.putString("IP", scrd.ip);
					editor.putInt("PORT", scrd.port);
					editor.putString("LOGIN", scrd.login);
					editor.putString("PASSWORD", scrd.password);
					// apply() updates the in-memory preferences at once and writes to disk in the
					// background, so later reads of SettingsStore.prefs see the new values
					// immediately.
					editor.apply();
				}
				break;
			}
			case 1: {
				final SharedPreferences preferences = SettingsStore.prefs;
				if (preferences != null) {
					final SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("ENABLED2", scrd.enabled);
					editor.putBoolean("AUTOCONNECT2", scrd.autoConnect);
					editor.putString("PHONE2", scrd.phone);
					editor.putString("ALIAS2", scrd.alias);
					editor.putString("IP2", scrd.ip);
					editor.putInt("PORT2", scrd.port);
					editor.putString("LOGIN2", scrd.login);
					editor.putString("PASSWORD2", scrd.password);
					editor.apply();
				}
				break;
			}
			case 2: {
				final SharedPreferences preferences = SettingsStore.prefs;
				if (preferences != null) {
					final SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("ENABLED3", scrd.enabled);
					editor.putBoolean("AUTOCONNECT3", scrd.autoConnect);
					editor.putString("PHONE3", scrd.phone);
					editor.putString("ALIAS3", scrd.alias);
					editor.putString("IP3", scrd.ip);
					editor.putInt("PORT3", scrd.port);
					editor.putString("LOGIN3", scrd.login);
					editor.putString("PASSWORD3", scrd.password);
					editor.apply();
				}
				break;
			}
		}

		// Connection settings for the messenger path; autoConnect and phone are not included, and
		// the intent path below does not use this bundle.
		final Bundle bundle = new Bundle();
		bundle.putInt("SERVER_NUMBER", server);
		bundle.putString("ALIAS", scrd.alias);
		bundle.putString("IP", scrd.ip);
		bundle.putInt("PORT", scrd.port);
		bundle.putString("LOGIN", scrd.login);
		bundle.putString("PASSWORD", scrd.password);

		// MainActivity is reached through the fragment; a null fragment or a host of another type
		// ends the call here, after the preferences were already saved.
		MainActivity activity = null;

		final HomeFragment fragment = this.fragmentRef.get();
		if (fragment != null) {
			final FragmentActivity tempActivity = fragment.getActivity();
			if (tempActivity instanceof MainActivity) {
				activity = (MainActivity) tempActivity;
			}
		}

		if (activity == null) {
			return;
		}

		final CallState state = activity.helper.callState;

		// Service already running (or state unknown): pass the settings over the messenger
		if (state == null || state.running) {
			// With no messenger, nothing is sent and the service is not started either; the method
			// just returns.
			Messenger m = activity.helper.messenger;
			if (m != null) {
				// Message.obtain(handler, what, obj) stores the Bundle in obj, not in the
				// message's data Bundle, so the receiver must read msg.obj. The handler is null
				// because Messenger.send delivers to the Messenger's own target.
				final Message msg = Message.obtain(null, 2, bundle);
				try {
					m.send(msg);
				} catch (RemoteException e) {
					// sneakyThrow never returns; the throw in front of its call tells the compiler
					// this path ends, and the RemoteException reaches the caller unchecked.
					throw sneakyThrow(e);
				}
			}
			return;
		}

		// Only the slot number travels in the intent. On API 26 and later
		// ContextCompat.startForegroundService calls Context.startForegroundService, and the
		// started service must then call startForeground within the system's time limit.
		final Intent intent = new Intent(context, UdpForegroundService.class).putExtra("SERVER_NUMBER", server);
		ContextCompat.startForegroundService(context, intent);
	}

	/**
	 * Disables slot server in preferences, then tells the service to stop with what 3 if a
	 * messenger is reachable. No credential validation is done, and slot numbers outside 0..2
	 * return without effect. As in connectServer, preferences are saved before the UI lookup, so
	 * the slot stays disabled even when no message can be sent.
	 */
	public final void stopServer(final int server) {
		final SettingsStore.ServerCredentials scrd;
		switch (server) {
			case 0:
				scrd = SettingsStore.loadPrimaryServerCredentials();
				break;
			case 1:
				scrd = SettingsStore.loadSecondaryServerCredentials();
				break;
			case 2:
				scrd = SettingsStore.loadTertiaryServerCredentials();
				break;
			default:
				return;
		}

		// Only enabled differs from the loaded slot; the other seven fields are written back
		// unchanged under the same keys connectServer uses.
		scrd.enabled = false;
		switch(server) {
			case 0: {
				final SharedPreferences preferences = SettingsStore.prefs;
				if (preferences != null) {
					final SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("ENABLED", scrd.enabled);
					editor.putBoolean("AUTOCONNECT", scrd.autoConnect);
					editor.putString("PHONE", scrd.phone);
					editor.putString("ALIAS", scrd.alias);
					editor.putString("IP", scrd.ip);
					editor.putInt("PORT", scrd.port);
					editor.putString("LOGIN", scrd.login);
					editor.putString("PASSWORD", scrd.password);
					editor.apply();
				}
				break;
			}
			case 1: {
				final SharedPreferences preferences = SettingsStore.prefs;
				if (preferences != null) {
					final SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("ENABLED2", scrd.enabled);
					editor.putBoolean("AUTOCONNECT2", scrd.autoConnect);
					editor.putString("PHONE2", scrd.phone);
					editor.putString("ALIAS2", scrd.alias);
					editor.putString("IP2", scrd.ip);
					editor.putInt("PORT2", scrd.port);
					editor.putString("LOGIN2", scrd.login);
					editor.putString("PASSWORD2", scrd.password);
					editor.apply();
				}
				break;
			}
			case 2: {
				final SharedPreferences preferences = SettingsStore.prefs;
				if (preferences != null) {
					final SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("ENABLED3", scrd.enabled);
					editor.putBoolean("AUTOCONNECT3", scrd.autoConnect);
					editor.putString("PHONE3", scrd.phone);
					editor.putString("ALIAS3", scrd.alias);
					editor.putString("IP3", scrd.ip);
					editor.putInt("PORT3", scrd.port);
					editor.putString("LOGIN3", scrd.login);
					editor.putString("PASSWORD3", scrd.password);
					editor.apply();
				}
				break;
			}
		}

		MainActivity activity = null;

		final HomeFragment fragment = this.fragmentRef.get();
		if (fragment != null) {
			final FragmentActivity tempActivity = fragment.getActivity();
			if (tempActivity instanceof MainActivity) {
				activity = (MainActivity) tempActivity;
			}
		}

		final Messenger m;
		// A null helper is treated the same as a missing messenger.
		if (activity == null || activity.helper == null) {
			m = null;
		} else {
			m = activity.helper.messenger;
		}

		if (m == null) {
			return;
		}
		final Bundle bundle = new Bundle();
		bundle.putInt("SERVER_NUMBER", server);

		// The slot number is boxed to an Integer and carried as msg.obj with what 3.
		final Message msg = Message.obtain(null, 3, server);
		try {
			m.send(msg);
		} catch (RemoteException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Returns at once. CoroutineStart.DEFAULT schedules the block on the scope's dispatcher right
	 * away, and the lambda is the suspend body: it receives the coroutine scope and the
	 * continuation that execute needs.
	 */
	public final void onMessageBookmarkChange(final int id, final boolean state) {
		// launch the job on the database scope
		BuildersKt.launch(DatabaseHolder.SCOPE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
				(scope, continuation) -> new SetBookmarkedJob(id, state).execute(continuation));
	}

	/**
	 * id goes unchanged into DeleteMessageJob on DatabaseHolder.SCOPE. No result reaches the
	 * caller.
	 */
	public final void onMessageDelete(final int id) {
		// Same launch shape as onMessageBookmarkChange; EmptyCoroutineContext adds nothing to the
		// scope's own context.
		BuildersKt.launch(DatabaseHolder.SCOPE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
				(scope, continuation) -> new DeleteMessageJob(id).execute(continuation));
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast to the type variable T is erased, so it is not checked at runtime and the
		// original Throwable is thrown as it is. At call sites T is inferred as RuntimeException,
		// which is why callers need no throws clause. It never returns normally.
		throw (T) thrown;
	}
}
