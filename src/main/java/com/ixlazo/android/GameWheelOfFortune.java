/*
 * Runs the wheel-of-fortune screen: a balance request on create and on every resume fills the
 * balance and ticket labels, and check posts a spin request with the stored access token and a new
 * unique key. A good answer hands the target angle, ticket counts and new balance to
 * rotateWheelOfFortune. That method spins the wheel, and only when the spin ends does it update
 * the labels, unlock the button and set the final angle; if tickets were won, it also loads an
 * interstitial ad. An error answer unlocks the button, then either opens the ticket screen when
 * tickets have run out or shows the message in the game-over panel. Network work runs on OkHttp
 * threads, and every view change is posted back to the UI thread.
 */
package com.ixlazo.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

public class GameWheelOfFortune extends AppCompatActivity {

    /**
     * Set in onCreate before the first request. Both endpoints are built from it, so no request
     * may run earlier.
     */
    String api_url; // ссылка на АПИ
    /**
     * Used from network callbacks, so it must exist before getBalanceInfo is first called.
     */
    CustomAlert customAlert; // создание класса для кастомных статус бар сообщений и лоадера

    // интерстишиальная реклама
    private InterstitialAd mInterstitialAd;
    /**
     * Both ad fields stay null until the first spin that wins tickets, and are replaced on each
     * later win.
     */
    private AdRequest mAdRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_wheel_of_fortune);
        getSupportActionBar().hide();

        // изменяем цвет статус бара
        Window window = this.getWindow();
        // Below API 21 and exactly on API 23 the status bar is hidden with the fullscreen flag.
        // Other versions keep it visible and paint it near-black, which needs the
        // draws-system-bar-backgrounds flag added first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            window.getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            window.getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }  else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(Color.parseColor("#0d0d0d"));
        }

        customAlert = new CustomAlert(this); // создание класса для кастомных статус бар сообщений и лоадера
        api_url = getResources().getString(R.string.api_url); // ссылка на АПИ

        // Runs after api_url and customAlert are set, since the request and its callbacks read
        // both.
        getBalanceInfo(); // получаем данные пользователя
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume follows onCreate, so a fresh start sends two balance requests. Returning from
        // the ticket screen reloads the ticket count.
        getBalanceInfo(); // получаем данные пользователя
    }

    @Override
    protected void onDestroy() {
        // Frees the ad, if one was ever created, before the activity goes away.
        if (mInterstitialAd != null) mInterstitialAd.destroy();
        super.onDestroy();
    }

    /**
     * A new ad object is built on each call, the previous one destroyed, and shown by the
     * listener as soon as it loads.
     */
    private void initInterstitialAd() {
        if (mInterstitialAd != null) mInterstitialAd.destroy();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setBlockId("<AD_BLOCK_ID>"); // id блока
        mAdRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(mAdRequest);
        // Every new ad object gets the same listener field, which shows the ad as soon as it
        // loads.
        mInterstitialAd.setInterstitialAdEventListener(mInterstitialAdEventListener);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation closes this screen and reports the event as handled.
        finish();
        return true;
    }

    /**
     * Для показа интерстишиальной рекламы
     */
    private InterstitialAdEventListener mInterstitialAdEventListener = new InterstitialAdEventListener() {
        @Override
        public void onAdLoaded() {
            // Only this callback acts: the ad is shown as soon as it loads. No loader is used on
            // this screen, so the other callbacks have nothing to close.
            mInterstitialAd.show();
        }

        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {

        }

        @Override
        public void onAdShown() {

        }

        @Override
        public void onAdDismissed() {

        }

        @Override
        public void onLeftApplication() {

        }

        @Override
        public void onReturnedToApplication() {

        }
    };

    /**
     * Запускаем вращение колеса фортуны
     *
     * @param view
     */
    public void check(View view) {
        // Starts a spin. The button stays disabled until the spin animation ends, the server
        // returns an error or the request fails.
        String user_agent = System.getProperty("http.agent"); // получаем юзер агент устройства

        // The token comes from the users_data preferences, with the literal DEFAULT sent when none
        // is stored.
        SharedPreferences sharedPref = getSharedPreferences("users_data", Context.MODE_PRIVATE); // получаем данные авторизации
        // A new value is generated on every call and sent as unique_key alongside the token.
        String unique_key = RandomExample.generateRandomString(32); // генерируем случайную строку
        String access_token = sharedPref.getString("access_token", "DEFAULT"); // данные для авторизации

        findViewById(R.id.check_button).setEnabled(false); // выключаем кнопку
        // While disabled, the button cannot start a second spin request.
        findViewById(R.id.check_button).setAlpha(0.8f); // выключаем кнопку

        // Hides the previous error message before the new request.
        findViewById(R.id.game_over_msg_wrap).setVisibility(View.GONE);

        // The spin request has only two fields: the unique key and the token.
        RequestBody formBody = new FormBody.Builder()
                .add("unique_key", unique_key)
                .add("access_token", access_token)
                .build();

        // получаем данные через АПИ
        Request request = new Request.Builder()
                .url(api_url+"/games/wheel_of_fortune_new.php")
                .header("User-Agent", user_agent)
                .post(formBody)
                .build();

        // вызов АПИ
        OkHttpClient httpClient = new OkHttpClient();
        // A new client is built per call. enqueue returns at once, and callbacks run on an OkHttp
        // worker thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure unlocks the button and shows an alert; the wheel does not
                // move.
                GameWheelOfFortune.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.check_button).setEnabled(true); // включаем кнопку
                        findViewById(R.id.check_button).setAlpha(1f); // включаем кнопку
                        customAlert.showMiniAlert(GameWheelOfFortune.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                GameWheelOfFortune.this.runOnUiThread(new Runnable() {
                    // The field initializer runs on the OkHttp thread while the Runnable is built,
                    // so the body is read there and only parsed on the UI thread.
                    String result = response.body().string();

                    @Override
                    public void run() {

                        try {
                            JSONParser parser = new JSONParser();
                            // Parsing runs while the button is still disabled. The success path
                            // leaves it disabled until the spin ends, while the error branch and
                            // the catch unlock it themselves.
                            JSONObject json = (JSONObject) parser.parse(result); // получаем данные от сервера

                            if (json.get("response") != null) {

                                JSONObject json_response = (JSONObject) json.get("response");

                                // All four fields must be present, and degrees must be an integer
                                // string; otherwise the catch re-enables the button.
                                String other_balance = json_response.get("other_balance").toString();
                                String tickets_count = json_response.get("tickets_count").toString();
                                String win_tickets_count = json_response.get("win_tickets_count").toString();
                                String degrees = json_response.get("degrees").toString();

                                // degrees must parse as an int; for example 270 leaves the wheel
                                // at 270 degrees once the spin is over. The counts and the balance
                                // stay strings and are only displayed.
                                rotateWheelOfFortune(Integer.parseInt(degrees), tickets_count, win_tickets_count, other_balance);

                            } else if (json.get("error") != null) {

                                JSONObject json_error = (JSONObject) json.get("error");

                                // error_code is unused, but a missing one throws here and the
                                // catch shows the server error alert.
                                json_error.get("error_code").toString();
                                String error_short_msg = json_error.get("error_short_msg").toString();
                                String error_msg = json_error.get("error_msg").toString();

                                findViewById(R.id.check_button).setEnabled(true); // включаем кнопку
                                findViewById(R.id.check_button).setAlpha(1f); // включаем кнопку

                                // The short code not_tickets_count opens the ticket screen instead
                                // of showing error_msg. Any other code shows the message in the
                                // game-over panel.
                                if (error_short_msg.equals("not_tickets_count")) {
                                    goTicketsGet(null);
                                } else {
                                    findViewById(R.id.game_over_msg_wrap).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.game_over_msg)).setText(error_msg); // сообщение
                                }
                            }

                        } catch (Exception e) {
                            // The catch must unlock the button itself, since nothing before the
                            // throw did.
                            findViewById(R.id.check_button).setEnabled(true); // включаем кнопку
                            findViewById(R.id.check_button).setAlpha(1f); // включаем кнопку
                            customAlert.showMiniAlert(GameWheelOfFortune.this, 2, "Ошибка", getString(R.string.server_error));
                        }
                    }

                });
            }
        });
    }


    /**
     * Получаем данные пользователя
     */
    public void getBalanceInfo() {
        String user_agent = System.getProperty("http.agent"); // получаем юзер агент устройства
        SharedPreferences sharedPref = getSharedPreferences("users_data", Context.MODE_PRIVATE); // получаем данные авторизации
        String access_token = sharedPref.getString("access_token","DEFAULT"); // данные для авторизации
        // Both tickets and balance show "..." until the server answers; a failure shows an alert.
        TextView tickets_count = findViewById(R.id.tickets_count);
        tickets_count.setText("...");
        ((TextView) findViewById(R.id.games_balance)).setText("...");

        // получаем данные через АПИ
        Request request = new Request.Builder()
                .url(api_url + "/games/balance_info.php?access_token=" + access_token)
                .header("User-Agent", user_agent)
                .build();

        // вызов АПИ
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                GameWheelOfFortune.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customAlert.showMiniAlert(GameWheelOfFortune.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                GameWheelOfFortune.this.runOnUiThread(new Runnable() {
                    String result = response.body().string();

                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject json = (JSONObject) parser.parse(result); // получаем данные с сервера

                            if (json.get("response") != null) {

                                JSONObject json_response = (JSONObject) json.get("response");
                                // Both values are read before either label is set, so if one is
                                // missing, both keep showing ... and the catch shows an alert.
                                String tickets_count = json_response.get("tickets_count").toString();
                                String balance = json_response.get("balance").toString();

                                // выводим полученные данные на экран
                                ((TextView) findViewById(R.id.games_balance)).setText(balance);
                                ((TextView) findViewById(R.id.tickets_count)).setText(tickets_count);

                            } else if (json.get("error") != null) {

                                JSONObject json_error = (JSONObject) json.get("error");

                                json_error.get("error_code").toString();
                                String error_msg = json_error.get("error_msg").toString();

                                // Error answers appear as a short toast; the labels keep their
                                // placeholders.
                                Toast toast = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }

                        } catch (Exception e) {
                            // Covers a body that fails to parse and missing fields.
                            customAlert.showMiniAlert(GameWheelOfFortune.this, 2, "Ошибка", getString(R.string.server_error));
                        }
                    }

                });
            }
        });
    }


    /**
     * Called with null from check, so the view argument is unused. This screen stays below, and
     * its onResume reloads the ticket count on return.
     */
    public void goTicketsGet(View view) {
        Intent ticketsGetIntent = new Intent(this, TicketsGetActivity.class);
        startActivity(ticketsGetIntent);
    }

    /**
     * Открываем страницу "выплатить с другого баланса"
     *
     * @param view
     */
    public void goOtherBalanceWithdraw(View view) {
        // Opens the withdraw screen; the balance is refreshed by onResume when the user comes
        // back.
        Intent otherBalanceWithdrawIntent = new Intent(this, OtherBalanceWithdrawActivity.class);
        startActivity(otherBalanceWithdrawIntent);
    }


    /**
     * Вращаем колесо фортуны
     *
     * @param degrees
     * @param tickets_count
     * @param win_tickets_count
     * @param other_balance
     */
    public void rotateWheelOfFortune(int degrees, String tickets_count, String win_tickets_count, String other_balance) {
        // Declared final so the animation listener can use it when the spin ends.
        final ImageView wheel_of_fortune = findViewById(R.id.wheel_of_fortune);

        // Pivots at half the image's own width and height, so the wheel turns about its centre.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); // анимация вращения
        // With 15 repeats the 0-to-360 turn plays 16 times, so at 300 ms each the spin lasts 4.8
        // seconds whatever angle the answer holds.
        rotateAnimation.setRepeatCount(15); // количество повторений 15
        rotateAnimation.setDuration(300); // время одного оборота 300 мсек
        // The kept last frame is a full turn, which looks the same as the start, so nothing jumps
        // before the final angle is set.
        rotateAnimation.setFillAfter(true); // сохранить конечное положение
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The button unlocks only here on the success path, once the spin is over.
                findViewById(R.id.check_button).setEnabled(true); // включаем кнопку
                findViewById(R.id.check_button).setAlpha(1f); // включаем кнопку

                ((TextView) findViewById(R.id.games_balance)).setText(other_balance);
                ((TextView) findViewById(R.id.tickets_count)).setText(tickets_count);

                // A win_tickets_count of 1 or more, for example 2, loads an ad; 0 loads none.
                if (Integer.parseInt(win_tickets_count) >= 1) initInterstitialAd();

                // The animation transform is applied on top of the view's rotation property, so
                // the wheel rests at this angle and the next spin starts from it.
                wheel_of_fortune.setRotation(degrees);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        wheel_of_fortune.startAnimation(rotateAnimation); // ротация изображения
    }

    public void backButton(View view) {
        // Acts like the system back key, which by default finishes this screen.
        onBackPressed();
    }

}
