/*
 * Builds the contacts screen by reading three stored server credential sets and filling one
 * pre-laid-out block per server with its alias and phone. A slot is shown only if its credentials
 * pass the IP, port, login and password checks and its phone is not blank. Qualifying slots are
 * first collected as (slot index, alias, phone) triples. The slot index then picks both the
 * default alias string and which layout views to fill. Blocks for slots that do not qualify are
 * left as the layout defines them.
 */
package ru.solnorix.vdv.ui.main.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;
import kotlin.Triple;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

import app.logger.SettingsStore;
import app.ui.main.stub.EmptyViewModel;

import ru.solnorix.vdv.R;

import util.Validators;

/**
 * Объект фрагмента "Контакты"
 */
public final class ContactsFragment extends Fragment {

    /**
     * Lazily created EmptyViewModel held in this fragment's own ViewModelStore; it is set up in
     * the constructor and only forced into existence in onCreateView.
     */
    public final Lazy contactsViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contacts, container, false);

        // Инициализация ViewModel фрагмента
        contactsViewModel.getValue();

        // Entries are added in ascending slot order (0, 1, 2), so the list order matches the
        // server order in the configuration.
        List<Triple<Integer, String, String>> sortedContacts = new ArrayList<>();

        // The loop has no condition of its own; the check at its bottom ends it after i == 2, so
        // exactly three slots are read.
        for (int i = 0; ; i++) {
            SettingsStore.ServerCredentials credentials;
            switch (i) {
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
                    credentials = null;
                    break;
            }

            // All four validators must pass; the short-circuit on null means a slot without stored
            // credentials is never dereferenced, and the port is turned into text because the
            // validator takes a string.
            boolean allow = credentials != null &&
                    Validators.isValidIp(credentials.ip) &&
                    Validators.isValidPort(String.valueOf(credentials.port)) &&
                    Validators.isValidLogin(credentials.login) &&
                    Validators.isValidPassword(credentials.password);
            if (allow) {
                sortedContacts.add(
                        new Triple<>(
                                i,
                                credentials.alias,
                                credentials.phone));
            }

            // For i = 2 the test 3 > 2 is true, so slot 2 is the last one read.
            if(i + 1 > 2) {
                break;
            }
        }

        if (!sortedContacts.isEmpty()) {
            for(Triple<Integer, String, String> it : sortedContacts) {
                // A slot with valid credentials but a blank phone is skipped here, so its block is
                // never filled or made visible.
                if (!StringsKt.isBlank(it.getThird())) {
                    int viewId, aliasId, contactId;

                    String alias;
                    // Example: slot 1 with a blank alias is shown as the R.string.server2 text.
                    if(StringsKt.isBlank(it.getSecond())) {
                        // Дополнительное имя(alias) не задано, задаем стандартным значением,
                        // зависящим от номера сервера в конфигурации
                        switch (it.getFirst()) {
                            case 0:
                                alias = getString(R.string.server1);
                                break;
                            case 1:
                                alias = getString(R.string.server2);
                                break;
                            case 2:
                                alias = getString(R.string.server3);
                                break;
                            default:
                                // Only reachable for an index outside 0..2, which the collection
                                // loop never produces; the whole entry is then skipped.
                                continue;
                        }
                    } else {
                        alias = it.getSecond();
                    }

                    String phone = it.getThird();

                    // Maps the slot index to its alias view, phone view and container, all of
                    // which must exist in fragment_contacts.
                    switch (it.getFirst()) {
                        case 0:
                            aliasId = R.id.tvServerAlias1;
                            contactId = R.id.tvServer1Contacts;
                            viewId = R.id.llServer1;
                            break;
                        case 1:
                            aliasId = R.id.tvServerAlias2;
                            contactId = R.id.tvServer2Contacts;
                            viewId = R.id.llServer2;
                            break;
                        case 2:
                            aliasId = R.id.tvServerAlias3;
                            contactId = R.id.tvServer3Contacts;
                            viewId = R.id.llServer3;
                            break;
                        default:
                            continue;
                    }

                    TextView tvAlias = root.findViewById(aliasId);
                    tvAlias.setText(alias);

                    TextView tvPhone = root.findViewById(contactId);
                    tvPhone.setText(phone);

                    // The container is shown only after both texts are set; slots that never reach
                    // this line keep the visibility from the layout.
                    root.findViewById(viewId).setVisibility(View.VISIBLE);
                }
            }
        }

        return root;
    }

    public ContactsFragment() {
        // Owner producer that returns this fragment, so the view model is stored per fragment
        // rather than per activity.
        Function0<Fragment> function0 = new Function0<Fragment>() {
            @Override
            public Fragment invoke() {
                return ContactsFragment.this;
            }
        };

        // A null factory producer makes the lazy use the fragment's default ViewModel factory.
        contactsViewModel = FragmentViewModelLazyKt.createViewModelLazy(
                this,
                Reflection.getOrCreateKotlinClass(EmptyViewModel.class),
                new Function0<ViewModelStore>() {
                    @Override
                    public ViewModelStore invoke() {
                        return ((ViewModelStoreOwner) function0.invoke()).getViewModelStore();
                    }
                },
                null);
    }
}
