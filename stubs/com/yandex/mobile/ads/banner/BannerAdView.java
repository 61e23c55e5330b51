/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), which no package registry
 * reachable here serves. Only the members the app calls. It does no real ads: nothing is
 * fetched from any network; a load always succeeds with a plain placeholder.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.yandex.mobile.ads.common.AdRequest;

/**
 * A banner placed in layouts. It shows a solid block with the word "Реклама", sized by
 * setAdSize. loadAd reports onAdLoaded on the main thread, to the listener set at that time.
 */
public class BannerAdView extends TextView {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BannerAdEventListener listener;

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(255, 193, 7));
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
        setText("Реклама");
    }

    /** The placeholder is the same for every block, so the id is not needed. */
    public void setBlockId(String blockId) {
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinWidth(Math.round(adSize.width * density));
        setMinHeight(Math.round(adSize.height * density));
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /** Drops a pending load report and the listener, so the banner holds nothing of its screen. */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        listener = null;
    }

    public void loadAd(AdRequest adRequest) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }
}
