/*
 * View for one record in a dialog, inflated from a layout: the record name, its length as mm:ss
 * and a progress bar. Durations are in milliseconds, and the bar's maximum is the duration itself,
 * so progress must be given in milliseconds too. updateDuration and setDefaults change the text,
 * while setDuration changes only the bar's maximum.
 */
package ru.solnorix.vdv.ui.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Locale;

import ru.solnorix.vdv.R;

@SuppressWarnings("unused")
public class DialogRecordView extends ConstraintLayout {

    public final ConstraintLayout rootView;
    public final TextView recordText;
    public final TextView durationText;
    public final ProgressBar progressBar;

    public DialogRecordView(Context context, String name, int duration) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The layout is inflated without attaching and added by addView below, so its root sits
        // inside this view; that root must be a ConstraintLayout or the cast fails.
        rootView = (ConstraintLayout) layoutInflater.inflate(R.layout.custom_view_dialog_record, this, false);
        recordText = rootView.findViewById(R.id.tvRecord);
        durationText = rootView.findViewById(R.id.tvDuration);
        progressBar = rootView.findViewById(R.id.progressBar);

        recordText.setText(name);
        // Only whole seconds count: 125999 ms gives 125 s and shows 02:05. Minutes are not capped,
        // so 6000000 ms shows 100:00.
        durationText.setText(String.format(Locale.getDefault(),
                "%02d:%02d", (duration / 1000) / 60, (duration / 1000) % 60));
        progressBar.setMax(duration);

        addView(rootView);

        // The view takes the full width of its parent and the height of its content.
        ConstraintLayout.LayoutParams layoutParams =
                new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        setLayoutParams(layoutParams);
    }

    /**
     * XML constructor: empty name, 00:00 and a bar with maximum 0 until setDuration is called.
     */
    public DialogRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        rootView = (ConstraintLayout) layoutInflater.inflate(R.layout.custom_view_dialog_record, this, false);
        recordText = rootView.findViewById(R.id.tvRecord);
        durationText = rootView.findViewById(R.id.tvDuration);
        progressBar = rootView.findViewById(R.id.progressBar);

        recordText.setText("");
        durationText.setText(String.format(Locale.getDefault(),
                "%02d:%02d", 0, 0));
        progressBar.setMax(0);

        addView(rootView);

        ConstraintLayout.LayoutParams layoutParams =
                new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
    }

    /**
     * Changes only the text; the bar's maximum and progress stay as they are.
     */
    public void updateDuration(int duration) {
        durationText.setText(String.format(Locale.getDefault(),
                "%02d:%02d", (duration / 1000) / 60, (duration / 1000) % 60));
    }

    public String getRecordText() {
        return recordText.getText().toString();
    }

    /**
     * Resets the bar's progress to 0 and shows the given total in the same mm:ss form.
     */
    public void setDefaults(int duration) {
        progressBar.setProgress(0);
        durationText.setText(String.format(Locale.getDefault(),
                "%02d:%02d", (duration / 1000) / 60, (duration / 1000) % 60));
    }

    /**
     * The text is left as it is, so pair this with updateDuration or setDefaults when the shown
     * length must change too.
     */
    public void setDuration(int duration) {
        progressBar.setMax(duration);
    }

    public void setName(String text) {
        recordText.setText(text);
    }
}
