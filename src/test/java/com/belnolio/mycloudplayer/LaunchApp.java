package com.belnolio.mycloudplayer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.MenuItemView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a unit test (surefire's default includes don't match the name): the session that
 * {@link AppLauncher} runs. Starts the app as a phone would, from the splash screen to the main
 * screen, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Built before the try so the finally can stop it; if the constructor throws, there is
        // nothing to stop.
        AppHost host = new AppHost(RuntimeEnvironment.getApplication());
        try {
            MainActivity main = AppHost.startFromSplash();
            JSONObject track = mcpVars.getCurrentTrack();
            System.out.println("Now playing: " + text(main, R.id.tvTrackTitle_li_t) + " by " + text(main, R.id.tvTrackAuthor_li_t)
                    + " (track " + track.optString("id") + ")");
            System.out.println("Queue: " + mcpVars.getTracks().length() + " tracks");
            System.out.println("Menu: " + menuEntries(main.menu.getMenu()));
            View root = main.getWindow().getDecorView();
            // Sized from the laid-out decor view, and createBitmap throws on a zero width or
            // height. The native graphics mode on the class is what makes the drawing produce real
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/launch/MainActivity.png");
            // FileOutputStream does not create folders, and the relative path resolves under the
            // JVM's working folder.
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        } finally {
            host.stop();
        }
    }

    private static String text(Activity a, int id) {
        View v = a.findViewById(id);
        // A missing or non-text view gives an empty string, so the print line still runs.
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /** Titles of the menu's entries that are not hidden (the logged-in ones are, while nobody is). */
    private static List<String> menuEntries(View v) {
        List<String> out = new ArrayList<>();
        // A hidden view drops its whole subtree, even children that are themselves visible.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof MenuItemView) out.add(((MenuItemView) v).mTitle.getText().toString());
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(menuEntries(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
