/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), which no package registry
 * reachable here serves. Only the members the app calls. It does no real ads: nothing is
 * fetched from any network; a load always succeeds with a plain placeholder.
 */
package com.yandex.mobile.ads.banner;

/** A banner size in dp; BannerAdView gives its placeholder this size. */
public final class AdSize {

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
