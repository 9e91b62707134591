// Stand-in for Google Analytics' Tracker (not served by any registry).
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * There is no analytics service, so hits are built but never sent anywhere.
 */
public class Tracker {
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
    }
}
