// Stand-in for Google+'s PlusOneButton (not served by any registry).
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A plain view; without a signed-in Google+ account it has nothing to show.
 */
public final class PlusOneButton extends FrameLayout {
    private String url;

    public PlusOneButton(Context context) {
        super(context);
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The request code is ignored; the real button starts the +1 activity with it.
     */
    public void initialize(String url, int activityRequestCode) {
        this.url = url;
    }
}
