/*
 * A preference category whose both constructors swap in the notify_pref_category layout, so
 * categories built in code or from XML look the same.
 */
package com.garteto.notifyduino;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

public class NotifyPreferenceCategory extends PreferenceCategory {

    public NotifyPreferenceCategory(Context context)
    {
        super(context);
        setLayoutResource(R.layout.notify_pref_category);
    }
    public NotifyPreferenceCategory(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setLayoutResource(R.layout.notify_pref_category);
    }


}
