/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), which no package registry
 * reachable here serves. Only the members the app calls. It does no real ads: nothing is
 * fetched from any network; a load always succeeds with a plain placeholder.
 */
package com.yandex.mobile.ads.banner;

import com.yandex.mobile.ads.common.AdRequestError;

public interface BannerAdEventListener {

    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    void onLeftApplication();

    void onReturnedToApplication();
}
