// Stand-in for App Indexing's Action (not served by any registry): a schema.org action on a Thing.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action extends Thing {
    public static final class Builder extends Thing.Builder {
        private final String type;
        private Thing object;
        private String actionStatus;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(Thing object) {
            this.object = object;
            return this;
        }

        public Builder setActionStatus(String actionStatus) {
            this.actionStatus = actionStatus;
            return this;
        }

        @Override
        public Action build() {
            return new Action(type, name, url, object, actionStatus);
        }
    }

    private final String type;
    private final Thing object;
    private final String actionStatus;

    private Action(String type, String name, Uri url, Thing object, String actionStatus) {
        super(name, url);
        this.type = type;
        this.object = object;
        this.actionStatus = actionStatus;
    }

    /** An action of {@code type} on an object named {@code title}, found on the web at webUrl and in the app at appUri. */
    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        Builder builder = new Builder(type).setObject(new Thing.Builder().setName(title).setUrl(appUri).build());
        builder.setUrl(webUrl);
        return builder.build();
    }

    public String getType() {
        return type;
    }

    public Thing getObject() {
        return object;
    }

    public String getActionStatus() {
        return actionStatus;
    }
}
