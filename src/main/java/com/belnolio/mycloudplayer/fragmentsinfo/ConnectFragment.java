package com.belnolio.mycloudplayer.fragmentsinfo;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belnolio.mycloudplayer.MainActivity;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentstemplates.SlidingFragment;
import com.belnolio.mycloudplayer.utils.Sc;

/**
 * "Connect your account" screen. Signs in with the account of the service's official app when the
 * device has one (AccountManager token), otherwise with the service's OAuth page in the browser,
 * which returns to REDIRECT_URI with "#access_token=..." for MainActivity.CheckToken.
 */
public class ConnectFragment extends SlidingFragment implements View.OnClickListener {
    /** Account type of the service's official app. */
    public static final String ACCOUNT_TYPE = "com.soundcloud.android.account";
    /** Token type that app's authenticator gives out. */
    static final String TOKEN_TYPE = "access_token";
    /** Where the OAuth page sends the browser back (MainActivity's VIEW filter). */
    public static final String REDIRECT_URI = "mycloudplayer://connect";

    public AccountManager mAccountManager;
    private boolean permissionAsked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountManager = AccountManager.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.connect, container, false);
        v.findViewById(R.id.btnConnect).setOnClickListener(this);
        setTitle(R.string.login);
        return v;
    }

    @Override
    public void onClick(View view) {
        onSCConnectClick(view);
    }

    /**
     * The connect button (also called again once the user allowed this app the account's
     * token). Without the accounts permission the activity asks for it and calls
     * getSCAccountAsync when granted; if it was refused, the browser login is used.
     */
    public void onSCConnectClick(View view) {
        if (activity.requireAccountsPermissions()) {
            getSCAccountAsync();
        } else if (permissionAsked
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS)) {
            openBrowserLogin();
        } else {
            permissionAsked = true;
        }
    }

    /** Looks up the official app's accounts: none → browser, one → its token, more → a picker. */
    public void getSCAccountAsync() {
        new AsyncTask<Void, Void, Account[]>() {
            @Override
            protected Account[] doInBackground(Void... params) {
                try {
                    return mAccountManager.getAccountsByType(ACCOUNT_TYPE);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new Account[0];
                }
            }

            @Override
            protected void onPostExecute(Account[] accounts) {
                if (!isAdded()) return;
                if (accounts.length == 0) {
                    openBrowserLogin();
                } else if (accounts.length == 1) {
                    onSCConnect(accounts[0]);
                } else {
                    // The activity checks the picked account and then calls onSCConnect.
                    activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                            new String[]{ACCOUNT_TYPE}, false, null, null, null, null), activity.ACCOUNT_CODE);
                }
            }
        }.execute();
    }

    /**
     * Asks the given account of the official app (the only one, or the one picked) for an access
     * token. The first time the account's app wants the user's consent: its screen returns to the
     * activity (AUTHORIZATION_CODE), which calls onSCConnectClick again.
     */
    public void onSCConnect(Account account) {
        mAccountManager.getAuthToken(account, TOKEN_TYPE, null, false, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle result = future.getResult();
                    String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                    Intent consent = result.getParcelable(AccountManager.KEY_INTENT);
                    if (token != null && token.length() > 0) {
                        signIn(token);
                    } else if (consent != null) {
                        activity.startActivityForResult(consent, activity.AUTHORIZATION_CODE);
                    } else {
                        openBrowserLogin();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    openBrowserLogin();
                }
            }
        }, null);
    }

    /** Hands the token to MainActivity the way the browser redirect does. */
    private void signIn(String token) {
        Intent i = new Intent(activity, MainActivity.class);
        i.setData(Uri.parse(REDIRECT_URI + "#access_token=" + token));
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    /** The service's OAuth page (on the API base, with the app's client id) in the browser. */
    public void openBrowserLogin() {
        if (!isAdded()) return;
        String url = Sc.formatScUrl("/connect?redirect_uri=" + Uri.encode(REDIRECT_URI)
                + "&response_type=token&scope=non-expiring&display=popup");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
        }
    }
}
