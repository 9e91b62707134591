/*
 * Robolectric tests of Luser's session, which Luser keeps in static fields, so each test first
 * calls Luser.Logout to clear whatever an earlier test left behind. setUp initialises mcpVars with
 * the application context and then builds an AppHost, whose server supplies the token and the /me
 * id used in the assertions. tearDown stops that host after every test. A test signs in by
 * assigning Luser.Token directly and then checks what Luser reports.
 */
package com.belnolio.mycloudplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.belnolio.mycloudplayer.AppHost;

import java.io.File;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signed-in user: the token makes the session, /me gives the user, logging out clears it all. */
@RunWith(RobolectricTestRunner.class)
public class LuserTest {
    private Context context;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        mcpVars.initApp(context);
        host = new AppHost(context);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void loginLoadsTheUserAndLogoutClearsTheSession() throws Exception {
        Luser.Logout();
        assertFalse(Luser.isLoggedIn());
        assertNull(Luser.getUser());
        assertEquals("", Luser.getId());

        // Assigning the server's token is enough to count as logged in; the id Luser reports must
        // then match the server's /me id.
        Luser.Token = host.server.getToken();
        assertTrue(Luser.isLoggedIn());
        assertEquals("Mira Holt", Luser.getUser().optString("username"));
        assertEquals(String.valueOf(host.server.getMeId()), Luser.getId());
        // A favourite in memory and a cached likes file give Logout something to clear; the last
        // two assertions check that both are gone.
        Luser.getFavorites().add("2001");
        HttpCache.writeToCacheJArray(context, "me_likes", new JSONArray().put(2001));

        Luser.Logout();
        assertFalse(Luser.isLoggedIn());
        assertNull(Luser.getUser());
        assertEquals(0, Luser.getFavoritesCount());
        assertFalse(new File(HttpCache.getF(context, "me_likes")).exists());
    }

    @Test
    public void adsShowWithoutTheProLicence() {
        Luser.Logout();
        // When no one is logged in, showAds follows mcpVars.adShowCounter: a value of 11 shows ads
        // and a value of 3 does not.
        mcpVars.adShowCounter = 11;
        assertTrue(Luser.showAds());
        mcpVars.adShowCounter = 3;
        assertFalse(Luser.showAds());

        // a signed-in user without the Pro app sees ads too; admins don't
        Luser.Token = host.server.getToken();
        Luser.UserId = "400000";
        Luser._isAdmin = 0;
        // The next assertion expects isProInstalled to find no Pro app here, which leaves
        // getLicence false.
        mcpVars.isProInstalled(Robolectric.buildActivity(Activity.class).get());
        assertFalse(mcpVars.getLicence());
        assertTrue(Luser.showAds());
        Luser._isAdmin = 1;
        assertFalse(Luser.showAds());
    }
}
