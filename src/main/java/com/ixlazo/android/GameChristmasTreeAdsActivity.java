/*
 * A waiting screen that shows an interstitial ad and then asks the server for a reward, ending on
 * the tree screen either way. Opened without the "refresh" extra, it waits 5 s and loads the
 * interstitial. A loaded ad is shown, a per-second counter starts, and a jump to the tree screen
 * is queued for 15 s. Dismissing the ad restarts this activity with "refresh", which waits 5 s and
 * posts the stored token, app version and a random key to the server. The reply opens the tree
 * screen with success or error extras. A banner loads on its own and appears only once loaded, and
 * the shared handler holds every delayed step so they can be cancelled together.
 */
package com.ixlazo.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class GameChristmasTreeAdsActivity extends AppCompatActivity {

    /**
     * Assigned at construction and again in onCreate; onCreate passes it to
     * enableActivityAutoTracking.
     */
    MandarinApp app = MandarinApp.getInstance();
    /**
     * Base URL from the api_url string resource, read in onCreate; getReward appends
     * "/games/christmas_tree.php", so it must be set before the 5 s step runs.
     */
    String api_url;
    /** Yandex ADS **/
    private AdRequest mAdRequest, mBannerAdRequest;

    /**
     * Banner view looked up in onCreate and released in onDestroy.
     */
    private BannerAdView mAdView;

    /**
     * Created only on the path without the "refresh" extra, by initInterstitialAd; on the reward
     * path it stays null.
     */
    private InterstitialAd mInterstitialAd;

    // Runs this screen's delayed steps and the ad timer, so they can be stopped.
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_christmas_tree_ads);

        this.getSupportActionBar().hide();

        Window w = this.getWindow();

        // Below Lollipop and on M exactly the status bar is hidden with the fullscreen flag; on
        // Lollipop, Lollipop MR1 and N or later it stays visible and is painted dark. The first
        // branch keeps setStatusBarColor, which needs API 21, off older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.parseColor("#0d0d0d"));
        }

        Resources res = getResources();
        api_url = res.getString(R.string.api_url);

        app = MandarinApp.getInstance();

        // Yandex Metrica
        // Создание расширенной конфигурации.
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(res.getString(R.string.yandex_metrika_api_key)).build();
        // Инициализация AppMetrica SDK.
        YandexMetrica.activate(getApplicationContext(), config);
        // Отслеживание активности пользователей.
        YandexMetrica.enableActivityAutoTracking(app);

        /** Yandex ADS **/
        //Banner
        mAdView = findViewById(R.id.banner_view);
        // initBannerView must run before refreshBannerAd, because it builds mBannerAdRequest and
        // attaches the listener that loadAd relies on.
        initBannerView();
        refreshBannerAd();

        final TextView progress_bar_text = findViewById(R.id.progress_bar_text);
        // Only refreshActivity sets this extra; any non-null value selects the reward path, not
        // just "1".
        String refresh = getIntent().getStringExtra("refresh");
        progress_bar_text.setText("Ищем подарок \n Пожалуйста, подождите...");

        // Trace: the first visit has no extra, so 5 s later initInterstitialAd runs; after the ad
        // is dismissed, refreshActivity restarts with refresh "1", so 5 s later getReward(null)
        // sends the request.
        if(refresh != null) {
            progress_bar_text.setText("Отправляем подарок \n Пожалуйста, подождите...");
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    getReward(null);
                }
            }, 5000 );
        } else {
            progress_bar_text.setText("Ищем подарок \n Пожалуйста, подождите...");
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    initInterstitialAd();
                }
            }, 5000 );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending runnable: the 5 s step, the 15 s jump and the
        // per-second timer, so none of them runs after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        mAdView.destroy();
    }

    /** Yandex ADS **/
    private final BannerAdEventListener mBannerAdEventListener = new BannerAdEventListener() {
        @Override
        public void onAdLoaded() {
            // The wrapper is revealed together with the banner, which refreshBannerAd left
            // invisible.
            LinearLayout banner_wrap = findViewById(R.id.banner_view_wrap);

            mAdView.setVisibility(View.VISIBLE);
            banner_wrap.setVisibility(View.VISIBLE);
        }

        // A failed banner load leaves the banner invisible and changes nothing else on screen.
        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
        }

        @Override
        public void onLeftApplication() {
        }

        @Override
        public void onReturnedToApplication() {
        }
    };

    /**
     * Loads the banner with the request built by initBannerView; the listener reveals it only on
     * success.
     */
    private void refreshBannerAd() {
        // Баннер скрыт до загрузки
        mAdView.setVisibility(View.INVISIBLE);

        mAdView.loadAd(mBannerAdRequest);
    }

    private void initBannerView() {
        mAdView.setBlockId("YOUR_BANNER_BLOCK_ID");
        mAdView.setAdSize(new AdSize(400,400));

        mBannerAdRequest = new AdRequest.Builder()
                .build();

        // The listener is attached here, before refreshBannerAd calls loadAd, so the load result
        // always reaches it.
        mAdView.setBannerAdEventListener(mBannerAdEventListener);
    }

    /**
     * Runs once, 5 s after onCreate on the non-refresh path; the listener is attached just after
     * loadAd is started.
     */
    private void initInterstitialAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setBlockId("YOUR_INTERSTITIAL_BLOCK_ID");

        mAdRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(mAdRequest);

        mInterstitialAd.setInterstitialAdEventListener(mInterstitialAdEventListener);
    }

    /**
     * Every outcome leaves this screen: loaded shows the ad and queues the 15 s jump, failed opens
     * the tree screen with an error, and dismissed restarts on the reward path.
     */
    private InterstitialAdEventListener mInterstitialAdEventListener = new InterstitialAdEventListener() {
        @Override
        public void onAdLoaded() {
            // timerSeconds reschedules itself every second until the ad is dismissed or this
            // screen is destroyed.
            mInterstitialAd.show();

            timerSeconds();

            /**
             * Через 15 секунд после показа рекламы
             * перенаправляем на экран ёлки
             */
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The tree screen opens 15000 ms after the ad loaded, unless the ad was
                    // dismissed by then (onAdDismissed cancels this).
                    Intent intent = new Intent(GameChristmasTreeAdsActivity.this, GameChristmasTreeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    GameChristmasTreeAdsActivity.this.startActivity(intent);
                }
            }, 15000 );
        }

        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
            // A failed ad load opens the tree screen at once with error extras, and no reward
            // request is sent.
            Intent intent = new Intent(GameChristmasTreeAdsActivity.this, GameChristmasTreeActivity.class);
            intent.putExtra("error", "1");
            intent.putExtra("error_msg", "Под ёлкой ничего не оказалось :(");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            GameChristmasTreeAdsActivity.this.startActivity(intent);
        }

        @Override
        public void onAdShown() {
        }

        @Override
        public void onAdDismissed() {
            mInterstitialAd.destroy();
            // Stops the timer and the 15 s jump to the tree screen; the refresh below leads there.
            handler.removeCallbacksAndMessages(null);

            // Starts this screen again with the "refresh" extra, which leads to getReward after 5
            // s.
            refreshActivity(null);
        }

        @Override
        public void onLeftApplication() {
        }

        @Override
        public void onReturnedToApplication() {
        }

    };

    /**
     * Reads the integer in timer_seconds, writes it back plus one, and schedules itself again
     * after 1000 ms; for example "0" becomes "1" at once and "2" a second later. The field must
     * hold integer text, or parseInt throws NumberFormatException, for example on empty text.
     */
    private void timerSeconds() {
        EditText timer_seconds = findViewById(R.id.timer_seconds);
        int counter = Integer.parseInt(timer_seconds.getText().toString());

        timer_seconds.setText(String.valueOf(counter + 1));

        int SECOND = 1000;

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                timerSeconds();
            }
        }, SECOND );
    }

    /**
     * The View parameter fits the layout click-handler signature and is not used; onAdDismissed
     * calls it with null.
     */
    public void refreshActivity(View view)
    {
        Intent intent = new Intent(GameChristmasTreeAdsActivity.this, GameChristmasTreeAdsActivity.class);
        intent.putExtra("refresh", "1");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        GameChristmasTreeAdsActivity.this.startActivity(intent);
    }

    public void backMainActivity(View view)
    {
        // With CLEAR_TOP, activities above an existing MainActivity in the task are finished, so
        // the way back lands on it.
        Intent intent = new Intent(GameChristmasTreeAdsActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        GameChristmasTreeAdsActivity.this.startActivity(intent);
    }

    /**
     * Collects the app version, the user agent, the stored token and a fresh random key, posts
     * them as a form, and opens the tree screen with the result. onCreate's reward path calls it
     * with null.
     */
    public void getReward(View view)
    {
        Context context = getApplicationContext();
        PackageManager manager = context.getPackageManager();
        String package_name = context.getPackageName();
        String version;

        try {
            PackageInfo info = manager.getPackageInfo(package_name, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, the server receives "0" as the version.
            version = "0";
        }

        String user_agent = System.getProperty("http.agent");

        SharedPreferences prefs = getSharedPreferences("users_data", MODE_PRIVATE);

        // A new value from generateRandomString(32) is sent as unique_key on each call.
        final String unique_key = RandomExample.generateRandomString(32);
        // When no token is stored, the literal "DEFAULT" is sent in its place.
        String access_token = prefs.getString("access_token", "DEFAULT");

        RequestBody requestBody = new FormBody.Builder()
                .add("unique_key", unique_key)
                .add("access_token", access_token)
                .add("v", version)
                .build();

        Request request = new Request.Builder()
                .url(api_url + "/games/christmas_tree.php")
                .header("User-Agent", user_agent)
                .post(requestBody)
                .build();


        OkHttpClient client = new OkHttpClient();

        // enqueue returns at once; OkHttp invokes the callback on a background thread, so each
        // branch switches to the UI thread before touching views or starting activities.
        client.newCall(request).enqueue(new Callback() {

            // On a network failure the tree screen opens with the network error.
            @Override
            public void onFailure(final Call call, IOException e) {
                GameChristmasTreeAdsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(GameChristmasTreeAdsActivity.this, GameChristmasTreeActivity.class);
                        intent.putExtra("error", "1");
                        // Unlike the ad-failure path, this intent carries no CLEAR_TOP or NEW_TASK
                        // flags.
                        intent.putExtra("error_msg", getString(R.string.network_error));
                        GameChristmasTreeAdsActivity.this.startActivity(intent);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                GameChristmasTreeAdsActivity.this.runOnUiThread(new Runnable() {
                    // The field initializer runs when the Runnable is built, on OkHttp's callback
                    // thread, so the body is read off the main thread; an IOException from
                    // string() leaves onResponse before anything is posted.
                    String result = response.body().string();

                    @Override
                    public void run() {
                        try {
                            //Creating a json parser
                            JSONParser parser = new JSONParser();

                            JSONObject ob = (JSONObject) parser.parse(result);

                            String success_msg;

                            // Expected shapes are {"response":{"msg":...}} or
                            // {"error":{"error_msg":...}}. A missing key, a wrong type or
                            // unparsable text throws into the catch below, which opens the tree
                            // screen with the server error.
                            if(ob.get("response") != null) {

                                JSONObject response_data = (JSONObject) ob.get("response");
                                success_msg = response_data.get("msg").toString();

                                Intent intent = new Intent(GameChristmasTreeAdsActivity.this, GameChristmasTreeActivity.class);
                                intent.putExtra("success", "1");
                                intent.putExtra("success_msg", success_msg);
                                // On success the tree screen gets success "1" and the server's
                                // message.
                                GameChristmasTreeAdsActivity.this.startActivity(intent);

                            } else if(ob.get("error") != null) {

                                JSONObject error_data = (JSONObject) ob.get("error");
                                String error_msg = error_data.get("error_msg").toString();

                                Intent intent = new Intent(GameChristmasTreeAdsActivity.this, GameChristmasTreeActivity.class);
                                intent.putExtra("error", "1");
                                intent.putExtra("error_msg", error_msg);
                                GameChristmasTreeAdsActivity.this.startActivity(intent);
                            }

                        } catch (Exception e) {
                            Intent intent = new Intent(GameChristmasTreeAdsActivity.this, GameChristmasTreeActivity.class);
                            intent.putExtra("error", "1");
                            intent.putExtra("error_msg", getString(R.string.server_error));
                            GameChristmasTreeAdsActivity.this.startActivity(intent);
                        }
                    }
                });
            }
        });
    }

}
