package ru.solnorix.vdv.ui.main.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import ru.solnorix.vdv.R;
import ru.solnorix.vdv.ui.custom_views.SettingItemView;

/**
 * `DeveloperFragment` represents a fragment for developer settings.
 * It inflates the fragment_developer layout and navigates to developer-related screens
 * (AGC and Service) when specific setting items are clicked.
 */
public final class DeveloperFragment extends Fragment {
    /**
     * The destination is resolved from the fragment's root view, not from the clicked item passed
     * as it.
     */
    public static final void navigateToAgc(View root, View it) {
        Navigation.findNavController(root).navigate(R.id.agc, null, null);
    }

    public static final void navigateToService(View root, View it) {
        Navigation.findNavController(root).navigate(R.id.service, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the caller attaches the returned view. Both items navigate
        // through the root captured here.
        View root = inflater.inflate(R.layout.fragment_developer, container, false);

        ((SettingItemView) root.findViewById(R.id.itemAGC)).setOnClickListener(view -> navigateToAgc(root, view));

        ((SettingItemView) root.findViewById(R.id.itemServiceSettings))
                .setOnClickListener(view -> navigateToService(root, view));

        return root;
    }
}
