/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), which no package registry
 * reachable here serves. Only the members the app calls. It does no real ads: nothing is
 * fetched from any network; a load always succeeds with a plain placeholder.
 */
package com.yandex.mobile.ads.common;

/**
 * The error passed to onAdFailedToLoad. The app reads none of its members, and the placeholder
 * loads of this stand-in never fail, so it is never created here.
 */
public final class AdRequestError {

    private AdRequestError() {
    }
}
