/*
 * Runs a screen that shows a ticket-fill counter from 0 to 10 and lets the user claim pieces of a
 * ticket or buy whole tickets against the balance shown in games_balance. On creation, and on each
 * resume, it fetches the fill state and the balance over HTTP. Each OkHttp callback reads the body
 * on the network thread, then applies the JSON to views on the UI thread. Tapping the submit
 * button loads an interstitial ad, and sendRequest posts the claim only after that ad is
 * dismissed; its reply can start a per-second countdown that keeps the button disabled. Buying
 * goes through a confirmation dialog before buyTicket posts, and customAlert, api_url and
 * timerHandler are shared by all these paths.
 */
package com.ixlazo.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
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

/**
 * Methods taking a single View (getTicket, buyTicketConfirm, goTicketsGet, goOtherBalanceWithdraw,
 * backButton) have the signature Android uses for layout onClick handlers, and none of them is
 * called from inside this class.
 */
public class TicketsGetActivity extends AppCompatActivity {

    /**
     * Base address read from resources in onCreate. Every endpoint URL is built by appending a
     * path to it, so it is null until onCreate has run.
     */
    String api_url;
    /**
     * Holds the most recent confirmation dialog built by buyTicketConfirm; each call replaces it.
     */
    AlertDialog dialog;

    /**
     * Created in onCreate and used by the ad, network and click paths to show the wait loader and
     * error alerts. The ad callbacks call close() to dismiss the loader opened in getTicket.
     */
    CustomAlert customAlert;

    // Runs the submit button's countdown; one chain at a time.
    private final Handler timerHandler = new Handler();

    /**
     * Order matters here: customAlert and api_url are set before getInfo and getBalanceInfo,
     * because both use them when building URLs and inside their callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets_get);

        getSupportActionBar().hide();

        Window w = getWindow();
        // setStatusBarColor exists only from API 21, so older devices get the fullscreen flag
        // instead. API 23 also takes the fullscreen branch, while 21, 22 and 24 upward recolor the
        // status bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            // The status bar color set below is drawn only when the window draws system bar
            // backgrounds, which is why this flag is added first.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.parseColor("#0d0d0d"));
        }

        customAlert = new CustomAlert(this);
        api_url = getResources().getString(R.string.api_url);

        getInfo();
        // onResume runs right after onCreate, so on a fresh start the balance is requested twice.
        getBalanceInfo();
    }

    /**
     * Ad request and ad object from the latest getTicket tap; initInterstitialAd overwrites both
     * on each call.
     */
    private AdRequest mAdRequest;
    private InterstitialAd mInterstitialAd;

    /**
     * Builds a fresh interstitial, starts loading it and attaches the listener below. From there
     * the ad's events drive the flow, ending either in sendRequest on dismissal or in an error
     * alert when loading fails.
     */
    private void initInterstitialAd() {
        mInterstitialAd = new InterstitialAd(this);
        // Передайте идентификатор блока рекламы из Яндекс.Рекламы
        mInterstitialAd.setBlockId("YOUR_AD_BLOCK_ID");
        // Создание объекта таргетирования рекламы
        mAdRequest = new AdRequest.Builder().build();
        // Загрузка рекламного объявления
        mInterstitialAd.loadAd(mAdRequest);
        // Регистрация слушателя для обработки событий, происходящих в фулскрин-рекламе
        mInterstitialAd.setInterstitialAdEventListener(mInterstitialAdEventListener);
    }
    /**
     * The field is initialized during construction, before any tap, so it is already non-null when
     * initInterstitialAd registers it.
     */
    private InterstitialAdEventListener mInterstitialAdEventListener = new InterstitialAdEventListener() {
        @Override
        public void onAdLoaded() {
            // Вызывается при загрузке рекламы
            mInterstitialAd.show();
            // Closes the loader opened by getTicket once the ad is on screen. The submit button
            // stays disabled until sendRequest's reply arrives.
            customAlert.close();
        }

        @Override
        public void onAdFailedToLoad(AdRequestError error) {

            // Вызывается при возникновении ошибки загрузки рекламы
            findViewById(R.id.submit_button).setEnabled(true);
            findViewById(R.id.submit_button).setAlpha(1f);

            // No claim request follows a failed load, so the button disabled in getTicket is
            // restored just above. The loader is closed before the alert is shown.
            customAlert.close();
            customAlert.showMiniAlert(TicketsGetActivity.this, 2, "Ошибка", "Мы не смогли показать рекламу для Вас. Вы можете купить билет за мандарины.");
        }

        @Override
        public void onAdShown() {
            // Вызывается при показе рекламы
        }

        @Override
        public void onAdDismissed() {
            // Вызывается при уничтожении рекламы
            customAlert.close();
            // The claim is posted only after the user closes the ad, and sendRequest keeps the
            // button disabled until its reply arrives.
            sendRequest();
        }

        @Override
        public void onLeftApplication() {
            // Вызывается в момент перехода пользователя в другое приложение
        }

        @Override
        public void onReturnedToApplication() {
            // Вызывается в момент возвращения пользователя в приложение
        }
    };


    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes only the balance on return, for example after coming back from the withdraw
        // screen; the ticket fill state is left as it was.
        getBalanceInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending countdown tick, so showTimerSubmitButton stops reposting itself once
        // the activity is destroyed.
        timerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * GETs the fill state and fills in the counter image, progress, description, buy button text
     * and the wait timer. On network failure it still swaps the loader for the content and then
     * shows an alert.
     */
    public void getInfo(){
        String USER_AGENT = System.getProperty("http.agent");
        SharedPreferences sPref = getSharedPreferences("users_data", MODE_PRIVATE);
        // The token travels as a query parameter; if none is stored, the literal fallback string
        // is sent instead.
        String access_token = sPref.getString("access_token", "DEFAULT");

        final ImageView icon_fill_ticket = findViewById(R.id.fill_ticket);

        final Button submit_button = findViewById(R.id.submit_button);

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(api_url + "/tickets/fill_info.php?access_token="+access_token)
                .header("User-Agent",USER_AGENT)
                .build();

        Call call = client.newCall(request);
        // enqueue runs the call on an OkHttp worker thread, so every view change below is posted
        // back through runOnUiThread.
        call.enqueue(new Callback() {
            public void onFailure(Call call, final IOException e) {
                TicketsGetActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.content_loader).setVisibility(View.GONE);
                        findViewById(R.id.content).setVisibility(View.VISIBLE);
                        // The alert comes after the content is revealed, so the screen is not left
                        // stuck on the loader.
                        customAlert.showMiniAlert(TicketsGetActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                TicketsGetActivity.this.runOnUiThread(new Runnable() {
                    // This field initializer runs when the Runnable is constructed, which happens
                    // on the network thread before posting, so the blocking body read never
                    // happens on the UI thread. An IOException here leaves onResponse without
                    // touching the screen.
                    String result = response.body().string();

                    @Override
                    public void run() {
                        // The loader is hidden before parsing, so the content appears even if the
                        // body turns out to be malformed.
                        findViewById(R.id.content_loader).setVisibility(View.GONE);
                        findViewById(R.id.content).setVisibility(View.VISIBLE);
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject data =(JSONObject) parser.parse(result);
                            // The reply carries either a response object or an error object; a
                            // body with neither changes nothing beyond the loader swap.
                            if(data.get("response") != null) {
                                JSONObject jsonObject = (JSONObject) data.get("response");

                                String counter = jsonObject.get("counter").toString();
                                String progress = jsonObject.get("progress").toString();
                                String description = jsonObject.get("description").toString();
                                String buy_ticket_button_text = jsonObject.get("buy_ticket_button_text").toString();
                                String next_wait_time_seconds = jsonObject.get("next_wait_time_seconds").toString();

                                // Maps counter to one of eleven fill images. Values 1 through 9
                                // pick the matching image, 10 also relabels the button, and
                                // anything else, such as 0 or 11, shows image 0. A non-numeric
                                // counter throws into the catch before any of the text below is
                                // set.
                                if (Integer.parseInt(counter) == 1) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_1);
                                } else if (Integer.parseInt(counter) == 2) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_2);
                                } else if (Integer.parseInt(counter) == 3) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_3);
                                } else if (Integer.parseInt(counter) == 4) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_4);
                                } else if (Integer.parseInt(counter) == 5) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_5);
                                } else if (Integer.parseInt(counter) == 6) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_6);
                                } else if (Integer.parseInt(counter) == 7) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_7);
                                } else if (Integer.parseInt(counter) == 8) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_8);
                                } else if (Integer.parseInt(counter) == 9) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_9);
                                } else if (Integer.parseInt(counter) == 10) {
                                    submit_button.setText("Получить ещё билет");
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_10);
                                } else {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_0);
                                }

                                ((TextView) findViewById(R.id.progress)).setText(progress);
                                ((TextView) findViewById(R.id.description)).setText(description);
                                ((Button) findViewById(R.id.buy_ticket_button)).setText(buy_ticket_button_text);

                                // A positive wait, for example 45, disables the button and hands
                                // off to showTimerSubmitButton(45, counter), which re-enables it
                                // when the countdown ends. Zero or less leaves the button's state
                                // untouched.
                                if(Integer.parseInt(next_wait_time_seconds) > 0){
                                    submit_button.setEnabled(false);
                                    submit_button.setAlpha(0.4f);

                                    showTimerSubmitButton(Integer.parseInt(next_wait_time_seconds), Integer.parseInt(counter));
                                }

                            }else if(data.get("error") != null){
                                JSONObject data_error = (JSONObject) data.get("error");
                                String error_code = data_error.get("error_code").toString();
                                String error_msg = data_error.get("error_msg").toString();

                                // Показываем пользователю оповещение с ошибкой
                                Toast toast = Toast.makeText(getApplicationContext(),
                                error_msg, Toast.LENGTH_SHORT);
                                // Centers the short toast on screen instead of the default bottom
                                // position.
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        } catch (Exception e) {}
                    }
                });
            }
        });
    }

    /**
     * GETs the ticket count and the balance and writes them into tickets_count and games_balance.
     * Both views show "..." while the call is in flight, and on network failure they keep showing
     * it next to an alert.
     */
    public void getBalanceInfo(){
        String USER_AGENT = System.getProperty("http.agent");
        SharedPreferences sPref = getSharedPreferences("users_data", MODE_PRIVATE);
        String access_token = sPref.getString("access_token", "DEFAULT");

        ((TextView)findViewById(R.id.tickets_count)).setText("...");
        ((TextView)findViewById(R.id.games_balance)).setText("...");

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(api_url + "/games/balance_info.php?access_token="+access_token)
                .header("User-Agent",USER_AGENT)
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            public void onFailure(Call call, final IOException e) {
                TicketsGetActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customAlert.showMiniAlert(TicketsGetActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                TicketsGetActivity.this.runOnUiThread(new Runnable() {
                    // Read on the network thread before posting, as in getInfo.
                    String result = response.body().string();

                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject data =(JSONObject) parser.parse(result);
                            // On success both values are written exactly as returned, with no
                            // number formatting.
                            if(data.get("response") != null) {

                                JSONObject jsonObject = (JSONObject) data.get("response");

                                String tickets_count = jsonObject.get("tickets_count").toString();
                                String balance = jsonObject.get("balance").toString();

                                ((TextView)findViewById(R.id.games_balance)).setText(balance);
                                ((TextView)findViewById(R.id.tickets_count)).setText(tickets_count);
                            } else if(data.get("error") != null){
                                JSONObject data_error = (JSONObject) data.get("error");
                                String error_code = data_error.get("error_code").toString();
                                String error_msg = data_error.get("error_msg").toString();

                                // Показываем пользователю оповещение с ошибкой
                                Toast toast = Toast.makeText(getApplicationContext(),
                                error_msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        } catch (Exception e) {}
                    }
                });
            }
        });
    }

    /**
     * POSTs the claim for a ticket piece with the token and a new unique_key from
     * RandomExample.generateRandomString(32), then applies the returned counter, progress, ticket
     * count and wait time. Within this class it is called only from onAdDismissed.
     */
    public void sendRequest(){
        String USER_AGENT = System.getProperty("http.agent");
        SharedPreferences sPref = getSharedPreferences("users_data", MODE_PRIVATE);
        // Unlike the GET helpers, the fallback here is null rather than a placeholder string.
        String access_token = sPref.getString("access_token", null);
        String unique_key = RandomExample.generateRandomString(32);

        final ImageView icon_fill_ticket = findViewById(R.id.fill_ticket);

        final Button submit_button = findViewById(R.id.submit_button);
        // Keeps the button off while the POST is in flight; both callbacks turn it back on.
        submit_button.setEnabled(false);
        submit_button.setAlpha(0.4f);

        RequestBody formBody = new FormBody.Builder()
                .add("unique_key", unique_key)
                .add("access_token", access_token)
                .build();

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(api_url + "/tickets/get_ticket.php")
                .header("User-Agent",USER_AGENT)
                .post(formBody)
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            public void onFailure(Call call, final IOException e) {
                TicketsGetActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submit_button.setEnabled(true);
                        submit_button.setAlpha(1f);
                        // The button is usable again, but the ad already watched is not reused: a
                        // new tap loads another ad before the next claim.
                        customAlert.showMiniAlert(TicketsGetActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                TicketsGetActivity.this.runOnUiThread(new Runnable() {
                    String result = response.body().string();

                    @Override
                    public void run() {
                        // Re-enabled before parsing, so an unreadable reply still leaves the
                        // button usable. A positive wait further down disables it again.
                        submit_button.setEnabled(true);
                        submit_button.setAlpha(1f);
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject data = (JSONObject) parser.parse(result);
                            if (data.get("response") != null) {
                                JSONObject jsonObject = (JSONObject) data.get("response");

                                String counter = jsonObject.get("counter").toString();
                                String progress = jsonObject.get("progress").toString();
                                String tickets_count = jsonObject.get("tickets_count").toString();
                                String next_wait_time_seconds = jsonObject.get("next_wait_time_seconds").toString();


                                // Same counter-to-image mapping as in getInfo; the two copies must
                                // be kept in step.
                                if (Integer.parseInt(counter) == 1) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_1);
                                } else if (Integer.parseInt(counter) == 2) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_2);
                                } else if (Integer.parseInt(counter) == 3) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_3);
                                } else if (Integer.parseInt(counter) == 4) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_4);
                                } else if (Integer.parseInt(counter) == 5) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_5);
                                } else if (Integer.parseInt(counter) == 6) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_6);
                                } else if (Integer.parseInt(counter) == 7) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_7);
                                } else if (Integer.parseInt(counter) == 8) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_8);
                                } else if (Integer.parseInt(counter) == 9) {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_9);
                                } else if (Integer.parseInt(counter) == 10) {
                                    submit_button.setText("Получить ещё билет");
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_10);
                                } else {
                                    icon_fill_ticket.setImageResource(R.drawable.icon_fill_ticket_0);
                                }

                                ((TextView) findViewById(R.id.progress)).setText(progress);
                                ((TextView) findViewById(R.id.tickets_count)).setText(tickets_count);

                                // A claim that returns, say, next_wait_time_seconds 60 and counter
                                // 3 disables the button and counts down from "60 сек.". At zero
                                // the label becomes "Получить часть билета", since 3 is below 10.
                                if(Integer.parseInt(next_wait_time_seconds) > 0){
                                    submit_button.setEnabled(false);
                                    submit_button.setAlpha(0.4f);

                                    showTimerSubmitButton(Integer.parseInt(next_wait_time_seconds), Integer.parseInt(counter));
                                }
                            }else if(data.get("error") != null){
                                JSONObject data_error = (JSONObject) data.get("error");
                                String error_code = data_error.get("error_code").toString();
                                String error_type = data_error.get("error_type").toString();
                                String error_title = data_error.get("error_title").toString();
                                String error_msg = data_error.get("error_msg").toString();

                                // The server's error_type is parsed into the int alert kind, the
                                // same argument local failures pass as 2. A non-numeric value
                                // throws into the catch, and no alert appears.
                                customAlert.showMiniAlert(TicketsGetActivity.this, Integer.parseInt(error_type), error_title, error_msg);
                            }
                        } catch (Exception e) {}
                    }
                });
            }
        });
    }

    /**
     * POSTs a purchase with the token and a fresh unique_key, disabling buy_ticket_button
     * meanwhile, and on success shows the returned other_balance and tickets_count. Within this
     * class it is reached only through the dialog in buyTicketConfirm.
     */
    public void buyTicket(){
        String USER_AGENT = System.getProperty("http.agent");
        SharedPreferences sPref = getSharedPreferences("users_data", MODE_PRIVATE);
        String access_token = sPref.getString("access_token", null);
        String unique_key = RandomExample.generateRandomString(32);

        final Button buy_ticket_button = findViewById(R.id.buy_ticket_button);
        buy_ticket_button.setEnabled(false);
        buy_ticket_button.setAlpha(0.4f);

        RequestBody formBody = new FormBody.Builder()
                .add("unique_key", unique_key)
                .add("access_token", access_token)
                .build();

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(api_url + "/tickets/buy_ticket.php")
                .header("User-Agent",USER_AGENT)
                .post(formBody)
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            public void onFailure(Call call, final IOException e) {
                TicketsGetActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buy_ticket_button.setEnabled(true);
                        buy_ticket_button.setAlpha(1f);
                        customAlert.showMiniAlert(TicketsGetActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                TicketsGetActivity.this.runOnUiThread(new Runnable() {
                    String result = response.body().string();

                    @Override
                    public void run() {
                        // Re-enabled on every reply before parsing, whether the reply is a
                        // success, an error or unreadable.
                        buy_ticket_button.setEnabled(true);
                        buy_ticket_button.setAlpha(1f);
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject data = (JSONObject) parser.parse(result);
                            if (data.get("response") != null) {
                                JSONObject jsonObject = (JSONObject) data.get("response");

                                // other_balance goes into games_balance, the same view
                                // getBalanceInfo fills from balance.
                                String other_balance = jsonObject.get("other_balance").toString();
                                String tickets_count = jsonObject.get("tickets_count").toString();

                                ((TextView)findViewById(R.id.games_balance)).setText(other_balance);
                                ((TextView)findViewById(R.id.tickets_count)).setText(tickets_count);
                            }else if(data.get("error") != null){
                                JSONObject data_error = (JSONObject) data.get("error");
                                String error_code = data_error.get("error_code").toString();
                                String error_type = data_error.get("error_type").toString();
                                String error_title = data_error.get("error_title").toString();
                                String error_msg = data_error.get("error_msg").toString();

                                // Error alerts use the server's own kind, title and message, as in
                                // sendRequest.
                                customAlert.showMiniAlert(TicketsGetActivity.this, Integer.parseInt(error_type), error_title, error_msg);
                            }
                        } catch (Exception e) {}
                    }
                });
            }
        });
    }

    /**
     * Asks for confirmation in a dialog built on a custom layout. Only the positive button calls
     * buyTicket; the negative button just dismisses the dialog.
     */
    public void buyTicketConfirm(View view){
        // The title and text views are looked up only after show(), because the dialog inflates
        // its custom layout when it is shown.
        dialog = new MaterialAlertDialogBuilder(this, R.style.MyRounded_MaterialComponents_MaterialAlertDialog)
                .setView(R.layout.alert_page_info_white)
                .setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        buyTicket();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();

        ((TextView)dialog.findViewById(R.id.title)).setText("Купить билет");
        ((TextView)dialog.findViewById(R.id.text)).setText("Вы действительно хотите купить билет за мандарины?");
    }

    /**
     * Each call renders one tick and schedules the next with seconds minus one, so the countdown
     * is a chain of calls rather than a loop. At 0 or below it re-enables the button and picks the
     * label from ticket_fill_counter: 10 or more gives "Получить ещё билет", anything lower gives
     * "Получить часть билета". Called with (-5, 2), it finishes at once with the part label.
     */
    public void showTimerSubmitButton(final int seconds, final int ticket_fill_counter){
        final Button submit_button = findViewById(R.id.submit_button);
        // A new countdown replaces the one still running.
        timerHandler.removeCallbacksAndMessages(null);

        if(seconds <= 0) {
            submit_button.setEnabled(true);
            submit_button.setAlpha(1f);
            if(ticket_fill_counter >= 10){
                submit_button.setText("Получить ещё билет");
            }else{
                submit_button.setText("Получить часть билета");
            }
            return;
        }

        // During the countdown the label shows only the remaining seconds. The enabled state is
        // left as the caller set it, and both callers set it to disabled first.
        submit_button.setText(seconds + " сек.");

        // Counts down by reposting itself once a second until seconds reaches 0. For example,
        // seconds = 3 shows "3 сек.", "2 сек.", "1 сек.", and the button comes back about 3 s
        // later. timerHandler is bound to the UI thread's looper.
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showTimerSubmitButton(seconds - 1, ticket_fill_counter);
            }
        }, 1000);

    }

    /**
     * Starts the claim flow by disabling the button, showing the loader and loading an ad. The ad
     * listener takes it from there: it closes the loader and either posts the claim on dismissal
     * or restores the button when loading fails.
     */
    public void getTicket(View view){

        findViewById(R.id.submit_button).setEnabled(false);
        findViewById(R.id.submit_button).setAlpha(0.4f);

        customAlert.showLoader(TicketsGetActivity.this, "Пожалуйста, подождите...");

        initInterstitialAd();
    }

    /**
     * Reloads both the fill state and the balance without recreating the screen.
     */
    public void goTicketsGet(View v){
        getInfo();
        getBalanceInfo();
    }

    public void goOtherBalanceWithdraw(View v){
        // Opens the withdraw screen; when the user comes back, onResume refreshes the balance.
        startActivity(new Intent(this, OtherBalanceWithdrawActivity.class));
    }

    public void backButton(View v){
        // Behaves the same as the system back action.
        onBackPressed();
    }

}
