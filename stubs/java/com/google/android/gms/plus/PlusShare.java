// Stand-in for Google+'s PlusShare (not served by any registry): builds the share intent for the Google+ app.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
    private PlusShare() {
    }

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage("com.google.android.apps.plus").setType("text/plain");

        public Builder(Activity launchingActivity) {
        }

        public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
            intent.putExtra("com.google.android.apps.plus.CALL_TO_ACTION_LABEL", label);
            intent.putExtra("com.google.android.apps.plus.CALL_TO_ACTION_URL", uri);
            intent.putExtra("com.google.android.apps.plus.CALL_TO_ACTION_DEEP_LINK_ID", deepLinkId);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            intent.putExtra("com.google.android.apps.plus.CONTENT_URL", uri);
            return this;
        }

        public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
            intent.putExtra("com.google.android.apps.plus.CONTENT_DEEP_LINK_ID", deepLinkId);
            intent.putExtra("com.google.android.apps.plus.CONTENT_DEEP_LINK_METADATA_TITLE", title);
            intent.putExtra("com.google.android.apps.plus.CONTENT_DEEP_LINK_METADATA_DESCRIPTION", description);
            intent.putExtra("com.google.android.apps.plus.CONTENT_DEEP_LINK_METADATA_THUMBNAIL_URL", thumbnailUri);
            return this;
        }

        public Intent getIntent() {
            return new Intent(intent);
        }
    }
}
