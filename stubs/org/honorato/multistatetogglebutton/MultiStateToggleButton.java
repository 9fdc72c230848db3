/*
 * Stand-in for the MultiStateToggleButton library view, which no registry here serves. It is a row
 * with one toggle for each value in the layout's android:entries; one is selected at a time, the
 * first at the start, and getValue() is the selected index.
 */
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

public class MultiStateToggleButton extends LinearLayout {

    private int m_iValue = -1;

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] values = a.getTextArray(0);
        a.recycle();
        if (values == null)
            return;
        for (int i = 0; i < values.length; i++) {
            final int index = i;
            ToggleButton toggle = new ToggleButton(context);
            toggle.setText(values[i]);
            toggle.setTextOn(values[i]);
            toggle.setTextOff(values[i]);
            toggle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(index);
                }
            });
            addView(toggle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setValue(0);
    }

    private void setValue(int value) {
        m_iValue = value;
        for (int i = 0; i < getChildCount(); i++)
            ((ToggleButton) getChildAt(i)).setChecked(i == value);
    }

    public int getValue() {
        return m_iValue;
    }
}
