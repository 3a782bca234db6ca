/*
 * Row view for one message: date, text, address and a bookmark checkbox, inflated from a layout
 * and added as the only child. The getters read back whatever the text views show, so after the
 * XML constructor they return empty strings until the setters run.
 */
package ru.solnorix.vdv.ui.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.solnorix.vdv.R;

@SuppressWarnings("unused")
public class MessageView extends ConstraintLayout {

    public final ConstraintLayout rootView;
    public final TextView dateView;
    public final TextView addressView;
    public final TextView messageView;
    public final CheckBox bookmarkedBox;

    /**
     * Shows the date and message at once; the address text and the checkbox are set through
     * setAddress and setBookmarked.
     */
    public MessageView(Context context, String date, String message, String address, boolean bookmarked) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without attaching; the root is added as a child by addView at the end and must
        // be a ConstraintLayout for the cast.
        rootView = (ConstraintLayout) layoutInflater.inflate(R.layout.custom_view_message,
                this, false);
        // These are this view's own params: full parent width and the height of its content.
        ConstraintLayout.LayoutParams layoutParams =
                new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);

        dateView = rootView.findViewById(R.id.tvDate);
        messageView = rootView.findViewById(R.id.tvMessage);
        addressView = rootView.findViewById(R.id.tvAddress);
        bookmarkedBox = rootView.findViewById(R.id.cbBookmarked);

        dateView.setText(date);
        messageView.setText(message);

        addView(rootView);
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        rootView = (ConstraintLayout) layoutInflater.inflate(R.layout.custom_view_message,
                this, false);
        ConstraintLayout.LayoutParams layoutParams =
                new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);

        dateView = rootView.findViewById(R.id.tvDate);
        messageView = rootView.findViewById(R.id.tvMessage);
        addressView = rootView.findViewById(R.id.tvAddress);
        bookmarkedBox = rootView.findViewById(R.id.cbBookmarked);

        dateView.setText("");
        messageView.setText("");
        addressView.setText("");

        addView(rootView);
    }

    /**
     * CompoundButton calls the listener on user taps and also when setBookmarked changes the
     * state. Call setBookmarked before attaching a listener that should react only to the user.
     */
    public void setBookmarkedListener(CompoundButton.OnCheckedChangeListener listener) {
        bookmarkedBox.setOnCheckedChangeListener(listener);
    }

    /**
     * Setting the state it already has does not call the listener.
     */
    public void setBookmarked(boolean value) {
        bookmarkedBox.setChecked(value);
    }

    public String getAddress() {
        return addressView.getText().toString();
    }

    public String getDate() {
        return dateView.getText().toString();
    }

    public String getMessage() {
        return messageView.getText().toString();
    }

    public void setAddress(String text) {
        addressView.setText(text);
    }

    public void setDate(String text) {
        dateView.setText(text);
    }

    public void setMessage(String text) {
        messageView.setText(text);
    }

}
