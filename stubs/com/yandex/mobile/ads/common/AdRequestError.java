/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), which no package registry
 * reachable here serves. Only the members the app calls. It does no real ads: nothing is
 * fetched from any network; a load succeeds with a plain placeholder unless noFill is set.
 */
package com.yandex.mobile.ads.common;

/**
 * The error passed to onAdFailedToLoad (InterstitialAd.noFill). The app reads none of its members.
 */
public final class AdRequestError {

    public AdRequestError() {
    }
}
