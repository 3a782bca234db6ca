/*
 * Row view for one visitor entry: a date, a name line and an icon, with the row background chosen
 * by an integer type. Types 0, 1 and 2 each pick a background and icon pair, and the constructor
 * and setType share the same mapping. Other type values set neither background nor icon.
 */
package ru.solnorix.vdv.ui.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.solnorix.vdv.R;

@SuppressWarnings("unused")
public class VisitorView extends ConstraintLayout {

    public final LinearLayout rootLayout;
    public final TextView dateView;
    public final TextView addressView;
    public final TextView nameView;
    public final ImageView typeImage;

    public VisitorView(Context context, String date, String address, int type) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The layout's root must be a LinearLayout or the cast fails; it is added as the only
        // child at the end.
        rootLayout = (LinearLayout) layoutInflater.inflate(R.layout.custom_view_visitor, this, false);

        addressView = rootLayout.findViewById(R.id.tvAddress);
        dateView = rootLayout.findViewById(R.id.tvDate);
        nameView = rootLayout.findViewById(R.id.tvName);
        typeImage = rootLayout.findViewById(R.id.imgType);

        dateView.setText(date);
        context.getString(R.string.name);
        // The address is the format argument of the name string resource, and the formatted result
        // fills nameView.
        nameView.setText(context.getString(R.string.name, address));


        // 0 uses background_visitor_door_opened with icon_open_door_black, 1 uses
        // background_visitor_door_not_opened with icon_call_black, and 2 uses
        // background_visitor_missed with icon_missed_call_black. Any other value matches no case,
        // so neither is set here.
        switch (type) {
            case 0: {
                setBackgroundResource(R.drawable.background_visitor_door_opened);
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_open_door_black));
                break;
            }

            case 1: {
                setBackgroundResource(R.drawable.background_visitor_door_not_opened);
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_call_black));
                break;
            }

            case 2: {
                setBackgroundResource(R.drawable.background_visitor_missed);
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_missed_call_black));
                break;
            }
        }

        // Full parent width and content height, set on this view before the row is added.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        setLayoutParams(layoutParams);
        addView(rootLayout);
    }

    /**
     * XML constructor: empty texts, the name formatted with an empty argument, and the type 0
     * look.
     */
    public VisitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        rootLayout = (LinearLayout) layoutInflater.inflate(R.layout.custom_view_visitor, this, false);

        addressView = rootLayout.findViewById(R.id.tvAddress);
        dateView = rootLayout.findViewById(R.id.tvDate);
        nameView = rootLayout.findViewById(R.id.tvName);
        typeImage = rootLayout.findViewById(R.id.imgType);

        addressView.setText("");
        dateView.setText("");
        nameView.setText(context.getString(R.string.name,
                ""));
        setBackgroundResource(R.drawable.background_visitor_door_opened);
        typeImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_open_door_black));

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        setLayoutParams(layoutParams);
        addView(rootLayout);
    }

    public void setDate(String date) {
        dateView.setText(date);
    }

    /**
     * Replaces the whole name text; unlike the constructor, it does not go through the
     * R.string.name format.
     */
    public void setName(String type) {
        nameView.setText(type);
    }

    public void setAddress(String address) {
        addressView.setText(address);
    }

    /**
     * Out-of-range values match no case, so the previous background and icon stay in place.
     */
    public void setType(int type) {
        switch (type) {
            case 0: {
                setBackgroundResource(R.drawable.background_visitor_door_opened);
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_open_door_black));
                break;
            }

            case 1: {
                setBackgroundResource(R.drawable.background_visitor_door_not_opened);
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_call_black));
                break;
            }

            case 2: {
                setBackgroundResource(R.drawable.background_visitor_missed);
                typeImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_missed_call_black));
                break;
            }
        }
    }
}
