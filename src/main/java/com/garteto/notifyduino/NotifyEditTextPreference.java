/*
 * An edit-text preference whose title is drawn in white.
 */
package com.garteto.notifyduino;

import android.content.Context;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.TextView;

public class NotifyEditTextPreference extends EditTextPreference {

    public NotifyEditTextPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        int color = getContext().getResources().getColor(android.R.color.white);
        // Colour is set before super.onBindView, which then binds the title text into the same
        // view.
        titleView.setTextColor(color);
        super.onBindView(view);
    }
}
