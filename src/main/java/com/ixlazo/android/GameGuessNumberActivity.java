/*
 * Runs the guess-the-number screen: a balance request on create and on every resume fills the
 * balance label, and check posts the typed number with the stored access token. The answer then
 * shows either a win panel with the prize or a game-over panel, plus the new balance. Both
 * requests run through OkHttp asynchronously and post back to the UI thread before touching views.
 * When an answer sets ads to 1, check shows a loader and initInterstitialAd loads a full-screen
 * ad; the shared listener shows that ad on load and closes the loader on load, failure or
 * dismissal.
 */
package com.ixlazo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

public class GameGuessNumberActivity extends AppCompatActivity {

    // интерстишиальная реклама
    private InterstitialAd mInterstitialAd;
    /**
     * mInterstitialAd stays null until the first answer that asks for an ad, which is why
     * onDestroy and initInterstitialAd test it before calling destroy.
     */
    private AdRequest mAdRequest;

    /**
     * Set in onCreate before the first balance request. Every endpoint URL is this base plus a
     * path, so no request may be built before onCreate has run.
     */
    String api_url; // ссылка на АПИ
    /**
     * Used from network callbacks and from the ad listener, so it is created in onCreate before
     * any request is started.
     */
    CustomAlert customAlert; // создание класса для кастомных статус бар сообщений и лоадера

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_guess_number);
        getSupportActionBar().hide();

        // изменяем цвет статус бара
        Window window = this.getWindow();
        // Below API 21 and exactly on API 23 the status bar is hidden with the fullscreen flag. On
        // API 21, 22 and 24 onward it stays visible and is painted near-black, and
        // setStatusBarColor only takes effect once the draws-system-bar-backgrounds flag has been
        // added.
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

        // обработчик событий на поле ввода
        EditText et = findViewById(R.id.number);
        // Lets the keyboard's Enter key submit the number, the same as pressing the check button.
        et.setOnKeyListener(new View.OnKeyListener(){
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Only the key-down half of Enter submits, so one press sends one request.
                    // check never reads its view argument, so null is passed.
                    check(null); // проверяем число
                    // Returning true consumes the Enter press so the field does not act on it
                    // itself; every other key returns false and is handled normally.
                    return true;
                }
                return false;
            }
        });

        // Runs after api_url and customAlert are set, since the request and its callbacks use
        // both.
        getBalanceInfo(); // получаем данные пользователя
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so a fresh start sends two balance requests.
        // Coming back from another screen, such as the withdraw page, refreshes the label.
        getBalanceInfo(); // получаем данные пользователя
    }

    @Override
    protected void onDestroy() {
        // Frees the current ad, if one was ever created, before the activity is torn down.
        if (mInterstitialAd != null) mInterstitialAd.destroy();
        super.onDestroy();
    }

    /**
     * A new ad object is built on every call, and the previous one is destroyed. The listener
     * below shows it as soon as it loads.
     */
    private void initInterstitialAd() {
        if (mInterstitialAd != null) mInterstitialAd.destroy();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setBlockId("<AD_BLOCK_ID>"); // id блока
        mAdRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(mAdRequest);
        // The same listener field serves every new ad object, so each one shows itself on load and
        // closes the loader.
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
            // The ad is shown the moment it arrives, and the loader that check put up is closed.
            mInterstitialAd.show();
            customAlert.close(); // прячем сообщение
        }

        // On a failed load no ad appears, so only the loader is closed and the result panel stays
        // visible.
        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) { customAlert.close(); }

        @Override
        public void onAdShown() {

        }

        @Override
        public void onAdDismissed() {
            // Closes the loader again once the user leaves the ad.
            customAlert.close(); // прячем сообщение
        }

        @Override
        public void onLeftApplication() {

        }

        @Override
        public void onReturnedToApplication() {

        }
    };

    /**
     * Проверяем число
     *
     * @param view
     */
    public void check(View view) {
        // Submits the entered number. The check button stays disabled from here until a server
        // response arrives or the request fails. Both result panels are hidden first, so an earlier result is not shown
        // during the new request.
        String user_agent = System.getProperty("http.agent"); // получаем юзер агент устройства

        // The access token comes from the users_data preferences. When none is stored, the literal
        // DEFAULT is sent instead.
        SharedPreferences sharedPref = getSharedPreferences("users_data", Context.MODE_PRIVATE); // получаем данные авторизации
        EditText number = findViewById(R.id.number); // поле ввода числа
        // A new value is generated on every call and sent as unique_key alongside the number and
        // the token.
        String unique_key = RandomExample.generateRandomString(32); // генерируем случайную строку
        String access_token = sharedPref.getString("access_token", "DEFAULT"); // данные для авторизации

        findViewById(R.id.check_button).setEnabled(false); // выключаем кнопку
        findViewById(R.id.check_button).setAlpha(0.4f); // выключаем кнопку
        // Resetting the icon to 0 first makes every press spin it a full turn. After the first
        // spin it rests at 360, so animating to 360 again would not move it.
        findViewById(R.id.icon).setRotation(0);
        findViewById(R.id.icon).animate().rotation(360).start(); // поворачиваем иконку

        findViewById(R.id.win_msg_wrap).setVisibility(View.GONE);
        findViewById(R.id.game_over_msg_wrap).setVisibility(View.GONE);

        // The number is sent as the raw field text with no local checks. An empty field posts an
        // empty string, and the server decides the outcome.
        RequestBody formBody = new FormBody.Builder()
                .add("number", number.getText().toString())
                .add("unique_key", unique_key)
                .add("access_token", access_token)
                .build();

        // получаем данные через АПИ
        Request request = new Request.Builder()
                .url(api_url+"/games/guess_number.php")
                .header("User-Agent", user_agent)
                .post(formBody)
                .build();

        // вызов АПИ
        OkHttpClient httpClient = new OkHttpClient();
        // A new client is built per call. enqueue returns at once and runs the callbacks on an
        // OkHttp worker thread, which is why every view change below is posted with runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure unlocks the button and shows an error alert; the result panels
                // stay hidden.
                GameGuessNumberActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.check_button).setEnabled(true); // включаем кнопку
                        findViewById(R.id.check_button).setAlpha(1f); // включаем кнопку
                        customAlert.showMiniAlert(GameGuessNumberActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                GameGuessNumberActivity.this.runOnUiThread(new Runnable() {
                    // This field initializer runs when the Runnable is constructed, on the OkHttp
                    // thread. The body is therefore read there, and run() only parses the finished
                    // string on the UI thread.
                    String result = response.body().string();

                    @Override
                    public void run() {
                        // The button is unlocked before parsing, so every response, even one that
                        // fails to parse, makes it usable again.
                        findViewById(R.id.check_button).setEnabled(true); // включаем кнопку
                        findViewById(R.id.check_button).setAlpha(1f); // включаем кнопку

                        try {
                            JSONParser parser = new JSONParser();
                            // A body that is not a JSON object fails either the parse or the cast
                            // and lands in the catch below.
                            JSONObject json = (JSONObject) parser.parse(result); // получаем данные от сервера

                            // The reply carries either a response object or an error object. If it
                            // has neither, nothing is shown and both panels stay hidden.
                            if (json.get("response") != null) {

                                JSONObject json_response = (JSONObject) json.get("response");

                                // All five fields must be present. A missing one throws, and the
                                // catch shows a server error alert.
                                String win = json_response.get("win").toString();
                                String win_amount = json_response.get("win_amount").toString();
                                String balance = json_response.get("balance").toString();
                                String ads = json_response.get("ads").toString();
                                String msg = json_response.get("msg").toString();

                                // The soft keyboard is dismissed only after a good result.
                                // getCurrentFocus is null when no view holds focus, hence the
                                // check.
                                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                if (imm != null && getCurrentFocus() != null) {
                                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                                }

                                // The field is cleared only on this branch, so after an error
                                // answer the typed number remains for another try.
                                number.setText(""); // очищаем поле ввода

                                ((TextView) findViewById(R.id.games_balance)).setText(balance); // баланс

                                // Only a win of 1 counts: with win 1 and win_amount 50 the panel
                                // shows +50, and any other integer shows the game-over panel. A
                                // non-numeric win throws into the catch after the balance and the
                                // field were already updated.
                                if (Integer.parseInt(win) == 1) {
                                    findViewById(R.id.win_msg_wrap).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.win_msg)).setText(msg); // сообщение
                                    ((TextView) findViewById(R.id.win_amount)).setText("+" + win_amount); // сумма выйгрыша
                                } else {
                                    findViewById(R.id.game_over_msg_wrap).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.game_over_msg)).setText(msg); // сообщение
                                }

                                // если нужно показать рекламный баннер
                                if (Integer.parseInt(ads) == 1) {
                                    // The loader covers the screen while the ad loads. The ad
                                    // listener closes it on load, failure or dismissal.
                                    customAlert.showLoader(GameGuessNumberActivity.this, "Пожалуйста, подождите..."); // показываем загрузку

                                    initInterstitialAd();
                                }

                            } else if (json.get("error") != null) {

                                JSONObject json_error = (JSONObject) json.get("error");

                                // error_code is not used, but toString on a missing one throws, so
                                // a reply without it reaches the catch instead of showing
                                // error_msg.
                                json_error.get("error_code").toString();
                                String error_msg = json_error.get("error_msg").toString();

                                // The server's error text goes into the game-over panel, and the
                                // input keeps its text.
                                findViewById(R.id.game_over_msg_wrap).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.game_over_msg)).setText(error_msg); // сообщение
                            }

                        } catch (Exception e) {
                            // Every failure here ends in the same server error alert: parse
                            // errors, wrong types, missing fields or a bad number. View changes
                            // made before the throw are kept.
                            customAlert.showMiniAlert(GameGuessNumberActivity.this, 2, "Ошибка", getString(R.string.server_error));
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
        TextView games_balance = findViewById(R.id.games_balance);
        // The label shows ... until the answer arrives, and keeps it if the request fails or the
        // server returns an error.
        games_balance.setText("...");

        // получаем данные через АПИ
        Request request = new Request.Builder()
                .url(api_url + "/games/balance_info.php?access_token=" + access_token)
                .header("User-Agent", user_agent)
                .build();

        // вызов АПИ
        OkHttpClient httpClient = new OkHttpClient();
        // The threading is the same as in check: callbacks arrive on an OkHttp thread and are
        // posted to the UI thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                GameGuessNumberActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only an alert is shown on failure; there is no retry, and the next
                        // resume sends a new request.
                        customAlert.showMiniAlert(GameGuessNumberActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                GameGuessNumberActivity.this.runOnUiThread(new Runnable() {
                    // The body is read on the callback thread while the Runnable is built, as in
                    // check.
                    String result = response.body().string();

                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject json = (JSONObject) parser.parse(result); // получаем данные с сервера

                            if (json.get("response") != null) {

                                JSONObject json_response = (JSONObject) json.get("response");
                                // A response without balance throws here and reaches the catch,
                                // leaving the placeholder in the label.
                                String balance = json_response.get("balance").toString();

                                // выводим полученные данные на экран
                                ((TextView) findViewById(R.id.games_balance)).setText(balance);

                            } else if (json.get("error") != null) {

                                JSONObject json_error = (JSONObject) json.get("error");

                                json_error.get("error_code").toString();
                                String error_msg = json_error.get("error_msg").toString();

                                // Error answers appear as a short toast rather than in a result
                                // panel.
                                Toast toast = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }

                        } catch (Exception e) {
                            // Covers a body that fails to parse and a missing balance; the label
                            // keeps its placeholder.
                            customAlert.showMiniAlert(GameGuessNumberActivity.this, 2, "Ошибка", getString(R.string.server_error));
                        }
                    }

                });
            }
        });
    }

    /**
     * Открываем страницу "выплатить с другого баланса"
     *
     * @param view
     */
    public void goOtherBalanceWithdraw(View view) {
        // This screen stays on the back stack, and its onResume refreshes the balance on return.
        Intent otherBalanceWithdrawIntent = new Intent(this, OtherBalanceWithdrawActivity.class);
        startActivity(otherBalanceWithdrawIntent);
    }

    public void backButton(View view) {
        // Acts like the system back key, which by default finishes this screen.
        onBackPressed();
    }

}
