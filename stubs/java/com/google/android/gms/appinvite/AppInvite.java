// Stand-in for App Invites' AppInvite (not served by any registry): only the Api token this app uses.
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Api;

public final class AppInvite {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("AppInvite.API");

    private AppInvite() {
    }
}
