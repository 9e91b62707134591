// Stand-in for the SlidingMenu library's SlidingFragmentActivity (not served by any registry).
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * A FragmentActivity (here through AppCompatActivity, as the app calls supportRequestWindowFeature and uses
 * AppCompat themes) whose content is wrapped, after onCreate, in a SlidingMenu holding the behind view and the
 * secondary menu.
 */
public class SlidingFragmentActivity extends AppCompatActivity {
    private SlidingMenu mSlidingMenu;
    private boolean mAttached;

    /** Moves the activity's content into the sliding menu, once setContentView and setBehindContentView were both called. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ViewGroup contentParent = (ViewGroup) super.findViewById(android.R.id.content);
        // Without a behind view this returns quietly and no menu is attached; the real activity
        // throws IllegalStateException when setBehindContentView was not called in onCreate.
        if (mAttached || contentParent == null || contentParent.getChildCount() == 0 || getSlidingMenu().getMenu() == null) {
            return;
        }
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        mSlidingMenu.setContent(content);
        contentParent.addView(mSlidingMenu, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mAttached = true;
    }

    /** Also finds views of the menus before they are attached to the window. */
    @Override
    public <T extends View> T findViewById(int id) {
        T v = super.findViewById(id);
        if (v != null || mSlidingMenu == null || mAttached) {
            return v;
        }
        return mSlidingMenu.findViewById(id);
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    public void setBehindContentView(View view) {
        getSlidingMenu().setMenu(view);
    }

    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
        }
        return mSlidingMenu;
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }

    public void showContent() {
        getSlidingMenu().showContent();
    }

    public void showMenu() {
        getSlidingMenu().showMenu();
    }

    public void showSecondaryMenu() {
        getSlidingMenu().showSecondaryMenu();
    }

    /** Back closes an open menu before anything else happens. */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu != null && mSlidingMenu.isMenuShowing()) {
            showContent();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
