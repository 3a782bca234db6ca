/*
 * Edits, saves, deletes and connects up to three server profiles, one per tab, where the selected
 * tab position is the server number (0, 1 or 2). The presenter reloads a tab's saved values into
 * the inputs on resume, on tab change and after a save or delete. Saves validate the inputs and
 * write them to SettingsStore.prefs under per-server keys. Connect and disconnect go through
 * MainActivity's helper, either messaging an already running service or starting
 * UdpForegroundService. A QR scan fills the inputs from the result intent and then runs the normal
 * save path.
 */
package ru.solnorix.vdv.ui.main.settings.connection;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import kotlin.text.StringsKt;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import app.logger.Logger;
import app.logger.SettingsStore;
import app.audiocall.state.CallState;
import app.audiocall.state.Session;
import app.ui.settings.connection.ConnectionPresenter;

import ru.solnorix.vdv.R;
import ru.solnorix.vdv.udp.UdpForegroundService;
import ru.solnorix.vdv.ui.main.MainActivity;
import util.Validators;

public final class ConnectionFragment extends Fragment implements View.OnClickListener, TabLayout.OnTabSelectedListener {
    /**
     * Log tag used when sending the disconnect message to the service fails.
     */
    public final String logTag = "ConnectionFragment";

    /**
     * Holds the logic that loads a server's saved credentials back into this fragment's inputs; it
     * is called with the server number after every change of tab, save or delete.
     */
    public final ConnectionPresenter presenter;

    public ConnectionFragment() {
        // The presenter gets only a WeakReference to the fragment, so it does not keep the
        // fragment reachable; it is built in the constructor and so exists before any view.
        this.presenter = new ConnectionPresenter(new WeakReference<>(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All five buttons share onClick as their listener, which tells them apart by view id.
        View root = inflater.inflate(R.layout.fragment_connection_settings, container, false);

        ((Button) root.findViewById(R.id.btConnect)).setOnClickListener(this);

        ((Button) root.findViewById(R.id.btDisconnect)).setOnClickListener(this);

        ((Button) root.findViewById(R.id.btSaveCredentials)).setOnClickListener(this);

        ((Button) root.findViewById(R.id.btClearSettings)).setOnClickListener(this);

        ((Button) root.findViewById(R.id.btQrScan)).setOnClickListener(this);

        TabLayout tlServerTabs = root.findViewById(R.id.tabLayoutServers);
        // Register this fragment as tab selection listener only once
        tlServerTabs.addOnTabSelectedListener(this);

        return root;
    }

    /** Reloads the credentials of the currently selected server tab. */
    @Override
    public void onResume() {
        super.onResume();

        // Falls back to server 0 when the view, and so the tab layout, is missing.
        presenter.loadCredentials(getServerTabs() == null ? 0 : getServerTabs().getSelectedTabPosition());
    }

    /**
     * Each show method does nothing once getView() is null, so it can be called after the view is gone.
     */
    public final void showCredentialsSaved() {
        View root = getView();
        if (root == null) {
            return;
        }
        Snackbar.make(root, getString(R.string.onCredentialsSaved), BaseTransientBottomBar.LENGTH_SHORT).show();
    }

    public final void showCredentialsSavingError() {
        View root = getView();
        if (root == null) {
            return;
        }
        Snackbar.make(root, getString(R.string.onCredentialsSavingError), BaseTransientBottomBar.LENGTH_SHORT).show();
    }

    public final void showCredentialsDeleted() {
        View root = getView();
        if (root == null) {
            return;
        }
        Snackbar.make(root, getString(R.string.onCredentialsDeleted), BaseTransientBottomBar.LENGTH_SHORT).show();
    }

    /** Asks the running service to disconnect from the server of the selected tab. */
    public final void disconnect() {
        // The helper's call state decides the path: a message is sent when there is no state at
        // all or the service reports running; only a state that exists and is not running gives
        // the toast.
        CallState callState = ((MainActivity) requireActivity()).helper.callState;
        if ((callState == null) || (callState.running)) {
            try {
                Messenger audioCallService = ((MainActivity) requireActivity()).helper.messenger;
                if (audioCallService != null) {
                    // Message code 3 carries the selected tab position as its object, or null when
                    // the tab layout is gone, unlike the other callers that use 0 in that case.
                    audioCallService.send(Message.obtain(null, 3, getServerTabs() == null ? null : getServerTabs().getSelectedTabPosition()));
                }
            } catch (RemoteException e) {
                Logger logger = Logger.instance;
                logger.log(logTag, "Remote exception: " + e.getMessage() + '\n' + e, Logger.Importance.HIGH, true);
            }
        } else {
            Toast.makeText(getContext(), R.string.serviceIsNotRunningMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each input getter returns null once getView() is null, so every caller checks the result before
     * using it.
     */
    public final EditText getIpInput() {
        View root = getView();
        return root == null ? null : (EditText) root.findViewById(R.id.etIp);    }

    public final EditText getPortInput() {
        View root = getView();
        return root == null ? null : (EditText) root.findViewById(R.id.etPort);
    }

    public final MaskedEditText getLoginInput() {
        View root = getView();
        return root == null ? null : (MaskedEditText) root.findViewById(R.id.etLogin);    }

    public final EditText getPasswordInput() {
        View root = getView();
        return root == null ? null : (EditText) root.findViewById(R.id.etPassword);
    }

    public final EditText getPhoneInput() {
        View root = getView();
        return root == null ? null : (EditText) root.findViewById(R.id.etPhone);
    }

    public final EditText getAliasInput() {
        View root = getView();
        return root == null ? null : (EditText) root.findViewById(R.id.etAlias);
    }

    /**
     * Callers read getSelectedTabPosition from this as the server number, substituting 0 when it
     * returns null.
     */
    public final TabLayout getServerTabs() {
        View root = getView();
        return root == null ? null : (TabLayout) root.findViewById(R.id.tabLayoutServers);
    }

    /** Fills the inputs with the scanned QR code data and saves them. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code that onClick passes when it starts ScanActivity; other results
        // are ignored.
        if (requestCode == 101) {
            // A null result intent is reported as a cancelled scan and nothing is changed.
            if (data == null) {
                View root = getView();
                if (root == null) {
                    return;
                }
                Snackbar.make(root, getString(R.string.scanCanceled), BaseTransientBottomBar.LENGTH_LONG).show();
            } else {
                EditText ipInput = getIpInput();
                if (ipInput != null) {
                    ipInput.setText(data.getStringExtra("IP"));
                }
                EditText portInput = getPortInput();
                if (portInput != null) {
                    portInput.setText(data.getStringExtra("PORT"));
                }
                EditText loginInput = getLoginInput();
                if (loginInput != null) {
                    loginInput.setText(data.getStringExtra("LOGIN"));
                }
                EditText passwordInput = getPasswordInput();
                if (passwordInput != null) {
                    passwordInput.setText(data.getStringExtra("PASSWORD"));
                }
                EditText phoneInput = getPhoneInput();
                if (phoneInput != null) {
                    String phone = data.getStringExtra("PHONE");
                    // Only the phone extra is replaced by an empty string when absent; the other
                    // extras are set as returned.
                    phoneInput.setText(phone == null ? "" : phone);
                }

                // Scanned values go through the same validation and are stored for whichever tab
                // is selected at the time.
                saveCredentials();
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Switching tabs loads that server's stored values into the shared inputs, replacing
        // anything typed but not saved.
        presenter.loadCredentials(tab.getPosition());
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) { }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) { }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while getContext() returns null.
        if (getContext() == null) return;

        // Clicks whose id matches no case fall through the switch with no effect.
        switch (v.getId()) {
            case R.id.btConnect: {
                EditText ipInput = getIpInput();
                // Removes each literal backslash, dot, space sequence, so "10\. 0" becomes "10.0";
                // String.valueOf on a missing input gives the text "null".
                String IP = StringsKt.replace(String.valueOf(ipInput == null ? null : ipInput.getText()), "\\. ", ".", false);
                EditText portInput = getPortInput();
                String port = String.valueOf(portInput == null ? null : portInput.getText());
                MaskedEditText loginInput = getLoginInput();
                // The login is the masked field's raw text; a missing field becomes an empty
                // string when put in the map.
                String login = loginInput == null ? null : loginInput.getRawText();
                EditText passwordInput = getPasswordInput();
                String password = String.valueOf(passwordInput == null ? null : passwordInput.getText());
                EditText phoneInput = getPhoneInput();
                String phone = String.valueOf(phoneInput == null ? null : phoneInput.getText());

                EditText cleanedIpInput = getIpInput();
                if (cleanedIpInput != null) {
                    // Writes the cleaned IP back, so the input shows exactly what is validated and
                    // sent.
                    cleanedIpInput.setText(IP);
                }

                // Keys match the ones connect reads and the extras a scan result uses.
                Map<String, String> credentials = new HashMap<>();
                EditText aliasInput = getAliasInput();
                credentials.put("ALIAS", String.valueOf(aliasInput == null ? null : aliasInput.getText()));
                credentials.put("IP", IP);
                credentials.put("PORT", port);
                credentials.put("LOGIN", login == null ? "" : login);
                credentials.put("PASSWORD", password);
                credentials.put("PHONE", phone);
                // The selected tab position becomes the server number, 0 when the tab layout is
                // missing.
                connect(credentials, getServerTabs() == null ? 0 : getServerTabs().getSelectedTabPosition());
            }
            break;
            case R.id.btDisconnect: {
                disconnect();
            }
            break;
            case R.id.btSaveCredentials: {
                saveCredentials();
            }
            break;
            case R.id.btClearSettings: {
                // Deletes only the selected server's stored record.
                deleteCredentials(getServerTabs() == null ? 0 : getServerTabs().getSelectedTabPosition());
            }
            break;
            case R.id.btQrScan: {
                Context context = requireContext();
                Intent intent = new Intent(context, ScanActivity.class);
                // The result arrives in onActivityResult under the same request code.
                startActivityForResult(intent, 101);
            }
            break;
        }
    }

    /** Validates the entered credentials, stores them and connects to the server. */
    private void connect(Map<String, String> credentials, int serverNumber) {
        // Checks run in order IP, port, login, password; only the first failing field gets an
        // error mark, then control falls to the saving-error snackbar at the end.
        if (!Validators.isValidIp(credentials.get("IP"))) {
            EditText ipInput = getIpInput();
            if (ipInput != null) {
                ipInput.setError(getString(R.string.etIp_error));
            }
        } else if (!Validators.isValidPort(credentials.get("PORT"))) {
            EditText portInput = getPortInput();
            if (portInput != null) {
                portInput.setError(getString(R.string.etPort_error));
            }
        } else if (!Validators.isValidLogin(credentials.get("LOGIN"))) {
            EditText loginInput = getLoginInput();
            if (loginInput != null) {
                loginInput.setError(getString(R.string.etLogin_error));
            }
        } else if (!Validators.isValidPassword(credentials.get("PASSWORD"))) {
            EditText passwordInput = getPasswordInput();
            if (passwordInput != null) {
                passwordInput.setError(getString(R.string.etPassword_error));
            }
        } else {
            MainActivity activity = (MainActivity) requireActivity();
            CallState callState = activity.helper.callState;
            Bundle bundle = new Bundle();
            bundle.putInt("SERVER_NUMBER", serverNumber);
            bundle.putString("ALIAS", credentials.get("ALIAS"));
            bundle.putString("IP", credentials.get("IP"));
            // The port text is parsed only after the port check has passed; the phone is stored
            // below but never put in this bundle.
            bundle.putInt("PORT", Integer.parseInt(credentials.get("PORT")));
            bundle.putString("LOGIN", credentials.get("LOGIN"));
            bundle.putString("PASSWORD", credentials.get("PASSWORD"));

            // Only servers 0 to 2 are stored, with enabled set to true and auto-connect to false,
            // before the connection is attempted.
            if (serverNumber == 0 || serverNumber == 1 || serverNumber == 2) {
                SettingsStore.ServerCredentials value = new SettingsStore.ServerCredentials(true, false,
                        credentials.get("PHONE"), credentials.get("ALIAS"), credentials.get("IP"),
                        Integer.parseInt(credentials.get("PORT")), credentials.get("LOGIN"),
                        credentials.get("PASSWORD"));
                storeServerCredentials(serverNumber, value);
                showCredentialsSaved();
            }

            try {
                // A running service receives the bundle as message code 2; otherwise the service
                // is started as a foreground service with only the server number as an extra.
                if (callState != null && callState.running) {
                    // The service is already running: hand the connection data over to it
                    Messenger audioCallService = activity.helper.messenger;
                    if (audioCallService != null) {
                        audioCallService.send(Message.obtain(null, 2, bundle));
                    }
                } else {
                    Context context = requireContext();
                    Context serviceContext = requireContext();
                    ContextCompat.startForegroundService(context,
                            new Intent(serviceContext, UdpForegroundService.class).putExtra("SERVER_NUMBER", serverNumber));
                }
            } catch (RemoteException e) {
                Logger logger = Logger.instance;
                logger.log("ConnectionPresenter", "Remote exception: " + e.getMessage() + '\n' + e, Logger.Importance.HIGH, true);
            }
            // Returning here skips the saving-error snackbar that every validation failure
            // reaches.
            return;
        }
        showCredentialsSavingError();
    }

    /** Clears the stored credentials of the given server. */
    private void deleteCredentials(int serverNumber) {
        // Positions outside 0 to 2 only show a delete error snackbar and change nothing.
        if (serverNumber != 0 && serverNumber != 1 && serverNumber != 2) {
            View root = getView();
            if (root == null) {
                return;
            }
            Snackbar.make(root, getString(R.string.onCredentialsDeleteError), BaseTransientBottomBar.LENGTH_SHORT).show();
            return;
        }
        // An empty, disabled record with port 0 overwrites all eight stored values of this server.
        storeServerCredentials(serverNumber, new SettingsStore.ServerCredentials(false, false, "", "", "", 0, "", ""));
        showCredentialsDeleted();
        // Reloading puts the now empty values back into the inputs.
        presenter.loadCredentials(serverNumber);
    }

    /** Writes the credentials of the first, second or third server to the settings. */
    private static void storeServerCredentials(int serverNumber, SettingsStore.ServerCredentials value) {
        // Positions outside 0 to 2 are ignored silently, as is a missing preferences object below.
        if (serverNumber != 0 && serverNumber != 1 && serverNumber != 2) {
            return;
        }
        SharedPreferences preferences = SettingsStore.prefs;
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        // Server 0 uses the bare keys, servers 1 and 2 add the suffixes "2" and "3"; so server 1's
        // IP is stored under "IP2".
        if (serverNumber == 0) {
            editor.putBoolean("ENABLED", value.enabled);
            editor.putBoolean("AUTOCONNECT", value.autoConnect);
            editor.putString("PHONE", value.phone);
            editor.putString("ALIAS", value.alias);
            editor.putString("IP", value.ip);
            editor.putInt("PORT", value.port);
            editor.putString("LOGIN", value.login);
            editor.putString("PASSWORD", value.password);
        } else if (serverNumber == 1) {
            editor.putBoolean("ENABLED2", value.enabled);
            editor.putBoolean("AUTOCONNECT2", value.autoConnect);
            editor.putString("PHONE2", value.phone);
            editor.putString("ALIAS2", value.alias);
            editor.putString("IP2", value.ip);
            editor.putInt("PORT2", value.port);
            editor.putString("LOGIN2", value.login);
            editor.putString("PASSWORD2", value.password);
        } else {
            editor.putBoolean("ENABLED3", value.enabled);
            editor.putBoolean("AUTOCONNECT3", value.autoConnect);
            editor.putString("PHONE3", value.phone);
            editor.putString("ALIAS3", value.alias);
            editor.putString("IP3", value.ip);
            editor.putInt("PORT3", value.port);
            editor.putString("LOGIN3", value.login);
            editor.putString("PASSWORD3", value.password);
        }
        // apply writes all eight values in one edit, without waiting for the disk write to finish.
        editor.apply();
    }

    /**
     * Reads and cleans the inputs like the connect button, stores them for the selected tab with
     * enabled false, and reloads them; then it disconnects that server if it is connected or
     * connecting. A failed check marks the first bad field and shows the saving-error snackbar
     * instead.
     */
    public final void saveCredentials() {
        EditText aliasInput = getAliasInput();
        String alias = String.valueOf(aliasInput == null ? null : aliasInput.getText());
        // IP clean up
        EditText ipInput = getIpInput();
        String IP = StringsKt.replace(String.valueOf(ipInput == null ? null : ipInput.getText()), "\\. ", ".", false);

        EditText portInput = getPortInput();
        String portRaw = String.valueOf(portInput == null ? null : portInput.getText());
        MaskedEditText loginInput = getLoginInput();
        String login = loginInput == null ? null : loginInput.getRawText();
        EditText passwordInput = getPasswordInput();
        String password = String.valueOf(passwordInput == null ? null : passwordInput.getText());
        EditText phoneInput = getPhoneInput();
        String phone = String.valueOf(phoneInput == null ? null : phoneInput.getText());

        EditText cleanedIpInput = getIpInput();
        if (cleanedIpInput != null) {
            cleanedIpInput.setText(IP);
        }

        // A port that toIntOrNull returns as null is stored as 0, and the port check then runs on the
        // text "0".
        Integer port = StringsKt.toIntOrNull(portRaw);
        // Unlike connect, a save stores the profile as not enabled.
        boolean autoconnect = false;
        boolean isEnabled = false;
        View root = getView();
        if (root != null) {
            // The checkbox is read only when the view is present; otherwise auto-connect stays false.
            CheckBox autoconnectCheckBox = root.findViewById(R.id.cbAutoConnect);
            autoconnect = autoconnectCheckBox != null && autoconnectCheckBox.isChecked();
        }

        // A missing login is stored as an empty string; alias, phone and password keep whatever
        // String.valueOf produced.
        SettingsStore.ServerCredentials credentials = new SettingsStore.ServerCredentials(isEnabled, autoconnect, phone, alias, IP, port == null ? 0 : port, login == null ? "" : login, password);
        // The same selected position picks both the preferences keys and the session checked after
        // storing.
        int serverNumber = getServerTabs() == null ? 0 : getServerTabs().getSelectedTabPosition();

        if (!Validators.isValidIp(credentials.ip)) {
            EditText ipField = getIpInput();
            if (ipField != null) {
                ipField.setError(getString(R.string.etIp_error));
            }
        } else if (!Validators.isValidPort(String.valueOf(credentials.port))) {
            EditText portField = getPortInput();
            if (portField != null) {
                portField.setError(getString(R.string.etPort_error));
            }
        } else if (!Validators.isValidLogin(credentials.login)) {
            EditText loginField = getLoginInput();
            if (loginField != null) {
                loginField.setError(getString(R.string.etLogin_error));
            }
        } else if (!Validators.isValidPassword(credentials.password)) {
            EditText passwordField = getPasswordInput();
            if (passwordField != null) {
                passwordField.setError(getString(R.string.etPassword_error));
            }
        } else {
            // Store, confirm and reload run before the session check, so the inputs already show
            // the new values when the disconnect is requested.
            storeServerCredentials(serverNumber, credentials);
            showCredentialsSaved();
            presenter.loadCredentials(serverNumber);

            // A server that is connected or connecting with the old credentials gets disconnected
            CallState callState = ((MainActivity) requireActivity()).helper.callState;
            if (callState != null) {
                // Sessions are indexed by the same server number as the tabs; a missing state or
                // session skips the disconnect.
                Session session = callState.servers[serverNumber];
                if (session != null) {
                    Session.State state = session.state;
                    if (state == Session.State.CONNECTED || state == Session.State.CONNECTING) {
                        disconnect();
                    }
                }
            }
            return;
        }
        // Reached only when one of the four checks failed and a field already carries its error.
        showCredentialsSavingError();
    }
}
