/*
 * Runs a three-chest pick game against a remote API and keeps the user's games balance on screen.
 * A chest tap stores the pick in the number field, dims that chest and calls check, which posts
 * the pick with the saved access token. The reply sets the balance, shows a win or game-over box
 * and passes on to openChest, which swaps in an opened chest and may start an interstitial ad
 * behind a loader. The number field holds the round's state: "0" or less allows a pick, and
 * newGame, a server error or a failed request put it back to "0".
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class GameChestsActivity extends AppCompatActivity {

    /**
     * Base address read in onCreate; every request path is appended to it, so check and
     * getBalanceInfo must not run before onCreate has set it.
     */
    String api_url;
    /**
     * Built in onCreate and used for error alerts and for the loader that openChest opens and the
     * ad listener closes.
     */
    CustomAlert customAlert;

    // inter ads
    private InterstitialAd mInterstitialAd;
    /**
     * Rebuilt on every initInterstitialAd call together with the ad object.
     */
    private AdRequest mAdRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_chests);

        // hide header
        getSupportActionBar().hide();

        // color status bar
        Window window = this.getWindow();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // below Android 5.0 (API 21): hide the status bar
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M){
            // Android 6.0 (API 23): hide the status bar
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        else{
            // other versions: draw the system bar backgrounds and color the status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#0d0d0d"));
        }

        // custom alert
        customAlert = new CustomAlert(this);

        // API
        api_url = this.getResources().getString(R.string.api_url);

        // Balance info
        getBalanceInfo();

    }

    /**
     * onResume also runs right after onCreate, so a fresh start sends two balance requests; later
     * resumes refresh a balance that may have changed on another screen.
     */
    @Override
    protected void onResume(){
        super.onResume();

        // Balance info
        getBalanceInfo();
    }

    @Override
    protected void onDestroy() {
        // Frees the last ad object, if any round asked for one, before the activity is torn down.
        if (mInterstitialAd != null) mInterstitialAd.destroy();
        super.onDestroy();
    }

    /**
     * Closes this screen and returns true so the up navigation counts as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        //handle action bar back arrow button click here
        finish();
        return true;
    }

    /*
        inter ads
    */

    private void initInterstitialAd() {
        // A new ad object and request are built on every call, and the previous one is destroyed.
        // This runs each time a round's response has ads set to 1.
        if (mInterstitialAd != null) mInterstitialAd.destroy();
        mInterstitialAd = new InterstitialAd(this);

        // Задайте идентификатор вашего рекламного блока.
        mInterstitialAd.setBlockId("YOUR_AD_BLOCK_ID");
        mAdRequest = new AdRequest.Builder()
                .build();
        // Загрузка объявления.
        mInterstitialAd.loadAd(mAdRequest);
        mInterstitialAd.setInterstitialAdEventListener(mInterstitialAdEventListener);
    }

    /**
     * Shared by every ad object that initInterstitialAd builds. The loaded, failed and dismissed
     * callbacks each close the loader opened in openChest, so the loader is removed whether the ad
     * loads or not.
     */
    private InterstitialAdEventListener mInterstitialAdEventListener = new InterstitialAdEventListener() {
        @Override
        public void onAdLoaded() {
            // The ad is shown as soon as it loads, and the loader is closed behind it.
            mInterstitialAd.show();
            customAlert.close();
        }

        @Override
        public void onAdFailedToLoad(AdRequestError error) {
            // Without this close, a failed load would leave the loader on screen with no way out.
            customAlert.close();
        }

        @Override
        public void onAdShown() {}

        @Override
        public void onAdDismissed() {
            customAlert.close();
        }

        @Override
        public void onLeftApplication() {}

        @Override
        public void onReturnedToApplication() {}

    };

    /*
        main functional
    */

    public void selectChest1(View view) {
        // number EditText
        final EditText number = findViewById(R.id.number);
        // A pick is accepted only while the field reads 0 or less. Once a chest is chosen, taps on
        // any chest do nothing until newGame, an error response or a failed request resets it to "0".
        int current_number = Integer.parseInt(number.getText().toString());
        if(current_number <= 0){
            // update number value
            number.setText("1");

            // chests
            final ImageView chest1 = findViewById(R.id.chest1);
            // Alpha 100 of 255 dims the picked chest while the request is in flight. The error
            // branch, the failure paths of check and newGame restore it to 255.
            chest1.setImageAlpha(100);

            // check chest
            check(null);
        }
    }

    public void selectChest2(View view) {
        // number EditText
        final EditText number = findViewById(R.id.number);
        int current_number = Integer.parseInt(number.getText().toString());
        if(current_number <= 0) {
            // update number value
            number.setText("2");

            // chests
            final ImageView chest2 = findViewById(R.id.chest2);
            chest2.setImageAlpha(100);

            // check chest
            check(null);
        }
    }

    public void selectChest3(View view) {
        // number EditText
        final EditText number = findViewById(R.id.number);
        int current_number = Integer.parseInt(number.getText().toString());
        if(current_number <= 0) {
            // update number value
            number.setText("3");

            // chests
            final ImageView chest3 = findViewById(R.id.chest3);
            chest3.setImageAlpha(100);

            // check chest
            check(null);
        }
    }

    /**
     * Sends the current pick as "number", a fresh random 32-character "unique_key" and the saved
     * access token ("DEFAULT" when none is saved) as a form POST to /games/chests.php. The view
     * argument is ignored, and the chest handlers pass null.
     */
    public void check(View view) {

        // user agent
        String userAgent = System.getProperty("http.agent");

        // get shared prefs
        SharedPreferences users_data = getSharedPreferences("users_data", Context.MODE_PRIVATE);

        // number EditText
        final EditText number = findViewById(R.id.number);

        // random request key
        String unique_key = RandomExample.generateRandomString(32);

        // access token
        String access_token = users_data.getString("access_token", "DEFAULT");

        // hide win box & game over box
        final LinearLayout win_msg_wrap = findViewById(R.id.win_msg_wrap);
        // Both result boxes are hidden before sending, so the previous round's message does not
        // stay on screen while this one is pending.
        win_msg_wrap.setVisibility(View.GONE);
        final LinearLayout game_over_msg_wrap = findViewById(R.id.game_over_msg_wrap);
        game_over_msg_wrap.setVisibility(View.GONE);

        // post data
        FormBody formBody = new FormBody.Builder()
                .add("number", number.getText().toString())
                .add("unique_key", unique_key)
                .add("access_token", access_token)
                .build();

        // request config
        Request request = new Request.Builder()
                .url(api_url + "/games/chests.php")
                .header("User-Agent", userAgent)
                .post(formBody)
                .build();

        // request execute
        OkHttpClient client = new OkHttpClient();
        // The request runs on an OkHttp worker thread. Any view work is posted back to the UI
        // thread. A failed call undoes the round, as a server error does, and shows an alert.
        client.newCall(request).enqueue(new Callback() {
            // catch error
            @Override
            public void onFailure(final Call call, IOException e) {
                // Runs on the UI thread because OkHttp calls back on a worker thread. All three
                // chests are restored, since the picked one is not known here, and the field goes
                // back to "0" so a new tap is accepted.
                GameChestsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int id : new int[] {R.id.chest1, R.id.chest2, R.id.chest3}) ((ImageView) findViewById(id)).setImageAlpha(255);
                        ((EditText) findViewById(R.id.number)).setText("0");
                        customAlert.showMiniAlert(GameChestsActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }

            // catch response
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                GameChestsActivity.this.runOnUiThread(new Runnable() {
                    // This field initializer runs when the Runnable is built, on the OkHttp
                    // thread, so the body is read there and only the view work below runs on the
                    // UI thread.
                    String result = response.body().string();

                    @Override
                    public void run() {
                        try {
                            // json parse
                            Object obj = new JSONParser().parse(result);
                            // A reply that is valid JSON but not an object throws
                            // ClassCastException here and ends in the catch, which undoes the
                            // round.
                            JSONObject jo = (JSONObject) obj;

                            // check error
                            if(jo.get("response") != null){

                                // get data
                                JSONObject  response = (JSONObject) jo.get("response");
                                // All six keys must be present. A missing one throws before any
                                // view changes, and the catch undoes the round.
                                String win = response.get("win").toString();
                                String win_amount = response.get("win_amount").toString();
                                String number = response.get("number").toString();
                                String balance = response.get("balance").toString();
                                String ads = response.get("ads").toString();
                                String msg = response.get("msg").toString();

                                // set games balance
                                TextView games_balance = findViewById(R.id.games_balance);
                                // The balance is set before win is parsed, so if win is not an
                                // integer the new balance stays visible while the catch resets the
                                // round.
                                games_balance.setText(balance);

                                // Only a win value of exactly 1 counts as a win; 0, 2 or -1 all
                                // show the game-over box. For example, win "1" with win_amount
                                // "50" shows "+50" under msg.
                                if(Integer.parseInt(win) == 1){
                                    // show win box
                                    LinearLayout win_msg_wrap = findViewById(R.id.win_msg_wrap);
                                    win_msg_wrap.setVisibility(View.VISIBLE);
                                    TextView win_msg = findViewById(R.id.win_msg);
                                    win_msg.setText(msg);
                                    TextView win_amount_field = findViewById(R.id.win_amount);
                                    win_amount_field.setText("+"+win_amount);
                                }else{
                                    // show game over box
                                    LinearLayout game_over_msg_wrap = findViewById(R.id.game_over_msg_wrap);
                                    game_over_msg_wrap.setVisibility(View.VISIBLE);
                                    TextView game_over_msg = findViewById(R.id.game_over_msg);
                                    game_over_msg.setText(msg);
                                }

                                // open chest
                                openChest(Integer.parseInt(win), Integer.parseInt(number), Integer.parseInt(ads));

                                // show new game button
                                Button new_game_button = findViewById(R.id.new_game_button);
                                // After a result the field keeps the pick, so chest taps stay
                                // ignored; this button's newGame is the way back to "0".
                                new_game_button.setVisibility(View.VISIBLE);

                            }else if(jo.get("error") != null){

                                // get error data
                                JSONObject  error = (JSONObject) jo.get("error");
                                // The value is discarded, but a missing error_code makes toString
                                // throw, and the catch then shows the server error alert instead
                                // of the message.
                                error.get("error_code").toString();
                                String error_msg = error.get("error_msg").toString();

                                // update chest field
                                final ImageView chest1 = findViewById(R.id.chest1);
                                // A rejected pick restores full opacity to all three chests,
                                // because this branch does not know which one was dimmed.
                                chest1.setImageAlpha(255);
                                final ImageView chest2 = findViewById(R.id.chest2);
                                chest2.setImageAlpha(255);
                                final ImageView chest3 = findViewById(R.id.chest3);
                                chest3.setImageAlpha(255);

                                // update number value
                                final EditText number = findViewById(R.id.number);
                                // "0" lets the user pick again straight away, with no need for
                                // newGame.
                                number.setText("0");

                                // show game over box
                                final LinearLayout game_over_msg_wrap = findViewById(R.id.game_over_msg_wrap);
                                // The server's error text goes in the game-over box rather than in
                                // an alert.
                                game_over_msg_wrap.setVisibility(View.VISIBLE);
                                final TextView game_over_msg = findViewById(R.id.game_over_msg);
                                game_over_msg.setText(error_msg);

                            }
                        } catch (Exception e) { // catch error
                            // Any parse, cast or missing-key failure undoes the round as onFailure
                            // does, but reports a server error instead of a network error.
                            for (int id : new int[] {R.id.chest1, R.id.chest2, R.id.chest3}) ((ImageView) findViewById(id)).setImageAlpha(255);
                            ((EditText) findViewById(R.id.number)).setText("0");
                            customAlert.showMiniAlert(GameChestsActivity.this, 2, "Ошибка", getString(R.string.server_error));
                        }

                    }
                });
            }
        });

    }

    /**
     * Fetches the balance with a GET to /games/balance_info.php, with the access token in the
     * query string. It can be called again at any time, and each call resets the label to "..."
     * first.
     */
    public void getBalanceInfo() {

        // user agent
        String userAgent = System.getProperty("http.agent");

        // get shared prefs
        SharedPreferences users_data = getSharedPreferences("users_data", Context.MODE_PRIVATE);

        // access token
        String access_token = users_data.getString("access_token", "DEFAULT");

        // balance TextView
        final TextView games_balance = findViewById(R.id.games_balance);
        // Placeholder shown until the response arrives. It stays, under an error alert, if the call
        // fails or the response cannot be parsed.
        games_balance.setText("...");

        // request config
        Request request = new Request.Builder()
                .url(api_url + "/games/balance_info.php?access_token=" + access_token)
                .header("User-Agent", userAgent)
                .build();

        // request execute
        OkHttpClient client = new OkHttpClient();
        // As in check, the callbacks arrive on an OkHttp thread and every view change is posted to
        // the UI thread.
        client.newCall(request).enqueue(new Callback() {
            // catch error
            @Override
            public void onFailure(final Call call, IOException e) {
                GameChestsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customAlert.showMiniAlert(GameChestsActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }

            // catch response
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                GameChestsActivity.this.runOnUiThread(new Runnable() {
                    // The body is read here, when the Runnable is built on the OkHttp thread, not
                    // later on the UI thread.
                    String result = response.body().string();

                    @Override
                    public void run() {
                        try {
                            // json parse
                            Object obj = new JSONParser().parse(result);
                            JSONObject jo = (JSONObject) obj;

                            // check error
                            if(jo.get("response") != null){

                                // get balance
                                JSONObject  response = (JSONObject) jo.get("response");
                                // The balance is shown exactly as the server sent it, with
                                // toString and no number formatting.
                                String balance = response.get("balance").toString();

                                // set balance
                                games_balance.setText(balance);

                            }else if(jo.get("error") != null){

                                // get error data
                                JSONObject  error = (JSONObject) jo.get("error");
                                // Used only as a presence check; when error_code is missing, the
                                // throw lands in the catch and shows the server error alert.
                                error.get("error_code").toString();
                                String error_msg = error.get("error_msg").toString();

                                // toast
                                Toast toast_msg = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                                // The toast is centered on screen, with zero offsets.
                                toast_msg.setGravity(Gravity.CENTER, 0, 0);
                                toast_msg.show();
                            }
                        } catch (Exception e) { // catch error
                            customAlert.showMiniAlert(GameChestsActivity.this, 2, "Ошибка", getString(R.string.server_error));
                        }
                    }
                });
            }
        });

    }

    /**
     * Swaps the closed picture of chest number for its open picture, with coins when win is 1 and
     * empty otherwise. Any number other than 1, 2 or 3 opens nothing, but the ad step still runs.
     */
    public void openChest(int win, int number, int ads){
        if(number == 1) {
            final ImageView chest1 = findViewById(R.id.chest1);
            chest1.setVisibility(View.GONE);

            if(win == 1){
                final ImageView chest1_open_coins = findViewById(R.id.chest1_open_coins);
                chest1_open_coins.setVisibility(View.VISIBLE);
            }else{
                final ImageView chest1_open_empty = findViewById(R.id.chest1_open_empty);
                chest1_open_empty.setVisibility(View.VISIBLE);
            }
        }

        if(number == 2) {
            final ImageView chest2 = findViewById(R.id.chest2);
            chest2.setVisibility(View.GONE);

            if(win == 1){
                final ImageView chest2_open_coins = findViewById(R.id.chest2_open_coins);
                chest2_open_coins.setVisibility(View.VISIBLE);
            }else{
                final ImageView chest2_open_empty = findViewById(R.id.chest2_open_empty);
                chest2_open_empty.setVisibility(View.VISIBLE);
            }
        }

        if(number == 3) {
            final ImageView chest3 = findViewById(R.id.chest3);
            chest3.setVisibility(View.GONE);

            if(win == 1){
                final ImageView chest3_open_coins = findViewById(R.id.chest3_open_coins);
                chest3_open_coins.setVisibility(View.VISIBLE);
            }else{
                final ImageView chest3_open_empty = findViewById(R.id.chest3_open_empty);
                chest3_open_empty.setVisibility(View.VISIBLE);
            }
        }

        // show ads
        if(ads == 1){
            // The loader goes up before the ad starts loading, and the ad listener closes it on
            // load, failure or dismissal.
            customAlert.showLoader(this, "Пожалуйста, подождите...");
            initInterstitialAd();
        }
    }

    /**
     * Puts the screen back to its starting state: open pictures hidden, closed chests shown,
     * result boxes and this button hidden, and the field at "0" so a new pick is accepted.
     */
    public void newGame(View view) {
        final ImageView chest1_open_coins = findViewById(R.id.chest1_open_coins);
        chest1_open_coins.setVisibility(View.GONE);

        final ImageView chest1_open_empty = findViewById(R.id.chest1_open_empty);
        chest1_open_empty.setVisibility(View.GONE);

        final ImageView chest2_open_coins = findViewById(R.id.chest2_open_coins);
        chest2_open_coins.setVisibility(View.GONE);

        final ImageView chest2_open_empty = findViewById(R.id.chest2_open_empty);
        chest2_open_empty.setVisibility(View.GONE);

        final ImageView chest3_open_coins = findViewById(R.id.chest3_open_coins);
        chest3_open_coins.setVisibility(View.GONE);

        final ImageView chest3_open_empty = findViewById(R.id.chest3_open_empty);
        chest3_open_empty.setVisibility(View.GONE);

        final ImageView chest1 = findViewById(R.id.chest1);
        chest1.setVisibility(View.VISIBLE);

        final ImageView chest2 = findViewById(R.id.chest2);
        chest2.setVisibility(View.VISIBLE);

        final ImageView chest3 = findViewById(R.id.chest3);
        chest3.setVisibility(View.VISIBLE);

        // The picked chest was left at alpha 100 when openChest hid it, so each chest is reset to
        // full opacity before it is seen again.
        chest1.setImageAlpha(255);

        chest2.setImageAlpha(255);

        chest3.setImageAlpha(255);

        final Button new_game_button = findViewById(R.id.new_game_button);
        new_game_button.setVisibility(View.GONE);

        final LinearLayout win_msg_wrap = findViewById(R.id.win_msg_wrap);
        win_msg_wrap.setVisibility(View.GONE);

        final LinearLayout game_over_msg_wrap = findViewById(R.id.game_over_msg_wrap);
        game_over_msg_wrap.setVisibility(View.GONE);

        final EditText number = findViewById(R.id.number);
        number.setText("0");
    }

    /**
     * Starts the withdraw screen on top of this one, so back returns here and onResume refreshes
     * the balance.
     */
    public void goOtherBalanceWithdraw(View view) {
        Intent intent = new Intent(this, OtherBalanceWithdrawActivity.class);

        //Start activity
        startActivity(intent);
    }

    /**
     * Goes through the normal back handling.
     */
    public void backButton(View view) {
        this.onBackPressed();
    }
}
