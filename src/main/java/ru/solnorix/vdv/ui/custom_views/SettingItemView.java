package ru.solnorix.vdv.ui.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.solnorix.vdv.R;

public class SettingItemView extends ConstraintLayout {

    public final ConstraintLayout rootView;

    public final TextView titleView;

    public final TextView contentView;

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        rootView = (ConstraintLayout) layoutInflater.inflate(R.layout.custom_view_settings_item,
                this, false);

        titleView = rootView.findViewById(R.id.settingTitle);
        contentView = rootView.findViewById(R.id.settingContent);

        // Indexes 0 and 1 are read as the title and the content, so their order must match the
        // R.styleable.SettingItemView array. An attribute that is absent yields null, which shows as
        // empty text.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SettingItemView);
        titleView.setText(a.getText(0));
        contentView.setText(a.getText(1));

        // The TypedArray must not be read after recycle.
        a.recycle();

        addView(rootView);
    }

    public void setContentText(String text) {
        contentView.setText(text);
    }
}
