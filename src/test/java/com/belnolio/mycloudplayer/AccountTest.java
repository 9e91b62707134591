/*
 * Exercises, under Robolectric, the account flows and the app's own pages: the browser connect
 * login and its redirect back, picking an account of the official type, the signed-in header
 * checked against the test server's /me reply, invites from the queue's row menu, and the
 * rate-and-support page's community, contact, translate, Pro and rate actions. Each test gets a
 * fresh AppHost and a saved one-track queue, most start MainActivity through
 * AppHost.startFromSplash, then drive views by clicks and inspect the intents the shadow activity
 * recorded instead of letting them run. Helpers find views by their text, route started intents
 * through the package manager before building the target activity, and read the message of the
 * latest alert dialog.
 */
package com.belnolio.mycloudplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belnolio.mycloudplayer.AppHost.waitFor;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belnolio.mycloudplayer.fragmentpagers.RateSupportFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.ConnectFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.MenuItemView;
import com.google.android.gms.ads.AdView;
import com.lorralix.android.transcommusdk.CreateAccountActivity;
import com.lorralix.android.transcommusdk.LoginActivity;
import com.lorralix.android.transcommusdk.TranslateActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account and the app's own pages: login, the logged-in header, Google+, invites, contact, translate, Pro, rate. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Application app;
    private AppHost host;
    /**
     * Set inside each test by startFromSplash or connect; the two tests that only launch
     * activities directly leave it null, so rateAndSupport may only run after it is assigned.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new AppHost(app);
        mcpVars.initApp(app);
        // Queue of track 2003 at position 0, saved before any activity starts so the app finds it
        // on launch; the invite test expects this id in its deep link.
        AppHost.saveQueue(app, 0, 2003);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so what setUp's AppHost started does not outlive the test.
        host.stop();
    }

    /**
     * Depth-first search that returns the first TextView, Buttons included as subclasses, whose
     * text equals the given text exactly; children are tried in order and null comes back when
     * nothing matches, which the contact test asserts against before clicking.
     */
    private static View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Starts what the app started, after resolving it through the package manager as the phone would. */
    private <A extends Activity> A launch(Class<A> cls, Intent started) {
        // Resolving first proves the manifest routes this intent to cls; a wrong target fails here
        // instead of the activity being built regardless.
        assertEquals(cls.getName(), app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    private void waitForMessage(String text) throws InterruptedException {
        // Compares from the expected text's side, so the null returned while no dialog shows
        // simply keeps waiting.
        waitFor(() -> text.equals(visibleMessage()));
    }

    private String visibleMessage() {
        // Only the newest dialog counts: null when none was shown or it is no longer showing, so a
        // dismissed one never matches.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }

    /** The Rate & support screen from the menu. */
    private RateSupportFragment rateAndSupport() throws InterruptedException {
        main.findViewById(R.id.miRate).performClick();
        // Both buttons must be in the tree before callers click them or look up the fragment.
        waitFor(() -> main.findViewById(R.id.btnRate) != null && main.findViewById(R.id.btnBuyPro) != null);
        // Whatever sits in the fragMain container is cast, so another fragment there fails with a
        // ClassCastException.
        return (RateSupportFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragMain);
    }

    /** Starts the app, opens the login screen and presses Connect with the accounts permission; what that starts. */
    private Intent connect() throws InterruptedException {
        main = AppHost.startFromSplash();
        main.findViewById(R.id.llBtnLogin).performClick();
        waitFor(() -> main.getCurrentFragment() instanceof ConnectFragment);
        // Granted after the connect page shows and just before the press, so Connect runs while
        // the accounts permission is held.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        main.findViewById(R.id.btnConnect).performClick();
        // peek only looks; the get below consumes the intent, so later peeks see only starts made
        // after this one.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void loginOpensTheConnectPageAndADeniedRedirectKeepsTheUserOut() throws Exception {
        Intent browser = connect();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String page = browser.getDataString();
        // The page must be the test server's /connect with the URL-encoded app scheme as redirect
        // target; startsWith leaves the remaining query parameters free.
        assertTrue(page, page.startsWith(host.server.getBaseUrl() + "/connect?redirect_uri=mycloudplayer%3A%2F%2Fconnect"));

        // the user refuses on the service's page
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mycloudplayer://connect#error=access_denied&error_description=denied")));
        // Runs the main looper's posted work for a second so the refusal is fully handled before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", Luser.Token);
        // No token is stored either in memory or in the MyCloudPlayer preferences.
        assertEquals("", app.getSharedPreferences("MyCloudPlayer", 0).getString("token", ""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.llBtnLogin).getVisibility());

        // the user allows it: the page sends the browser back with a token
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // With redirects off, the server's redirect back to the app stays readable in Location;
        // getHeaderField sends the request.
        c.setInstanceFollowRedirects(false);
        String back = c.getHeaderField("Location");
        c.disconnect();
        // Delivered as the browser would hand the redirect to the app.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
        waitFor(() -> main.findViewById(R.id.llBtnLogin).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llLogged).getVisibility());
        waitFor(() -> "Mira Holt".equals(((TextView) main.findViewById(R.id.smBtnLoggedUser)).getText().toString()));
    }

    @Test
    public void theAccountPickedOfTheOfficialAppsSignsIn() throws Exception {
        AccountManager am = AccountManager.get(app);
        // Two accounts of the official type, each holding access_token "token-" plus its name.
        shadowOf(am).addAuthenticator(ConnectFragment.ACCOUNT_TYPE);
        for (String name : new String[]{"first", "second"}) {
            Account a = new Account(name, ConnectFragment.ACCOUNT_TYPE);
            shadowOf(am).addAccount(a);
            am.setAuthToken(a, "access_token", "token-" + name);
        }
        Intent chooser = connect();
        // The picker's answer names "second", so the start that follows must carry exactly that
        // account's token after the fragment mark.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "second"));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ConnectFragment.REDIRECT_URI + "#access_token=token-second", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void loggedInHeaderShowsTheUserAndTheCountsFromMe() throws Exception {
        // Set before startFromSplash so the app starts already signed in.
        Luser.Token = host.server.getToken();
        // Fetches /me directly so the expected values come from the server, independent of what
        // the app shows.
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.getBaseUrl() + "/me?oauth_token=" + Luser.Token).openConnection();
        JSONObject me;
        try (InputStream in = c.getInputStream()) {
            me = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
        main = AppHost.startFromSplash();
        MenuItemView followers = main.findViewById(R.id.miFollowers), followings = main.findViewById(R.id.miFollowings);
        TextView name = main.findViewById(R.id.smBtnLoggedUser);
        // Name and both counters fill in asynchronously; all three must be ready before comparing.
        waitFor(() -> name.getText().length() > 0 && followers.mValue.getVisibility() == View.VISIBLE
                && followings.mValue.getVisibility() == View.VISIBLE);
        assertEquals(me.getString("username"), name.getText().toString());
        assertEquals(me.getString("full_name"), ((TextView) main.findViewById(R.id.smBtnLoggedUserSub)).getText().toString());
        // Counts are compared as decimal text, e.g. a followers_count of 12 must show "12".
        assertEquals("" + me.getInt("followers_count"), followers.mValue.getText().toString());
        assertEquals("" + me.getInt("followings_count"), followings.mValue.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.llBtnLogin).getVisibility());
    }

    @Test
    public void plusOneButtonIsShownAndTheCommunityLinkOpens() throws Exception {
        main = AppHost.startFromSplash();
        assertEquals(View.VISIBLE, main.mPlusOneAppButton.getVisibility());
        RateSupportFragment screen = rateAndSupport();
        // Finds the community entry by its label text; a missing label throws here on the null
        // view.
        byText(screen.getView(), main.getString(R.string.google_plus)).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The opened link must be a community page; only the prefix is fixed.
        assertTrue(link.getDataString(), link.getDataString().startsWith("https://plus.google.com/communities/"));
    }

    @Test
    public void inviteIsStartedAndItsResultsAreHandled() throws Exception {
        main = AppHost.startFromSplash();
        // the share submenu's invite entry on the playing track's row of the queue
        RoboMenu items = new RoboMenu(main);
        main.onCreateContextMenu((ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (p, m, a) -> m.getName().startsWith("setHeader") ? p : m.invoke(items, a)),
                main.mDslv, new AdapterView.AdapterContextMenuInfo(main.mDslv, 0, 0));
        // A fresh RoboMenuItem carries only the id, so the handler acts on the id alone.
        main.onContextItemSelected(new RoboMenuItem(54));
        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        // The request code the invite result must later come back with.
        assertEquals(main.REQUEST_INVITE, sent.requestCode);
        assertEquals(main.getString(R.string.invitation_cta), sent.intent.getCharSequenceExtra("com.google.android.gms.appinvite.CALL_TO_ACTION_TEXT").toString());
        // The invite message is the current track's title.
        assertEquals(mcpVars.getCurrentTrack().optString("title"), sent.intent.getCharSequenceExtra("com.google.android.gms.appinvite.MESSAGE").toString());
        // The deep link ends with the queued track's id, 2003 from setUp.
        assertTrue(String.valueOf(sent.intent.getParcelableExtra("com.google.android.gms.appinvite.DEEP_LINK")).endsWith("?id=2003"));

        // A success with two invitation ids, then a cancel with no data; both must be handled
        // without finishing the activity.
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", new String[] {"a1", "b2"}));
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());
    }

    @Test
    public void contactButtonWritesAMailToTheFeedbackAddress() throws Exception {
        main = AppHost.startFromSplash();
        RateSupportFragment screen = rateAndSupport();
        Button contact = (Button) byText(screen.getView(), main.getString(R.string.contact_us));
        assertNotNull("no Contact us button", contact);
        contact.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@musicapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The subject has two spaces before the version, e.g. versionName "1.0" gives "Android App
        // Feedback  v1.0".
        assertEquals("Android App Feedback  v" + version, mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void translateStartsWithTheApplicationCodeAndShowsTheConnectionError() throws Exception {
        main = AppHost.startFromSplash();
        RateSupportFragment screen = rateAndSupport();
        byText(screen.getView(), main.getString(R.string.lbl_translate)).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The started intent must carry a non-empty application code.
        assertTrue(started.getStringExtra("ApplicationCode").length() > 0);
        TranslateActivity translate = launch(TranslateActivity.class, started);
        // The launched activity must report the connection failure in a dialog.
        waitForMessage("Could not connect to the server. Check your connection and try again.");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work run, after which the activity must be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(translate.isFinishing());
    }

    @Test
    public void translationLoginIsRefusedAndSignUpChecksTheName() throws Exception {
        // as TranslateActivity asks for it after the service refused the stored credentials
        LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("LoginReason", 3));
        // The view with id 6 starts disabled and is enabled once the views with ids 3 and 5 hold
        // text.
        Button ok = login.findViewById(6);
        assertFalse(ok.isEnabled());
        ((EditText) login.findViewById(3)).setText("translator");
        ((EditText) login.findViewById(5)).setText("secret1");
        assertTrue(ok.isEnabled());
        ok.performClick();
        waitForMessage("Wrong user name or password.");
        // A refused login shows its message and leaves the screen open for another try.
        assertFalse(login.isFinishing());

        login.findViewById(7).performClick();
        // The intent the view with id 7 started for a result is launched through the package
        // manager.
        CreateAccountActivity signUp = launch(CreateAccountActivity.class, shadowOf(login).getNextStartedActivityForResult().intent);
        ((EditText) signUp.findViewById(3)).setText("abc");
        signUp.findViewById(14).performClick();
        // "abc" is 3 characters, below the 5 to 20 range, so the length rule fires.
        assertEquals("The user name must be 5 to 20 characters long.", visibleMessage());
        // Dismissed so that, if no new dialog appeared, visibleMessage would give null rather than
        // this old message.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) signUp.findViewById(3)).setText("abc_def");
        signUp.findViewById(14).performClick();
        assertEquals("The user name may only contain letters and digits.", visibleMessage());
    }

    @Test
    public void unpaidAppShowsAdsOnTheSupportPageAndBuyProOpensTheProPage() throws Exception {
        main = AppHost.startFromSplash();
        // Pro is not installed in this setup, so the ad-supported layout is expected.
        assertFalse(mcpVars.ProInstalled);
        assertEquals(View.VISIBLE, main.findViewById(R.id.miRate).getVisibility());
        rateAndSupport();
        assertTrue(main.findViewById(R.id.adViewBanner) instanceof AdView);
        assertTrue(main.findViewById(R.id.adViewRect) instanceof AdView);
        main.findViewById(R.id.btnBuyPro).performClick();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName() + "pro", market.getDataString());
    }

    @Test
    public void rateOpensTheAppsStorePage() throws Exception {
        main = AppHost.startFromSplash();
        RateSupportFragment screen = rateAndSupport();
        // The first page of the support pager is the rating page.
        assertEquals(main.getString(R.string.rate), screen.mViewPager.getAdapter().getPageTitle(0).toString());
        main.findViewById(R.id.btnRate).performClick();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store link uses the app's own package name, without the Pro suffix.
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
    }
}
