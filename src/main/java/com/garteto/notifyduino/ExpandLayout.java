/*
 * A LinearLayout that remembers its visibility from before the latest setVisibility call and
 * whether that call changed it.
 */
package com.garteto.notifyduino;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ExpandLayout extends LinearLayout {

    boolean visibility_changed = false;
    public int last_visibility;
    public ExpandLayout(Context ctx) {
        super(ctx);
        last_visibility = super.getVisibility();
    }


    public ExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        last_visibility = super.getVisibility();
    }

    @Override
    public void setVisibility(int vis) {

        // This is read before the super call, so it holds the previous state; going from VISIBLE
        // to GONE, for example, sets the flag to true.
        last_visibility = super.getVisibility();
        if(last_visibility != vis)
            visibility_changed = true;
        else
            visibility_changed = false;
        super.setVisibility(vis);
    }

}
