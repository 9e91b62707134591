/*
 * Composite menu row that inflates sm_item_view into itself and keeps its first three children as
 * the icon, title and count text views. Styled attributes set the initial icon glyph and its
 * typeface from mcpVars, the title, and an optional secondary icon whose color, typeface and size
 * are prepared on the shared Paint. Callers later update the row through setText, setValue and the
 * two setValues overloads, which differ only in whether the title is a string resource id or a
 * literal string.
 */
package com.belnolio.mycloudplayer.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

/**
 * Represents a single menu item with an icon, a title and a value
 *
 */
public class MenuItemView  extends RelativeLayout {
    public final TextView mIcon;
    public final TextView mTitle;
    public final TextView mValue;
    public final Paint paint = new Paint();
    public String subIcon = null;

    public MenuItemView(Context context) {
        this(context, null);
    }

    public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // inflate view, and save references

        LayoutInflater.from(context).inflate(R.layout.sm_item_view, this, true);
        // The child order in sm_item_view must be icon, title, value; a different order would swap
        // these roles or fail the casts.
        mIcon = (TextView) getChildAt(0);
        mTitle = (TextView) getChildAt(1);
        mValue = (TextView) getChildAt(2);

        TypedArray a=context.obtainStyledAttributes(
                attrs,
                R.styleable.MenuItemView,
                0, 0);

        // Styleable indices read here: 0 icon typeface flag, 1 sub-icon typeface flag, 2 icon
        // glyph, 3 title, 4 sub-icon text.
        String mTitleText = a.getString(3);
        String fIcon = a.getString(2);
        boolean isCUIcon = a.getBoolean(0, false);

        boolean isSubCUIcon = a.getBoolean(1, false);
        // This local shadows the subIcon field, which is assigned only inside setSubIcon.
        String subIcon = a.getString(4);

        // A missing or empty sub-icon attribute leaves the subIcon field null and the paint
        // unconfigured.
        if(subIcon != null && subIcon.length() > 0) {
            setSubIcon(subIcon, isSubCUIcon);
        }

        mIcon.setText(fIcon);
        if(isCUIcon) {
            mIcon.setTypeface(mcpVars.cuIcons);
        }
        else {
            mIcon.setTypeface(mcpVars.miIcons);
        }
        mTitle.setText(mTitleText);
        a.recycle();
    }

    private void setSubIcon(String subIcon, boolean isCUIcon){
        // The color is derived from mIcon's current text color, so it follows whatever color the
        // inflated layout gave the icon.
        paint.setColor(Utils.transparentColor(mIcon.getCurrentTextColor(), 0x66000000));
        paint.setTypeface(isCUIcon? mcpVars.cuIcons : mcpVars.miIcons);
        paint.setTextSize(getResources().getDimension(R.dimen.content_padding_d)/1);
        paint.setTextAlign(Paint.Align.LEFT);
        this.subIcon = subIcon;
    }

    public CharSequence getText() {
        return mTitle.getText();
    }

    public void setText(String text) {
        mTitle.setText(text);
    }
    /**
     * A count of zero or less hides the whole row, not just the value; a positive count shows both
     * the value and the row again.
     */
    public void setValue(int value) {
        if(value > 0) {
            mValue.setText(value + "");
            mValue.setVisibility(VISIBLE);
            this.setVisibility(VISIBLE);
        } else {
            this.setVisibility(GONE);
        }
    }

    /**
     * An icon id of zero or less keeps the current glyph and typeface, and a value of zero or less
     * leaves mValue untouched, whereas setValue hides the row in that case.
     */
    public void setValues(int title, int value, int icon, boolean isCIcon) {
        if(icon > 0) {
            // The int overload of setText reads icon as a string resource id holding the glyph.
            mIcon.setText(icon);
            if(isCIcon) {
                mIcon.setTypeface(mcpVars.cuIcons);
            }
            else {
                mIcon.setTypeface(mcpVars.miIcons);
            }
        }

        mTitle.setText(title);

        if(value > 0) {
            mValue.setText(value + "");
            mValue.setVisibility(VISIBLE);
        }
    }

    public void setText(int text) {
        mTitle.setText(text);
    }


    /**
     * Behaves like the resource-id overload, except that the title is set as literal text.
     */
    public void setValues(String title, int value, int icon, boolean isCIcon) {
        if(icon > 0) {
            mIcon.setText(icon);
            if(isCIcon) {
                mIcon.setTypeface(mcpVars.cuIcons);
            }
            else {
                mIcon.setTypeface(mcpVars.miIcons);
            }
        }

        mTitle.setText(title);

        if(value > 0) {
            mValue.setText(value + "");
            mValue.setVisibility(VISIBLE);
        }
    }
}
