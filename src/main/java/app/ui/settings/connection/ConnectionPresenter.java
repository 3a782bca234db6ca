package app.ui.settings.connection;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.lang.ref.WeakReference;

import app.logger.SettingsStore;
import ru.solnorix.vdv.R;
import ru.solnorix.vdv.ui.main.settings.connection.ConnectionFragment;

/**
 * Presenter of the connection settings screen. It holds the fragment only weakly and fills its
 * inputs with the stored credentials of a server.
 */
public final class ConnectionPresenter {
    public final WeakReference<ConnectionFragment> viewRef;

    public ConnectionPresenter(WeakReference<ConnectionFragment> viewRef) {
        this.viewRef = viewRef;
    }

    /** Shows the stored credentials of server 0, 1 or 2; other numbers and a gone view do nothing. */
    public final void loadCredentials(int serverNumber) {
        ConnectionFragment fragment = viewRef.get();
        if (fragment == null) {
            return;
        }
        SettingsStore.ServerCredentials credentials;
        switch (serverNumber) {
            case 0:
                credentials = SettingsStore.loadPrimaryServerCredentials();
                break;
            case 1:
                credentials = SettingsStore.loadSecondaryServerCredentials();
                break;
            case 2:
                credentials = SettingsStore.loadTertiaryServerCredentials();
                break;
            default:
                return;
        }
        EditText aliasInput = fragment.getAliasInput();
        if (aliasInput != null) {
            aliasInput.setText(credentials.alias);
        }
        EditText ipInput = fragment.getIpInput();
        if (ipInput != null) {
            ipInput.setText(credentials.ip);
        }
        EditText portInput = fragment.getPortInput();
        if (portInput != null) {
            // Port 0 is a cleared record and is shown as an empty field.
            portInput.setText(credentials.port == 0 ? "" : String.valueOf(credentials.port));
        }
        EditText loginInput = fragment.getLoginInput();
        if (loginInput != null) {
            loginInput.setText(credentials.login);
        }
        EditText passwordInput = fragment.getPasswordInput();
        if (passwordInput != null) {
            passwordInput.setText(credentials.password);
        }
        EditText phoneInput = fragment.getPhoneInput();
        if (phoneInput != null) {
            phoneInput.setText(credentials.phone);
        }
        View root = fragment.getView();
        CheckBox autoconnectCheckBox = root == null ? null : (CheckBox) root.findViewById(R.id.cbAutoConnect);
        if (autoconnectCheckBox != null) {
            autoconnectCheckBox.setChecked(credentials.autoConnect);
        }
    }
}
