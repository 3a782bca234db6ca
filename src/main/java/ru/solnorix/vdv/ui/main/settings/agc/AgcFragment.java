/*
 * Shows an audio-processing settings screen and keeps its controls in step with the record that
 * SettingsStore loads and saves. On every start the fragment attaches a listener to each radio
 * button and checkbox and to the two buttons, then fills the controls from the stored record
 * through applySettings. The two mode radio buttons and the four checkboxes each write one field
 * back at once with a load, change and save cycle, while the source radio buttons pass a number to
 * the presenter instead. Save builds a whole new record from every control and text field, and
 * Defaults stores and shows a default-constructed record; both end with the same snackbar.
 */
package ru.solnorix.vdv.ui.main.settings.agc;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.android.material.snackbar.Snackbar;

import androidx.fragment.app.Fragment;

import kotlin.text.StringsKt;

import java.lang.ref.WeakReference;
import java.util.Objects;

import app.logger.SettingsStore;
import app.ui.settings.agc.AgcPresenter;
import ru.solnorix.vdv.R;
import util.SdkLevel;

/**
 * The handlers are static methods that take the fragment as their first argument. The lambdas in
 * onStart pass `this` to them, so each handler works on the fragment whose controls raised the
 * event.
 */
public final class AgcFragment extends Fragment {
    /**
     * Built when the fragment is constructed, so it exists before any view does. Because it holds
     * the fragment only through a WeakReference, the presenter does not keep the fragment
     * reachable. onStart and onDefaultsClicked both reach the fragment again through
     * presenter.viewRef before calling applySettings.
     */
    public final AgcPresenter presenter = new AgcPresenter(new WeakReference<>(this));

    /**
     * Each finder returns null while getView() is null, so every caller checks for null before touching
     * the control.
     */
    public final CheckBox getUseAgcBox() {
        // No control is cached in a field; each call searches the current view tree again, so the
        // getters still find the right control after the view is destroyed and inflated again.
        View view = getView();
        return view == null ? null : (CheckBox) view.findViewById(R.id.cbUseAGC);
    }

    public final CheckBox getUseBuiltInAgcBox() {
        View view = getView();
        return view == null ? null : (CheckBox) view.findViewById(R.id.cbUseBuiltInAGC);
    }

    public final CheckBox getUseBuiltInEchoCancellingBox() {
        View view = getView();
        return view == null ? null : (CheckBox) view.findViewById(R.id.cbUseBuiltInEchoCancelling);
    }

    public final CheckBox getUseBuiltInNoiseCancellingBox() {
        View view = getView();
        return view == null ? null : (CheckBox) view.findViewById(R.id.cbUseBuiltInNoiseCancelling);
    }

    public final RadioButton getUseCamcorderButton() {
        View view = getView();
        return view == null ? null : (RadioButton) view.findViewById(R.id.rbUseCamcoder);
    }

    public final RadioButton getUseDefaultButton() {
        View view = getView();
        return view == null ? null : (RadioButton) view.findViewById(R.id.rbUseDefault);
    }

    public final RadioButton getUseInCallButton() {
        View view = getView();
        return view == null ? null : (RadioButton) view.findViewById(R.id.rbUseInCall);
    }

    public final RadioButton getUseInCommunicationButton() {
        View view = getView();
        return view == null ? null : (RadioButton) view.findViewById(R.id.rbuseInCommunication);
    }

    public final RadioButton getUseMicButton() {
        View view = getView();
        return view == null ? null : (RadioButton) view.findViewById(R.id.rbUseMIC);
    }

    public final RadioButton getUseUnprocessedButton() {
        View view = getView();
        return view == null ? null : (RadioButton) view.findViewById(R.id.rbUseUnprocessed);
    }

    public final RadioButton getUseVoiceCommunicationButton() {
        View view = getView();
        return view == null ? null : (RadioButton) view.findViewById(R.id.rbUseVoiceCommunication);
    }

    public final RadioButton getUseVoicePerformanceButton() {
        View view = getView();
        return view == null ? null : (RadioButton) view.findViewById(R.id.rbUseVoicePerformance);
    }

    public final RadioButton getUseVoiceRecognitionButton() {
        View view = getView();
        return view == null ? null : (RadioButton) view.findViewById(R.id.rbUseVoiceRecognition);
    }

    /**
     * Does nothing when getView() is null. -1 is Snackbar.LENGTH_SHORT.
     */
    public final void showSavedMessage() {
        View view = getView();
        if (view == null) {
            return;
        }
        // The snackbar is anchored on the fragment's root view. onSaveClicked and
        // onDefaultsClicked both show this same message after they store a record.
        Snackbar.make(view, getString(R.string.onCredentialsSaved), -1).show();
    }

    @Override
    public void onStart() {
        // Listeners are attached on every start, not once. setOnCheckedChangeListener and
        // setOnClickListener replace any earlier listener, so starting the fragment several times
        // never stacks duplicate handlers on a control.
        super.onStart();
        RadioButton useInCallButton = getUseInCallButton();
        if (useInCallButton != null) {
            // The two mode buttons write the mode field straight to SettingsStore. The source
            // buttons below go through presenter.setAudioSource instead, so the two groups are
            // saved by different paths.
            useInCallButton.setOnCheckedChangeListener((button, isChecked) -> onInCallChecked(this, button, isChecked));
        }
        RadioButton useInCommunicationButton = getUseInCommunicationButton();
        if (useInCommunicationButton != null) {
            useInCommunicationButton.setOnCheckedChangeListener((button, isChecked) -> onInCommunicationChecked(this, button, isChecked));
        }
        RadioButton useDefaultButton = getUseDefaultButton();
        if (useDefaultButton != null) {
            useDefaultButton.setOnCheckedChangeListener((button, isChecked) -> onDefaultChecked(this, button, isChecked));
        }
        RadioButton useCamcorderButton = getUseCamcorderButton();
        if (useCamcorderButton != null) {
            useCamcorderButton.setOnCheckedChangeListener((button, isChecked) -> onCamcorderChecked(this, button, isChecked));
        }
        // Below API 24 (SdkLevel.isAtLeastN() false), the unprocessed button gets no listener and is
        // set to GONE (8), so it cannot be chosen.
        if (SdkLevel.isAtLeastN()) {
            RadioButton useUnprocessedButton = getUseUnprocessedButton();
            if (useUnprocessedButton != null) {
                useUnprocessedButton.setOnCheckedChangeListener((button, isChecked) -> onUnprocessedChecked(this, button, isChecked));
            }
        } else {
            RadioButton useUnprocessedButton2 = getUseUnprocessedButton();
            if (useUnprocessedButton2 != null) {
                useUnprocessedButton2.setVisibility(8);
            }
        }
        // The same rule applies to the voice-performance button, gated on
        // SdkLevel.isAtLeastQ().
        if (SdkLevel.isAtLeastQ()) {
            RadioButton useVoicePerformanceButton = getUseVoicePerformanceButton();
            if (useVoicePerformanceButton != null) {
                useVoicePerformanceButton.setOnCheckedChangeListener((button, isChecked) -> onVoicePerformanceChecked(this, button, isChecked));
            }
        } else {
            RadioButton useVoicePerformanceButton2 = getUseVoicePerformanceButton();
            if (useVoicePerformanceButton2 != null) {
                useVoicePerformanceButton2.setVisibility(8);
            }
        }
        // Voice recognition, mic and voice communication get their listeners on every SDK level,
        // unlike the unprocessed and voice-performance buttons above.
        RadioButton useVoiceRecognitionButton = getUseVoiceRecognitionButton();
        if (useVoiceRecognitionButton != null) {
            useVoiceRecognitionButton.setOnCheckedChangeListener((button, isChecked) -> onVoiceRecognitionChecked(this, button, isChecked));
        }
        RadioButton useMicButton = getUseMicButton();
        if (useMicButton != null) {
            useMicButton.setOnCheckedChangeListener((button, isChecked) -> onMicChecked(this, button, isChecked));
        }
        RadioButton useVoiceCommunicationButton = getUseVoiceCommunicationButton();
        if (useVoiceCommunicationButton != null) {
            useVoiceCommunicationButton.setOnCheckedChangeListener((button, isChecked) -> onVoiceCommunicationChecked(this, button, isChecked));
        }
        CheckBox useAgcBox = getUseAgcBox();
        if (useAgcBox != null) {
            // Each checkbox handler writes its field on both the checked and the unchecked state,
            // so clearing a box is saved at once as false.
            useAgcBox.setOnCheckedChangeListener((button, isChecked) -> onUseAgcChecked(this, button, isChecked));
        }
        CheckBox useBuiltInAgcBox = getUseBuiltInAgcBox();
        if (useBuiltInAgcBox != null) {
            useBuiltInAgcBox.setOnCheckedChangeListener((button, isChecked) -> onBuiltInAgcChecked(this, button, isChecked));
        }
        CheckBox useBuiltInEchoCancellingBox = getUseBuiltInEchoCancellingBox();
        if (useBuiltInEchoCancellingBox != null) {
            useBuiltInEchoCancellingBox.setOnCheckedChangeListener((button, isChecked) -> onBuiltInEchoCancellingChecked(this, button, isChecked));
        }
        CheckBox useBuiltInNoiseCancellingBox = getUseBuiltInNoiseCancellingBox();
        if (useBuiltInNoiseCancellingBox != null) {
            useBuiltInNoiseCancellingBox.setOnCheckedChangeListener((button, isChecked) -> onBuiltInNoiseCancellingChecked(this, button, isChecked));
        }
        // getView() is read again for each button. If it is null, neither button gets a click handler.
        View view = getView();
        if (view != null) {
            // Save and Defaults are found directly by id because no getters exist for them. A
            // missing button simply gets no handler.
            Button button = (Button) view.findViewById(R.id.btSave);
            if (button != null) {
                button.setOnClickListener(clicked -> onSaveClicked(this, clicked));
            }
        }
        View view2 = getView();
        if (view2 != null) {
            Button button2 = (Button) view2.findViewById(R.id.btDefaults);
            if (button2 != null) {
                button2.setOnClickListener(clicked -> onDefaultsClicked(this, clicked));
            }
        }
        // The stored record is loaded only after every listener is in place. So a control whose
        // state actually changes during applySettings runs its handler. For example, a stored mode
        // of 2 checks the in-call button, and onInCallChecked then saves mode 2 again.
        AgcFragment fragment = presenter.viewRef.get();
        if (fragment != null) {
            // If presenter.viewRef yields null, no settings are applied and the controls keep the
            // values from the layout.
            fragment.applySettings(SettingsStore.loadAgcSettings());
        }
    }

    /**
     * A call with z false returns without writing anything, so only the button that becomes
     * checked changes the stored mode.
     */
    public static final void onInCallChecked(AgcFragment agcFragment, CompoundButton compoundButton, boolean z) {
        if (z) {
            // The record is loaded fresh on each call, so fields saved by other handlers in the
            // meantime are kept and only the mode is replaced.
            SettingsStore.AgcSettings loadAgcSettings = SettingsStore.loadAgcSettings();
            // The value 2 is the same one onSaveClicked writes for this button and applySettings
            // checks to select it again.
            loadAgcSettings.mode = 2;
            SettingsStore.saveAgcSettings(loadAgcSettings);
        }
    }

    public static final void onInCommunicationChecked(AgcFragment agcFragment, CompoundButton compoundButton, boolean z) {
        if (z) {
            SettingsStore.AgcSettings loadAgcSettings = SettingsStore.loadAgcSettings();
            // The value 3 is also what onSaveClicked stores whenever the in-call button is not
            // checked.
            loadAgcSettings.mode = 3;
            SettingsStore.saveAgcSettings(loadAgcSettings);
        }
    }

    /**
     * Unlike the radio handlers, this one does not check z. The new state is copied into the field
     * directly, through the same load, change and save cycle.
     */
    public static final void onBuiltInAgcChecked(AgcFragment agcFragment, CompoundButton compoundButton, boolean z) {
        SettingsStore.AgcSettings loadAgcSettings = SettingsStore.loadAgcSettings();
        loadAgcSettings.useBuiltInAgc = z;
        SettingsStore.saveAgcSettings(loadAgcSettings);
    }

    /**
     * Same cycle as onBuiltInAgcChecked; only the echo-cancelling flag changes.
     */
    public static final void onBuiltInEchoCancellingChecked(AgcFragment agcFragment, CompoundButton compoundButton, boolean z) {
        SettingsStore.AgcSettings loadAgcSettings = SettingsStore.loadAgcSettings();
        loadAgcSettings.useBuiltInEchoCancelling = z;
        SettingsStore.saveAgcSettings(loadAgcSettings);
    }

    /**
     * Same cycle again; only the noise-cancelling flag changes.
     */
    public static final void onBuiltInNoiseCancellingChecked(AgcFragment agcFragment, CompoundButton compoundButton, boolean z) {
        SettingsStore.AgcSettings loadAgcSettings = SettingsStore.loadAgcSettings();
        loadAgcSettings.useBuiltInNoiseCancelling = z;
        SettingsStore.saveAgcSettings(loadAgcSettings);
    }

    /**
     * The box is saved first, then the llAgcSettings block is shown (0) or set GONE (8) to match.
     * If getView() is null, only the save happens.
     */
    public static final void onUseAgcChecked(AgcFragment agcFragment, CompoundButton compoundButton, boolean z) {
        View view;
        LinearLayout linearLayout;
        // The setting is saved before the view is touched, so the change is kept even when the
        // view is already gone and the layout step is skipped.
        SettingsStore.AgcSettings loadAgcSettings = SettingsStore.loadAgcSettings();
        loadAgcSettings.useAgc = z;
        SettingsStore.saveAgcSettings(loadAgcSettings);
        view = agcFragment.getView();
        if (view == null) {
            linearLayout = null;
        } else {
            linearLayout = (LinearLayout) view.findViewById(R.id.llAgcSettings);
        }
        if (linearLayout != null) {
            linearLayout.setVisibility(z ? 0 : 8);
        }
    }

    public static final void onSaveClicked(AgcFragment agcFragment, View clicked) {
        // A boxed true is used so Objects.equals can compare it with a Boolean that may be null. A
        // missing button yields null, the comparison is false, and no unboxing of null can throw.
        Boolean checked = true;
        RadioButton useInCallButton = agcFragment.getUseInCallButton();
        int mode;
        // The mode is 2 only when the in-call button is checked. Every other case gives 3,
        // including the in-communication button being checked, no mode button being checked, or
        // the view being gone.
        if (Objects.equals(checked, useInCallButton == null ? null : Boolean.valueOf(useInCallButton.isChecked()))) {
            mode = 2;
        } else {
            RadioButton useInCommunicationButton = agcFragment.getUseInCommunicationButton();
            Objects.equals(checked, useInCommunicationButton == null ? null : Boolean.valueOf(useInCommunicationButton.isChecked()));
            mode = 3;
        }
        RadioButton useDefaultButton = agcFragment.getUseDefaultButton();
        int source;
        // The source comes from the first checked button, tested in this order: default 0,
        // camcorder 5, unprocessed, voice performance, voice recognition 6, mic 1, and finally 7.
        // Example: with only mic checked, the five earlier tests fail and the mic test gives 1.
        if (Objects.equals(checked, useDefaultButton == null ? null : Boolean.valueOf(useDefaultButton.isChecked()))) {
            source = 0;
        } else {
            RadioButton useCamcorderButton = agcFragment.getUseCamcorderButton();
            if (Objects.equals(checked, useCamcorderButton == null ? null : Boolean.valueOf(useCamcorderButton.isChecked()))) {
                source = 5;
            } else {
                RadioButton useUnprocessedButton = agcFragment.getUseUnprocessedButton();
                if (Objects.equals(checked, useUnprocessedButton == null ? null : Boolean.valueOf(useUnprocessedButton.isChecked()))) {
                    // A checked unprocessed button gives 9 only when isAtLeastN() is true, otherwise 7.
                    // The voice-performance branch below follows the same rule with isAtLeastQ() and 10.
                    if (SdkLevel.isAtLeastN()) {
                        source = 9;
                    } else {
                        source = 7;
                    }
                } else {
                    RadioButton useVoicePerformanceButton = agcFragment.getUseVoicePerformanceButton();
                    if (Objects.equals(checked, useVoicePerformanceButton == null ? null : Boolean.valueOf(useVoicePerformanceButton.isChecked()))) {
                        if (SdkLevel.isAtLeastQ()) {
                            source = 10;
                        } else {
                            source = 7;
                        }
                    } else {
                        RadioButton useVoiceRecognitionButton = agcFragment.getUseVoiceRecognitionButton();
                        if (Objects.equals(checked, useVoiceRecognitionButton == null ? null : Boolean.valueOf(useVoiceRecognitionButton.isChecked()))) {
                            source = 6;
                        } else {
                            RadioButton useMicButton = agcFragment.getUseMicButton();
                            if (Objects.equals(checked, useMicButton == null ? null : Boolean.valueOf(useMicButton.isChecked()))) {
                                source = 1;
                            } else {
                                RadioButton useVoiceCommunicationButton = agcFragment.getUseVoiceCommunicationButton();
                                Objects.equals(checked, useVoiceCommunicationButton == null ? null : Boolean.valueOf(useVoiceCommunicationButton.isChecked()));
                                // Both a checked voice-communication button and the case where no
                                // source button is checked end here with 7.
                                source = 7;
                            }
                        }
                    }
                }
            }
        }
        CheckBox useBuiltInAgcBox = agcFragment.getUseBuiltInAgcBox();
        // A missing checkbox counts as true, not false. So if the view is gone, all four flags are
        // saved as true.
        boolean useBuiltInAgc = useBuiltInAgcBox == null ? true : useBuiltInAgcBox.isChecked();
        CheckBox useBuiltInEchoCancellingBox = agcFragment.getUseBuiltInEchoCancellingBox();
        boolean useBuiltInEchoCancelling = useBuiltInEchoCancellingBox == null ? true : useBuiltInEchoCancellingBox.isChecked();
        CheckBox useBuiltInNoiseCancellingBox = agcFragment.getUseBuiltInNoiseCancellingBox();
        boolean useBuiltInNoiseCancelling = useBuiltInNoiseCancellingBox == null ? true : useBuiltInNoiseCancellingBox.isChecked();
        CheckBox useAgcBox = agcFragment.getUseAgcBox();
        boolean useAgc = useAgcBox == null ? true : useAgcBox.isChecked();

        // Each text field is looked up through a fresh getView() call and read the same way. A
        // missing view, a missing field or a null Editable each lead to a null string, and a null
        // string gives 0.
        View peakReduceView = agcFragment.getView();
        EditText peakReduceText;
        if (peakReduceView == null) {
            peakReduceText = null;
        } else {
            peakReduceText = (EditText) peakReduceView.findViewById(R.id.etPeakReduce);
        }
        Editable peakReduceEditable;
        String peakReduceString;
        if (peakReduceText != null && (peakReduceEditable = peakReduceText.getText()) != null) {
            peakReduceString = peakReduceEditable.toString();
        } else {
            peakReduceString = null;
        }
        Float peakReduceParsed;
        float peakReduce;
        // The float fields (peak reduce, noise threshold, gain max, gain min) go through toFloatOrNull.
        // The integer fields go through toIntOrNull.
        if (peakReduceString != null && (peakReduceParsed = StringsKt.toFloatOrNull(peakReduceString)) != null) {
            // Example: "12.5" is stored as 12.5. An empty field or "abc" makes toFloatOrNull
            // return null, so 0.0 is stored.
            peakReduce = peakReduceParsed;
        } else {
            peakReduce = 0.0F;
        }

        View noiseThresholdView = agcFragment.getView();
        EditText noiseThresholdText;
        if (noiseThresholdView == null) {
            noiseThresholdText = null;
        } else {
            noiseThresholdText = (EditText) noiseThresholdView.findViewById(R.id.etNoiseThreshold);
        }
        Editable noiseThresholdEditable;
        String noiseThresholdString;
        if (noiseThresholdText != null && (noiseThresholdEditable = noiseThresholdText.getText()) != null) {
            noiseThresholdString = noiseThresholdEditable.toString();
        } else {
            noiseThresholdString = null;
        }
        Float noiseThresholdParsed;
        float noiseThreshold;
        if (noiseThresholdString != null && (noiseThresholdParsed = StringsKt.toFloatOrNull(noiseThresholdString)) != null) {
            noiseThreshold = noiseThresholdParsed;
        } else {
            noiseThreshold = 0.0F;
        }

        View avgInTimeView = agcFragment.getView();
        EditText avgInTimeText;
        if (avgInTimeView == null) {
            avgInTimeText = null;
        } else {
            avgInTimeText = (EditText) avgInTimeView.findViewById(R.id.etAvgInTime);
        }
        Editable avgInTimeEditable;
        String avgInTimeString;
        if (avgInTimeText != null && (avgInTimeEditable = avgInTimeText.getText()) != null) {
            avgInTimeString = avgInTimeEditable.toString();
        } else {
            avgInTimeString = null;
        }
        Integer avgInTimeParsed;
        int avgInTime;
        if (avgInTimeString != null && (avgInTimeParsed = StringsKt.toIntOrNull(avgInTimeString)) != null) {
            // toIntOrNull accepts only whole numbers within int range. "3" gives 3, but "3.0",
            // "3.5" or a value past the int range all give null and are stored as 0.
            avgInTime = avgInTimeParsed;
        } else {
            avgInTime = 0;
        }

        View avgOutTimeView = agcFragment.getView();
        EditText avgOutTimeText;
        if (avgOutTimeView == null) {
            avgOutTimeText = null;
        } else {
            avgOutTimeText = (EditText) avgOutTimeView.findViewById(R.id.etAvgOutTime);
        }
        Editable avgOutTimeEditable;
        String avgOutTimeString;
        if (avgOutTimeText != null && (avgOutTimeEditable = avgOutTimeText.getText()) != null) {
            avgOutTimeString = avgOutTimeEditable.toString();
        } else {
            avgOutTimeString = null;
        }
        Integer avgOutTimeParsed;
        int avgOutTime;
        if (avgOutTimeString != null && (avgOutTimeParsed = StringsKt.toIntOrNull(avgOutTimeString)) != null) {
            avgOutTime = avgOutTimeParsed;
        } else {
            avgOutTime = 0;
        }

        View idealAvgView = agcFragment.getView();
        EditText idealAvgText;
        if (idealAvgView == null) {
            idealAvgText = null;
        } else {
            idealAvgText = (EditText) idealAvgView.findViewById(R.id.etIdealAvg);
        }
        Editable idealAvgEditable;
        String idealAvgString;
        if (idealAvgText != null && (idealAvgEditable = idealAvgText.getText()) != null) {
            idealAvgString = idealAvgEditable.toString();
        } else {
            idealAvgString = null;
        }
        Integer idealAvgParsed;
        int idealAvg;
        if (idealAvgString != null && (idealAvgParsed = StringsKt.toIntOrNull(idealAvgString)) != null) {
            idealAvg = idealAvgParsed;
        } else {
            idealAvg = 0;
        }

        View timeGainView = agcFragment.getView();
        EditText timeGainText;
        if (timeGainView == null) {
            timeGainText = null;
        } else {
            timeGainText = (EditText) timeGainView.findViewById(R.id.etTimeGain);
        }
        Editable timeGainEditable;
        String timeGainString;
        if (timeGainText != null && (timeGainEditable = timeGainText.getText()) != null) {
            timeGainString = timeGainEditable.toString();
        } else {
            timeGainString = null;
        }
        Integer timeGainParsed;
        int timeGain;
        if (timeGainString != null && (timeGainParsed = StringsKt.toIntOrNull(timeGainString)) != null) {
            timeGain = timeGainParsed;
        } else {
            timeGain = 0;
        }

        View timeReduceView = agcFragment.getView();
        EditText timeReduceText;
        if (timeReduceView == null) {
            timeReduceText = null;
        } else {
            timeReduceText = (EditText) timeReduceView.findViewById(R.id.etTimeReduce);
        }
        Editable timeReduceEditable;
        String timeReduceString;
        if (timeReduceText != null && (timeReduceEditable = timeReduceText.getText()) != null) {
            timeReduceString = timeReduceEditable.toString();
        } else {
            timeReduceString = null;
        }
        Integer timeReduceParsed;
        int timeReduce;
        if (timeReduceString != null && (timeReduceParsed = StringsKt.toIntOrNull(timeReduceString)) != null) {
            timeReduce = timeReduceParsed;
        } else {
            timeReduce = 0;
        }

        View timeNoiseView = agcFragment.getView();
        EditText timeNoiseText;
        if (timeNoiseView == null) {
            timeNoiseText = null;
        } else {
            timeNoiseText = (EditText) timeNoiseView.findViewById(R.id.etTimeNoise);
        }
        Editable timeNoiseEditable;
        String timeNoiseString;
        if (timeNoiseText != null && (timeNoiseEditable = timeNoiseText.getText()) != null) {
            timeNoiseString = timeNoiseEditable.toString();
        } else {
            timeNoiseString = null;
        }
        Integer timeNoiseParsed;
        int timeNoise;
        if (timeNoiseString != null && (timeNoiseParsed = StringsKt.toIntOrNull(timeNoiseString)) != null) {
            timeNoise = timeNoiseParsed;
        } else {
            timeNoise = 0;
        }

        View gainMaxView = agcFragment.getView();
        EditText gainMaxText;
        if (gainMaxView == null) {
            gainMaxText = null;
        } else {
            gainMaxText = (EditText) gainMaxView.findViewById(R.id.etGainMax);
        }
        Editable gainMaxEditable;
        String gainMaxString;
        if (gainMaxText != null && (gainMaxEditable = gainMaxText.getText()) != null) {
            gainMaxString = gainMaxEditable.toString();
        } else {
            gainMaxString = null;
        }
        Float gainMaxParsed;
        float gainMax;
        if (gainMaxString != null && (gainMaxParsed = StringsKt.toFloatOrNull(gainMaxString)) != null) {
            // gainMax and gainMin are parsed on their own and saved as typed. Nothing here checks
            // their order against each other, or any range for the other numbers.
            gainMax = gainMaxParsed;
        } else {
            gainMax = 0.0F;
        }

        View gainMinView = agcFragment.getView();
        EditText gainMinText;
        if (gainMinView == null) {
            gainMinText = null;
        } else {
            gainMinText = (EditText) gainMinView.findViewById(R.id.etGainMin);
        }
        Editable gainMinEditable;
        String gainMinString;
        if (gainMinText != null && (gainMinEditable = gainMinText.getText()) != null) {
            gainMinString = gainMinEditable.toString();
        } else {
            gainMinString = null;
        }
        Float gainMinParsed;
        float gainMin;
        if (gainMinString != null && (gainMinParsed = StringsKt.toFloatOrNull(gainMinString)) != null) {
            gainMin = gainMinParsed;
        } else {
            gainMin = 0.0F;
        }

        // The argument order must match the AgcSettings constructor.
        SettingsStore.AgcSettings agcSettings = new SettingsStore.AgcSettings(mode, source, useBuiltInAgc,
                useBuiltInEchoCancelling, useBuiltInNoiseCancelling, useAgc, peakReduce, noiseThreshold,
                avgInTime, avgOutTime, idealAvg, timeGain, timeReduce, timeNoise, gainMax, gainMin);
        // The whole stored record is replaced by the form's current values. This overwrites
        // anything the mode and checkbox handlers saved earlier. Worked case: with the view gone,
        // the saved record has mode 3, source 7, all four flags true and every number 0.
        SettingsStore.saveAgcSettings(agcSettings);
        // The message is shown only after the save call returns; if the view is gone by then, it
        // is skipped.
        agcFragment.showSavedMessage();
    }

    public static final void onDefaultsClicked(AgcFragment agcFragment, View view) {
        // The presenter is read once from the fragment that received the click; its viewRef
        // decides which fragment gets refreshed below.
        AgcPresenter agcPresenter = agcFragment.presenter;
        // Every field takes the AgcSettings default.
        SettingsStore.AgcSettings agcSettings = new SettingsStore.AgcSettings();
        // The defaults are stored first, so they are already saved before any listener fired
        // during the refresh reloads the record.
        SettingsStore.saveAgcSettings(agcSettings);
        AgcFragment agcFragment2 = agcPresenter.viewRef.get();
        if (agcFragment2 != null) {
            // A second default-constructed instance is applied rather than the one just saved.
            // Both come from the same no-argument constructor. Controls whose state changes here
            // run their handlers, just as during onStart.
            agcFragment2.applySettings(new SettingsStore.AgcSettings());
        }
        agcFragment.showSavedMessage();
    }

    public final void applySettings(SettingsStore.AgcSettings agcSettings) {
        // Any mode other than 2 or 3 leaves both mode buttons as they were.
        int mode = agcSettings.mode;
        if (mode == 2) {
            RadioButton useInCallButton = getUseInCallButton();
            if (!(useInCallButton == null)) {
                useInCallButton.setChecked(true);
            }
        } else if (mode == 3) {
            RadioButton useInCommunicationButton = getUseInCommunicationButton();
            if (!(useInCommunicationButton == null)) {
                useInCommunicationButton.setChecked(true);
            }
        }
        // The source numbers match the ones the source handlers pass to setAudioSource and the
        // ones onSaveClicked computes, so a saved choice selects the same button again.
        int source = agcSettings.source;
        if (source == 0) {
            RadioButton useDefaultButton = getUseDefaultButton();
            if (!(useDefaultButton == null)) {
                useDefaultButton.setChecked(true);
            }
        } else if (source == 1) {
            RadioButton useMicButton = getUseMicButton();
            if (!(useMicButton == null)) {
                useMicButton.setChecked(true);
            }
        } else if (source == 5) {
            RadioButton useCamcorderButton = getUseCamcorderButton();
            if (!(useCamcorderButton == null)) {
                useCamcorderButton.setChecked(true);
            }
        } else if (source == 6) {
            RadioButton useVoiceRecognitionButton = getUseVoiceRecognitionButton();
            if (!(useVoiceRecognitionButton == null)) {
                useVoiceRecognitionButton.setChecked(true);
            }
        } else if (source == 7) {
            RadioButton useVoiceCommunicationButton = getUseVoiceCommunicationButton();
            if (!(useVoiceCommunicationButton == null)) {
                useVoiceCommunicationButton.setChecked(true);
            }
        } else {
            // This branch runs for every source outside 0, 1, 5, 6 and 7. Value 10 selects a
            // button only when isAtLeastQ() is true, and 9 only when isAtLeastN() is true. Any
            // other value, such as 9 below API 24, leaves every source button unchanged.
            if (SdkLevel.isAtLeastQ() && agcSettings.source == 10) {
                RadioButton useVoicePerformanceButton = getUseVoicePerformanceButton();
                if (!(useVoicePerformanceButton == null)) {
                    useVoicePerformanceButton.setChecked(true);
                }
            }
            if (SdkLevel.isAtLeastN() && agcSettings.source == 9) {
                RadioButton useUnprocessedButton = getUseUnprocessedButton();
                if (!(useUnprocessedButton == null)) {
                    useUnprocessedButton.setChecked(true);
                }
            }
        }
        CheckBox useAgcBox = getUseAgcBox();
        if (!(useAgcBox == null)) {
            // If the box's state changes here, onUseAgcChecked runs, saves the flag and sets the
            // block's visibility.
            useAgcBox.setChecked(agcSettings.useAgc);
        }
        View view = getView();
        LinearLayout agcSettingsLayout = view != null ? (LinearLayout) view.findViewById(R.id.llAgcSettings) : null;
        if (agcSettingsLayout != null) {
            CheckBox useAgcBox2 = getUseAgcBox();
            // Visibility is set again from the box's state as read back. This covers the case
            // where setChecked did not change the state and so did not run onUseAgcChecked. If the
            // box is missing, null does not equal true, so the block is set GONE.
            agcSettingsLayout.setVisibility(Objects.equals(useAgcBox2 == null ? null : Boolean.valueOf(useAgcBox2.isChecked()), Boolean.valueOf(true)) ? 0 : 8);
        }
        CheckBox useBuiltInAgcBox = getUseBuiltInAgcBox();
        if (!(useBuiltInAgcBox == null)) {
            useBuiltInAgcBox.setChecked(agcSettings.useBuiltInAgc);
        }
        CheckBox useBuiltInEchoCancellingBox = getUseBuiltInEchoCancellingBox();
        if (!(useBuiltInEchoCancellingBox == null)) {
            useBuiltInEchoCancellingBox.setChecked(agcSettings.useBuiltInEchoCancelling);
        }
        CheckBox useBuiltInNoiseCancellingBox = getUseBuiltInNoiseCancellingBox();
        if (!(useBuiltInNoiseCancellingBox == null)) {
            useBuiltInNoiseCancellingBox.setChecked(agcSettings.useBuiltInNoiseCancelling);
        }
        View peakReduceView = getView();
        EditText peakReduceText = peakReduceView == null ? null : (EditText) peakReduceView.findViewById(R.id.etPeakReduce);
        if (!(peakReduceText == null)) {
            // String.valueOf writes floats with a decimal point, such as "0.0" or "1.5", which
            // toFloatOrNull in onSaveClicked reads back as the same value.
            peakReduceText.setText(String.valueOf(agcSettings.peakReduce));
        }
        View noiseThresholdView = getView();
        EditText noiseThresholdText = noiseThresholdView == null ? null : (EditText) noiseThresholdView.findViewById(R.id.etNoiseThreshold);
        if (!(noiseThresholdText == null)) {
            // This class attaches no text listener to any field, so filling the fields here saves
            // nothing. The values reach SettingsStore again only through onSaveClicked.
            noiseThresholdText.setText(String.valueOf(agcSettings.noiseThreshold));
        }
        View avgInTimeView = getView();
        EditText avgInTimeText = avgInTimeView == null ? null : (EditText) avgInTimeView.findViewById(R.id.etAvgInTime);
        if (!(avgInTimeText == null)) {
            // The integer fields are written as plain digits, such as "250", which toIntOrNull
            // reads back unchanged when Save is pressed.
            avgInTimeText.setText(String.valueOf(agcSettings.avgInTime));
        }
        View avgOutTimeView = getView();
        EditText avgOutTimeText = avgOutTimeView == null ? null : (EditText) avgOutTimeView.findViewById(R.id.etAvgOutTime);
        if (!(avgOutTimeText == null)) {
            avgOutTimeText.setText(String.valueOf(agcSettings.avgOutTime));
        }
        View idealAvgView = getView();
        EditText idealAvgText = idealAvgView == null ? null : (EditText) idealAvgView.findViewById(R.id.etIdealAvg);
        if (!(idealAvgText == null)) {
            idealAvgText.setText(String.valueOf(agcSettings.idealAvg));
        }
        View timeGainView = getView();
        EditText timeGainText = timeGainView == null ? null : (EditText) timeGainView.findViewById(R.id.etTimeGain);
        if (!(timeGainText == null)) {
            timeGainText.setText(String.valueOf(agcSettings.timeGain));
        }
        View timeReduceView = getView();
        EditText timeReduceText = timeReduceView == null ? null : (EditText) timeReduceView.findViewById(R.id.etTimeReduce);
        if (!(timeReduceText == null)) {
            timeReduceText.setText(String.valueOf(agcSettings.timeReduce));
        }
        View timeNoiseView = getView();
        EditText timeNoiseText = timeNoiseView == null ? null : (EditText) timeNoiseView.findViewById(R.id.etTimeNoise);
        if (!(timeNoiseText == null)) {
            timeNoiseText.setText(String.valueOf(agcSettings.timeNoise));
        }
        View gainMaxView = getView();
        EditText gainMaxText = gainMaxView == null ? null : (EditText) gainMaxView.findViewById(R.id.etGainMax);
        if (!(gainMaxText == null)) {
            // Like the other fields, gainMax and gainMin are shown exactly as stored, without
            // checks.
            gainMaxText.setText(String.valueOf(agcSettings.gainMax));
        }
        View gainMinView = getView();
        EditText gainMinText = gainMinView == null ? null : (EditText) gainMinView.findViewById(R.id.etGainMin);
        if (!(gainMinText == null)) {
            gainMinText.setText(String.valueOf(agcSettings.gainMin));
        }
    }

    /**
     * Each source handler ignores z false and passes its number to the presenter. These handlers
     * do not write to SettingsStore themselves; the source field is stored by onSaveClicked.
     */
    public static final void onDefaultChecked(AgcFragment agcFragment, CompoundButton compoundButton, boolean z) {
        if (z) {
            agcFragment.presenter.setAudioSource(0);
        }
    }

    public static final void onCamcorderChecked(AgcFragment agcFragment, CompoundButton compoundButton, boolean z) {
        if (z) {
            agcFragment.presenter.setAudioSource(5);
        }
    }

    /**
     * onStart attaches this handler only when isAtLeastN() is true, so on older levels it never
     * runs.
     */
    public static final void onUnprocessedChecked(AgcFragment agcFragment, CompoundButton compoundButton, boolean z) {
        if (z) {
            agcFragment.presenter.setAudioSource(9);
        }
    }

    /**
     * onStart attaches this handler only when isAtLeastQ() is true; on lower levels the button is
     * hidden instead.
     */
    public static final void onVoicePerformanceChecked(AgcFragment agcFragment, CompoundButton compoundButton, boolean z) {
        if (z) {
            agcFragment.presenter.setAudioSource(10);
        }
    }

    public static final void onVoiceRecognitionChecked(AgcFragment agcFragment, CompoundButton compoundButton, boolean z) {
        if (z) {
            agcFragment.presenter.setAudioSource(6);
        }
    }

    public static final void onMicChecked(AgcFragment agcFragment, CompoundButton compoundButton, boolean z) {
        if (z) {
            agcFragment.presenter.setAudioSource(1);
        }
    }

    public static final void onVoiceCommunicationChecked(AgcFragment agcFragment, CompoundButton compoundButton, boolean z) {
        if (z) {
            agcFragment.presenter.setAudioSource(7);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // The view is inflated with attachToRoot false because the fragment framework adds the
        // returned view to the container itself. This returned view is what getView() later gives
        // to every finder.
        return inflater.inflate(R.layout.fragment_agc, viewGroup, false);
    }
}
