/*
 * Shows and edits service settings held both in a ServiceSettings object and in the shared
 * SettingsStore. onStart copies the in-memory values into two number fields and two checkboxes,
 * and from then on each checkbox writes every change straight through to both places. Save checks
 * and parses the fields and stores each value in its own load-modify-save round; sendSaveMessage
 * then notifies the main activity's messenger and shows a snackbar. Defaults writes fixed values
 * to the preferences, reloads and redisplays them, then sends the same message. View lookups go
 * through getters that return null when no view exists.
 */
package ru.solnorix.vdv.ui.main.settings.service;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;

import androidx.fragment.app.Fragment;

import kotlin.text.StringsKt;

import ru.solnorix.vdv.R;
import app.logger.SettingsStore;
import ru.solnorix.vdv.ui.main.MainActivity;

public final class ServiceFragment extends Fragment {
    /**
     * In-memory copy that the fields are filled from; every handler here updates it together with
     * SettingsStore.
     */
    public final ServiceSettings settings;

    public ServiceFragment() {
        // ServiceSettings receives this fragment; onDefaultsClicked later reaches the views
        // through its fragment field.
        this.settings = new ServiceSettings(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_service_settings, container, false);
        ((Button) inflate.findViewById(R.id.btSave)).setOnClickListener(view -> onSaveClicked(this, view));
        ((Button) inflate.findViewById(R.id.btDefaults)).setOnClickListener(view -> onDefaultsClicked(this, view));
        return inflate;
    }

    public static final void onDefaultsClicked(ServiceFragment serviceFragment, View view) {
        ServiceSettings serviceSettings = serviceFragment.settings;
        // If the preferences are not available, nothing is written, but the fields are still
        // refreshed from load() and the message is still sent.
        SharedPreferences prefs = SettingsStore.prefs;
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            // The defaults are a sleep time of 500, the muted player on, no wake-up interval (-1),
            // and pause when muted on.
            edit.putInt("SLEEP_TIME", 500);
            edit.putBoolean("USE_MUTED_PLAYER", true);
            edit.putInt("WAKE_UP_INTERVAL", -1);
            edit.putBoolean("PAUSE_MUTED_PLAYER", true);
            edit.apply();
        }
        ServiceFragment serviceFragment2 = serviceSettings.fragment;
        // The in-memory settings object is read again from the store, so the fields show the defaults.
        serviceSettings.load();
        EditText sleepTimeField = serviceFragment2.getSleepTimeField();
        if (sleepTimeField != null) {
            sleepTimeField.setText(String.valueOf(serviceFragment2.settings.sleepTime));
        }
        EditText wakeUpIntervalField = serviceFragment2.getWakeUpIntervalField();
        if (wakeUpIntervalField != null) {
            wakeUpIntervalField.setText(String.valueOf(serviceFragment2.settings.wakeUpInterval));
        }
        CheckBox useMutedCheckBox = serviceFragment2.getUseMutedCheckBox();
        if (useMutedCheckBox != null) {
            useMutedCheckBox.setChecked(serviceFragment2.settings.useMuted);
        }
        CheckBox pauseMutedCheckBox = serviceFragment2.getPauseMutedCheckBox();
        if (pauseMutedCheckBox != null) {
            pauseMutedCheckBox.setChecked(serviceFragment2.settings.pauseOnMuted);
        }
        // Sends the same message that Save sends and shows the saved snackbar.
        serviceFragment2.sendSaveMessage();
    }

    public static final void onSaveClicked(ServiceFragment serviceFragment, View view) {
        EditText sleepTimeField = serviceFragment.getSleepTimeField();
        // A missing view gives the text "null", which does not parse, so it skips this check.
        Integer enteredSleepTime = StringsKt.toIntOrNull(String.valueOf(sleepTimeField != null ? sleepTimeField.getText() : null));
        // Only values above 2000 are rejected: 2000 is saved, while 2001 shows the field error and
        // returns before anything is stored. Non-numeric and negative entries pass this check.
        if (enteredSleepTime != null && enteredSleepTime > 2000) {
            EditText sleepTimeField2 = serviceFragment.getSleepTimeField();
            if (sleepTimeField2 != null) {
                sleepTimeField2.setError(serviceFragment.getString(R.string.tvSleepTimeError));
                return;
            }
            return;
        }
        ServiceSettings settings = serviceFragment.settings;
        Integer intOrNull = StringsKt.toIntOrNull(String.valueOf(sleepTimeField != null ? sleepTimeField.getText() : null));
        // Non-numeric or blank input falls back to 500, the same value the Defaults button writes.
        int sleepTime = intOrNull != null ? intOrNull.intValue() : 500;
        settings.sleepTime = sleepTime;
        // Each value gets its own load, change and save, so every save starts from the store's
        // current state and keeps the values written before it.
        SettingsStore.Settings storedSleep = SettingsStore.load();
        storedSleep.sleepTime = sleepTime;
        SettingsStore.save(storedSleep);
        EditText wakeUpIntervalField = serviceFragment.getWakeUpIntervalField();
        Integer intOrNull2 = StringsKt.toIntOrNull(String.valueOf(wakeUpIntervalField != null ? wakeUpIntervalField.getText() : null));
        // Blank input gives -1, no interval, as the defaults button writes.
        int wakeUpInterval = intOrNull2 != null ? intOrNull2.intValue() : -1;
        settings.wakeUpInterval = wakeUpInterval;
        SettingsStore.Settings storedWakeUp = SettingsStore.load();
        // The store holds the entered value times 1000, while settings keeps it as typed. For
        // example, 30 becomes 30000, and the fallback -1 becomes -1000. Entries above 2147483
        // overflow int.
        storedWakeUp.wakeUpInterval = wakeUpInterval * 1000;
        SettingsStore.save(storedWakeUp);
        CheckBox useMutedCheckBox = serviceFragment.getUseMutedCheckBox();
        // A missing checkbox stores true, matching the defaults.
        boolean useMuted = useMutedCheckBox != null ? useMutedCheckBox.isChecked() : true;
        settings.useMuted = useMuted;
        SettingsStore.Settings storedUseMuted = SettingsStore.load();
        storedUseMuted.useMutedPlayer = useMuted;
        SettingsStore.save(storedUseMuted);
        CheckBox pauseMutedCheckBox = serviceFragment.getPauseMutedCheckBox();
        boolean pauseOnMuted = pauseMutedCheckBox != null ? pauseMutedCheckBox.isChecked() : true;
        settings.pauseOnMuted = pauseOnMuted;
        SettingsStore.Settings storedPauseMuted = SettingsStore.load();
        storedPauseMuted.pauseMutedPlayer = pauseOnMuted;
        SettingsStore.save(storedPauseMuted);
        // Sent only after all four values are stored.
        serviceFragment.sendSaveMessage();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The fields are filled from the in-memory settings, not read from the store again.
        EditText sleepTimeField = getSleepTimeField();
        if (sleepTimeField != null) {
            sleepTimeField.setText(String.valueOf(this.settings.sleepTime));
        }
        EditText wakeUpIntervalField = getWakeUpIntervalField();
        if (wakeUpIntervalField != null) {
            wakeUpIntervalField.setText(String.valueOf(this.settings.wakeUpInterval));
        }
        CheckBox useMutedCheckBox = getUseMutedCheckBox();
        if (useMutedCheckBox != null) {
            useMutedCheckBox.setChecked(this.settings.useMuted);
        }
        CheckBox pauseMutedCheckBox = getPauseMutedCheckBox();
        if (pauseMutedCheckBox != null) {
            pauseMutedCheckBox.setChecked(this.settings.pauseOnMuted);
        }
        // The listeners are attached after the boxes are filled, so filling a freshly inflated box
        // does not write back to the store.
        CheckBox useMutedCheckBox2 = getUseMutedCheckBox();
        if (useMutedCheckBox2 != null) {
            useMutedCheckBox2.setOnCheckedChangeListener((button, isChecked) -> onUseMutedChanged(this, button, isChecked));
        }

        CheckBox pauseMutedCheckBox2 = getPauseMutedCheckBox();
        if (pauseMutedCheckBox2 != null) {
            pauseMutedCheckBox2.setOnCheckedChangeListener((button, isChecked) -> onPauseMutedChanged(this, button, isChecked));
        }
    }

    /**
     * Checkbox changes are saved at once to memory and to the store, without pressing Save and
     * without the message that sendSaveMessage sends.
     */
    public static final void onPauseMutedChanged(ServiceFragment serviceFragment, CompoundButton compoundButton, boolean isChecked) {
        serviceFragment.settings.pauseOnMuted = isChecked;
        SettingsStore.Settings stored = SettingsStore.load();
        stored.pauseMutedPlayer = isChecked;
        SettingsStore.save(stored);
    }

    public static final void onUseMutedChanged(ServiceFragment serviceFragment, CompoundButton compoundButton, boolean isChecked) {
        serviceFragment.settings.useMuted = isChecked;
        SettingsStore.Settings stored = SettingsStore.load();
        stored.useMutedPlayer = isChecked;
        SettingsStore.save(stored);
    }

    /**
     * Returns null before the view exists or after it is destroyed; every caller here checks for
     * that.
     */
    public final EditText getSleepTimeField() {
        View root = getView();
        return root == null ? null : (EditText) root.findViewById(R.id.etSleepTime);
    }

    public final EditText getWakeUpIntervalField() {
        View root = getView();
        return root == null ? null : (EditText) root.findViewById(R.id.etWakeUpInterval);
    }

    public final CheckBox getUseMutedCheckBox() {
        View root = getView();
        return root == null ? null : (CheckBox) root.findViewById(R.id.cbUseMutedPlayer);
    }

    public final CheckBox getPauseMutedCheckBox() {
        View root = getView();
        return root == null ? null : (CheckBox) root.findViewById(R.id.cbPauseMutedPlayer);
    }

    public final void sendSaveMessage() {
        try {
            // requireActivity throws if the fragment is detached, and the cast fails if the host
            // is not MainActivity; both errors pass through the catch below unchanged.
            MainActivity mainActivity = (MainActivity) requireActivity();
            Messenger messenger = mainActivity.helper.messenger;
            if (messenger != null) {
                // Skipped when the messenger is null; the snackbar still shows.
                messenger.send(Message.obtain(null, 4));
            }
            View root = getView();
            if (root != null) {
                String message = getString(R.string.onCredentialsSaved);
                // -1 is Snackbar.LENGTH_SHORT.
                Snackbar.make(root, message, -1).show();
            }
        } catch (Throwable thrown) {
            // Rethrows whatever was thrown without wrapping it, including the checked
            // RemoteException that Messenger.send declares.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Under erasure the cast to T is unchecked, so the original object is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
