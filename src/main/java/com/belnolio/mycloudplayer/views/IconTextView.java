/*
 * Text view that renders its text in one of two icon typefaces held in mcpVars. The choice comes
 * from a boolean styled attribute read at index 0 of the IconTextView styleable, and the
 * single-argument constructor always uses miIcons. In the layout editor no typeface is set, so
 * previews use the default font.
 */
package com.belnolio.mycloudplayer.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.utils.mcpVars;

public class IconTextView extends AppCompatTextView {

    public IconTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        TypedArray a=context.obtainStyledAttributes(
                attrs,
                R.styleable.IconTextView,
                0, 0);

        // Absent or false selects miIcons, true selects cuIcons.
        boolean isCUIcon = a.getBoolean(0, false);

        if(!isInEditMode()) {
            this.setTypeface(isCUIcon? mcpVars.cuIcons : mcpVars.miIcons);
        }
        // Hands the TypedArray back to the framework after its only read.
        a.recycle();
    }

    public IconTextView(Context context){
        super(context, null, android.R.attr.textViewStyle);

        if(!isInEditMode()) {
            this.setTypeface(mcpVars.miIcons);
        }
    }

    public IconTextView(Context context, AttributeSet attrs){
        super(context, attrs, android.R.attr.textViewStyle);
        TypedArray a=context.obtainStyledAttributes(
                attrs,
                R.styleable.IconTextView,
                0, 0);

        boolean isCUIcon = a.getBoolean(0, false);

        if(!isInEditMode()) {
            this.setTypeface(isCUIcon? mcpVars.cuIcons : mcpVars.miIcons);
        }
        a.recycle();
    }
}
