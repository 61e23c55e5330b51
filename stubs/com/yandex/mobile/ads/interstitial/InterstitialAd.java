/*
 * Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), which no package registry
 * reachable here serves. Only the members the app calls. It does no real ads: nothing is
 * fetched from any network; a load succeeds with a plain placeholder unless noFill is set.
 */
package com.yandex.mobile.ads.interstitial;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

/**
 * A full-screen ad. loadAd reports onAdLoaded on the main thread, to the listener set by then
 * (the app sets it right after loadAd). show() puts up a full-screen Dialog with a solid
 * colour, the word "Реклама" and a "Закрыть" button, and reports onAdShown. Closing it (the
 * button, the back key, or dismiss() on the dialog, e.g. ShadowDialog.getLatestDialog() in a
 * test) reports onAdDismissed. destroy() drops the listener, a pending load and a shown ad.
 */
public class InterstitialAd {

    /** A setting: the ad network has no ad to give, so every load reports onAdFailedToLoad. */
    public static boolean noFill = false;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdEventListener listener;
    private boolean loaded;
    private boolean destroyed;
    private Dialog dialog;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /** The placeholder is the same for every block, so the id is not needed. */
    public void setBlockId(String blockId) {
    }

    public void setInterstitialAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (noFill) {
                    if (listener != null) {
                        listener.onAdFailedToLoad(new AdRequestError());
                    }
                    return;
                }
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    /** Shows the loaded ad once; does nothing if none is loaded. */
    public void show() {
        if (!loaded || destroyed) {
            return;
        }
        loaded = false;

        final Dialog shown = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.rgb(63, 81, 181));

        TextView label = new TextView(context);
        label.setText("Реклама");
        label.setTextColor(Color.WHITE);
        label.setTextSize(32);
        root.addView(label, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        Button close = new Button(context);
        close.setText("Закрыть");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shown.dismiss();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        shown.setContentView(root);
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dialog == shown) {
                    dialog = null;
                }
                if (listener != null) {
                    listener.onAdDismissed();
                }
            }
        });
        dialog = shown;
        shown.show();
        if (listener != null) {
            listener.onAdShown();
        }
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
        if (dialog != null) {
            Dialog shown = dialog;
            dialog = null;
            shown.dismiss();
        }
    }
}
