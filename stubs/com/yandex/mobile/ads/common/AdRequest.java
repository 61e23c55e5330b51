/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), which no package registry
 * reachable here serves. Only the members the app calls. It does no real ads: nothing is
 * fetched from any network; a load always succeeds with a plain placeholder.
 */
package com.yandex.mobile.ads.common;

/** An ad request; the placeholder ads need no targeting, so it carries nothing. */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
