/*
 * Runs a reward flow in two passes of the same screen. On a plain launch it loads a banner at once
 * and an interstitial 9 s later. When the interstitial loads it is shown and a once-per-second
 * counter in an EditText starts, and on dismissal the counter picks between an early-close error
 * sent to MyChecksActivity and a restart of this activity with the "refresh" extra. The restarted
 * pass waits 9 s, then getReward posts check_id, reward type, access token and app version to the
 * API and opens MainActivity or MyChecksActivity with the server's message. One Handler carries
 * all delayed work, and onDestroy clears it.
 */
package com.ixlazo.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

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

public class mRewardedVideoActivity extends AppCompatActivity {

    /**
     * Set from the launch intent in getReward and read later in the response callback to pick the
     * destination screen.
     */
    String intent_reward_type;
    /**
     * Base URL from resources, set in onCreate before any request is built.
     */
    String api_url;
    MandarinApp app = MandarinApp.getInstance();
    private AdRequest mAdRequest;
    private AdRequest mBannerAdRequest;
    private InterstitialAd mInterstitialAd;
    private BannerAdView mAdView;
    // Runs the delayed steps and the ad timer, so onDestroy can stop them.
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mrewarded_video);

        getSupportActionBar().hide();

        Resources resources = this.getResources();
        api_url = resources.getString(R.string.api_url);

        app = MandarinApp.getInstance();

        // Activates AppMetrica with the key from resources and turns on activity tracking for the
        // application object.
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(resources.getString(R.string.yandex_metrika_api_key)).build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(app);

        mAdView = findViewById(R.id.banner_view);
        // Sets the block, size, request and listener, which refreshBannerAd then uses to load.
        initBannerView();
        refreshBannerAd();

        Intent intent = getIntent();
        // Only the presence of "refresh" matters, not its value. refreshActivity sets it after an
        // interstitial was watched long enough.
        String refresh = intent.getStringExtra("refresh");
        if (refresh != null) {
            // Both branches wait 9000 ms on the shared handler, so leaving the screen sooner
            // cancels the step through onDestroy.
            handler.postDelayed(new Runnable() {
                public void run() {
                    getReward(null);
                }
            }, 9000);

        }else{
            handler.postDelayed(new Runnable() {
                public void run() {
                    initInterstitialAd();
                }
            }, 9000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, including the 9 s steps and the
        // running timer.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Ticks once per 1000 ms and reschedules itself until onDestroy stops it. The elapsed whole
     * seconds live only in the EditText's text, which must always parse as an int.
     */
    private void timerSeconds(){
        EditText timer_seconds = findViewById(R.id.timer_seconds);
        // If the field starts at 0, the first tick, 1 s after onAdLoaded, writes 1, and 3 s after
        // it the field reads 3.
        int time = Integer.parseInt(timer_seconds.getText().toString());
        time = time + 1;
        String time_str = String.valueOf(time);
        timer_seconds.setText(time_str);

        handler.postDelayed(new Runnable() {
            public void run() {
                timerSeconds();
            }
        }, 1000);
    }

    private void refreshBannerAd() {
        // The banner stays hidden until onAdLoaded shows it. A failed load leaves it invisible.
        mAdView.setVisibility(View.INVISIBLE);
        // Needs mBannerAdRequest, so initBannerView must run first, as in onCreate.
        mAdView.loadAd(mBannerAdRequest);
    }

    private void initBannerView() {
        mAdView.setBlockId("YOUR_BANNER_BLOCK_ID");
        mAdView.setAdSize(new AdSize(400, 400));
        // Создание объекта таргетирования рекламы
        mBannerAdRequest = new AdRequest.Builder().build();
        // Установка слушателя событий
        mAdView.setBannerAdEventListener(mBannerAdEventListener);
    }

    // Создание слушателя событий
    private final BannerAdEventListener mBannerAdEventListener = new BannerAdEventListener() {
        @Override
        public void onAdLoaded() {
            // Если загрузка рекламы прошла успешно
            LinearLayout banner_view_wrap = findViewById(R.id.banner_view_wrap);
            mAdView.setVisibility(View.VISIBLE);
            banner_view_wrap.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdFailedToLoad(AdRequestError error) {
            // Если произошла ошибка
        }

        @Override
        public void onLeftApplication() {
            // Если пользователь нажал на рекламу и ушел из приложения
        }

        @Override
        public void onReturnedToApplication() {
            // Если пользователь вернулся в приложение после просмотра landing page
        }
    };

    private void initInterstitialAd() {
        // A new interstitial is built per call. onCreate calls this once, and only on the first
        // pass.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setBlockId("YOUR_INTERSTITIAL_BLOCK_ID");

        // Создание объекта таргетирования рекламы
        mAdRequest = new AdRequest.Builder().build();

        // Загрузка объявления
        mInterstitialAd.loadAd(mAdRequest);

        // Установка слушателя событий
        mInterstitialAd.setInterstitialAdEventListener(mInterstitialAdEventListener);
    }

    /**
     * Drives the first pass: a load shows the ad and starts the timer, a failed load leaves for
     * MainActivity, and a dismissal checks the timer.
     */
    private InterstitialAdEventListener mInterstitialAdEventListener = new InterstitialAdEventListener() {
        @Override
        public void onAdLoaded() {
            // Показ объявления, когда оно загружено
            mInterstitialAd.show();
            // Starts counting 1 s after show is called, so the field tracks roughly how many whole
            // seconds the ad stayed open.
            handler.postDelayed(new Runnable() {
                public void run() {
                    timerSeconds();
                }
            }, 1000);
        }

        @Override
        public void onAdFailedToLoad(AdRequestError error) {
            // Показ ошибки, если объявление не загрузилось
            Intent intent = new Intent(mRewardedVideoActivity.this, MainActivity.class);
            intent.putExtra("mrewarded_video_error", "1");
            intent.putExtra("mrewarded_video_error_msg", "В данный момент не удалось зачислить кэшбэк. Пожалуйста, попробуйте позже.");
            // NEW_TASK with CLEAR_TASK finishes every activity in the task, this one included, so
            // Back cannot return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mRewardedVideoActivity.this.startActivity(intent);
        }

        @Override
        public void onAdShown() {
            // Когда объявление показано
        }

        @Override
        public void onAdDismissed() {
            // Когда объявление закрыто
            mInterstitialAd.destroy();

            // The timer is still running at this point. Only onDestroy stops it, once the next
            // screen clears the task.
            EditText timer_seconds = findViewById(R.id.timer_seconds);
            int time = Integer.parseInt(timer_seconds.getText().toString());
            // Example: a dismissal when the field reads 2 takes the error path, while 3 or more
            // restarts the screen for the reward request.
            if (time < 3) {
                //Слишком быстро покинули страницу
                Intent intent = new Intent(mRewardedVideoActivity.this, MyChecksActivity.class);
                intent.putExtra("mrewarded_video_error", "1");
                intent.putExtra("mrewarded_video_error_msg", "Вы слишком быстро покинули страницу. " +
                        "Нельзя закрывать окно ранее, чем за 3 секунды. " +
                        "Попробуйте снова.");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mRewardedVideoActivity.this.startActivity(intent);
            }else{
                // Forwards this pass's check_id and reward_type to the restarted pass, which sends
                // them in getReward.
                Intent intent = getIntent();
                String check_id = intent.getStringExtra("check_id");
                String reward_type = intent.getStringExtra("reward_type");
                refreshActivity(null, check_id, reward_type);
            }
        }

        @Override
        public void onLeftApplication() {
            // Когда пользователь нажал на рекламу и ушел из приложения
        }

        @Override
        public void onReturnedToApplication() {
            // Когда пользователь вернулся в приложение после просмотра landing page
        }
    };

    public void refreshActivity(View v, String check_id, String reward_type) {
        // Restarts this activity with the "refresh" extra. Clearing the task destroys the current
        // instance, whose onDestroy cancels its timer.
        Intent intent = new Intent(mRewardedVideoActivity.this, mRewardedVideoActivity.class);
        intent.putExtra("check_id", check_id);
        intent.putExtra("reward_type", reward_type);
        intent.putExtra("refresh", "1");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The single View parameter matches an android:onClick handler. It clears the task and opens
     * MainActivity.
     */
    public void backMainActivity(View v){
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The view is not used, which is why onCreate passes null after the 9 s delay.
     */
    public void getReward(View v){
        Context context = getApplicationContext();
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        String version = "";
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The version name is sent as "v", or "0" when the package lookup fails.
            version = "0";
        }
        String userAgent = System.getProperty("http.agent");

        SharedPreferences prefs_users_data = getSharedPreferences("users_data", Context.MODE_PRIVATE);
        // "DEFAULT" is sent when no token is stored.
        String access_token = prefs_users_data.getString("access_token", "DEFAULT");

        Intent intent = getIntent();
        String check_id = intent.getStringExtra("check_id");
        intent_reward_type = intent.getStringExtra("reward_type");

        RequestBody requestBody = new FormBody.Builder()
                .add("check_id", check_id)
                .add("type", intent_reward_type)
                .add("access_token", access_token)
                .add("v", version)
                .build();

        Request request = new Request.Builder()
                .url(api_url + "/checks/bonus.php")
                .header("User-Agent", userAgent)
                .post(requestBody)
                .build();

        // A new client per call. enqueue runs the request off the main thread, which is why both
        // callbacks post to the UI thread.
        OkHttpClient okHttpClient = new OkHttpClient();
        final Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // A network failure leads to My checks with the network error.
                mRewardedVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mRewardedVideoActivity.this, MyChecksActivity.class);
                        intent.putExtra("mrewarded_video_error", "1");
                        intent.putExtra("mrewarded_video_error_msg", getString(R.string.network_error));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mRewardedVideoActivity.this.startActivity(intent);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                mRewardedVideoActivity.this.runOnUiThread(new Runnable() {
                    // Body is read on the callback thread, before posting to the UI thread
                    String result = response.body().string();

                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();
                            // Expects either {"response":{"msg":...}} or
                            // {"error":{"error_msg":...}}. A reply with neither key opens nothing
                            // and leaves this screen showing.
                            JSONObject json = (JSONObject) parser.parse(result);

                            if (json.get("response") != null) {
                                JSONObject response_data = (JSONObject) json.get("response");
                                // A missing msg makes toString throw, which the catch below turns
                                // into the server error on My checks.
                                String msg = response_data.get("msg").toString();

                                // Reward type 1 returns to MainActivity and any other number
                                // returns to MyChecksActivity. A non-numeric type throws into the
                                // catch below, which leads to My checks with the server error.
                                if(Integer.parseInt(intent_reward_type) == 1){
                                    Intent intent = new Intent(mRewardedVideoActivity.this, MainActivity.class);
                                    intent.putExtra("mrewarded_video_success", "1");
                                    intent.putExtra("mrewarded_video_success_msg", msg);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    mRewardedVideoActivity.this.startActivity(intent);
                                }else{
                                    Intent intent = new Intent(mRewardedVideoActivity.this, MyChecksActivity.class);
                                    intent.putExtra("mrewarded_video_success", "1");
                                    intent.putExtra("mrewarded_video_success_msg", msg);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    mRewardedVideoActivity.this.startActivity(intent);
                                }

                            } else if (json.get("error") != null) {
                                JSONObject error = (JSONObject) json.get("error");
                                // As with msg, a missing error_msg falls into the catch below.
                                String error_msg = error.get("error_msg").toString();

                                // Server-side errors always go to My checks with the server's own
                                // text, whatever the reward type.
                                Intent intent = new Intent(mRewardedVideoActivity.this, MyChecksActivity.class);
                                intent.putExtra("mrewarded_video_error", "1");
                                intent.putExtra("mrewarded_video_error_msg", error_msg);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                mRewardedVideoActivity.this.startActivity(intent);

                            }
                        } catch (Exception e) {
                            // Covers parse failures, wrong casts, missing keys and a non-numeric
                            // reward type, all shown as the generic server error.
                            Intent intent = new Intent(mRewardedVideoActivity.this, MyChecksActivity.class);
                            intent.putExtra("mrewarded_video_error", "1");
                            intent.putExtra("mrewarded_video_error_msg", getString(R.string.server_error));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mRewardedVideoActivity.this.startActivity(intent);
                        }

                    }
                });
            }
        });
    }
}
