/*
 * A coin-toss game screen that sends the player's pick to the server and animates the coin before
 * showing the outcome. Tapping eagle or tails writes 1 or 2 into the "number" field, which also
 * locks further taps, and check posts that value with a random key and the stored token. A
 * successful reply runs rotationCoinAmount, which flips the coin image 25 times. At the end it
 * shows the new balance, the win or loss message and the server's side, releases the lock and,
 * when the reply asks for it, loads an interstitial behind a loader. getBalanceInfo fills in the
 * balance on create and on each resume, and customAlert shows loaders and error alerts for all
 * these paths.
 */
package com.ixlazo.android;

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
import android.view.animation.ScaleAnimation;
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
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class GameEagleOrTailsActivity extends AppCompatActivity {

    /** Yandex ADS **/
    private AdRequest mAdRequest;

    private InterstitialAd mInterstitialAd;
    /**
     * Tells which face the next flip shows: true puts up the eagle image and flips to false. It
     * starts true and carries over between rounds.
     */
    boolean is_eagle = true;
    /**
     * Rebuilt on every round by rotationCoinAmount; its end listener reads the grow field, which
     * is assigned after it but before the first animation ends.
     */
    Animation shrink;
    Animation grow;
    /**
     * Number of flips done in the current round; check resets it to 0, and the flips stop once it
     * reaches 25.
     */
    int coin_animation_count = 0;

    /**
     * Shows the loader while an ad loads and the error alerts; the ad listener closes it whether
     * the ad loads, fails or is dismissed.
     */
    CustomAlert customAlert;
    String api_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_eagle_or_tails);

        this.getSupportActionBar().hide();

        Window w = this.getWindow();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.parseColor("#0d0d0d"));
        }

        // Created before getBalanceInfo runs, because that request's failure paths show alerts
        // through it.
        customAlert = new CustomAlert(this);

        api_url = getResources().getString(R.string.api_url);

        // The balance is loaded here and again in every onResume.
        getBalanceInfo();
    }

    /** Yandex ADS **/
    private void initInterstitialAd() {
        // An ad from an earlier round may still exist, so it is destroyed before a new one
        // replaces it.
        if (mInterstitialAd != null) mInterstitialAd.destroy();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setBlockId("YOUR_GAME_INTERSTITIAL_BLOCK_ID");

        mAdRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(mAdRequest);

        // The listener is attached just after loadAd is started.
        mInterstitialAd.setInterstitialAdEventListener(mInterstitialAdEventListener);
    }

    private InterstitialAdEventListener mInterstitialAdEventListener = new InterstitialAdEventListener() {
        @Override
        public void onAdLoaded() {
            // The loader opened in rotationCoinAmount is closed once the ad is shown.
            mInterstitialAd.show();
            customAlert.close();
        }

        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
            // A failed ad load only closes the loader, and the game stays playable.
            customAlert.close();
        }

        @Override
        public void onAdShown() {
        }

        @Override
        public void onAdDismissed() {
            customAlert.close();
        }

        @Override
        public void onLeftApplication() {
        }

        @Override
        public void onReturnedToApplication() {
        }

    };

    @Override
    protected void onResume() {
        super.onResume();

        getBalanceInfo();
    }

    @Override
    protected void onDestroy() {
        // Only an ad created by an earlier round is destroyed; if none was loaded the field is
        // null.
        if (mInterstitialAd != null) mInterstitialAd.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void selectEagle(View view)
    {
        EditText number = findViewById(R.id.number);
        // The "number" field doubles as a round lock: 0 or less means no round is in flight. A tap
        // writes 1 for eagle or 2 for tails, dims that button and sends the request; taps while
        // the field is positive are ignored. A network failure or an unreadable reply clears the
        // field again, so the next tap starts a new round.
        if(Integer.parseInt(number.getText().toString()) <= 0) {
            number.setText("1");
            findViewById(R.id.eagle_button).setAlpha(0.4f);
            check(null);
        }
    }

    public void selectTails(View view)
    {
        EditText number = findViewById(R.id.number);
        // Same lock check as selectEagle; the field must hold integer text for parseInt, and tails
        // is sent as 2.
        if(Integer.parseInt(number.getText().toString()) <= 0) {
            number.setText("2");
            findViewById(R.id.tails_button).setAlpha(0.4f);
            check(null);
        }
    }

    /**
     * Parameters are read as the code uses them: win 1 means a win, result_number 1 means eagle
     * and any other value tails, and ads 1 requests an interstitial. The view argument is unused.
     */
    public void rotationCoinAmount(View view, int win, int result_number, String balance, int ads) {
        ImageView coin_image = findViewById(R.id.coin_image);

        //shrink the image to zero with respect to its center
        shrink = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        shrink.setDuration(100);
        shrink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each shrink end swaps the face, so the image alternates between eagle and tails
                // on every pass.
                if(is_eagle) { is_eagle = false; coin_image.setImageResource(R.drawable.icon_game_eagle); }
                else { is_eagle = true; coin_image.setImageResource(R.drawable.icon_game_tails); }

                coin_image.startAnimation(grow);

                coin_animation_count++;

                // Under 25, a new shrink starts on the same view right after grow, replacing it.
                // After the 25th pass grow runs to its end and restores the full width, so the
                // flips take about 25 × 100 ms = 2.5 s.
                if (coin_animation_count < 25) {
                    coin_image.startAnimation(shrink);
                }

                if (coin_animation_count >= 25) {

                    findViewById(R.id.eagle_button).setAlpha(1.0f);
                    findViewById(R.id.tails_button).setAlpha(1.0f);

                    TextView games_balance = findViewById(R.id.games_balance);
                    games_balance.setText(balance);

                    EditText number = findViewById(R.id.number);
                    // Writing "0" releases the round lock only here, after the last flip, so taps
                    // during the animation are ignored.
                    number.setText("0");

                    if(win == 1) {
                        LinearLayout win_msg_wrap = findViewById(R.id.win_msg_wrap);
                        win_msg_wrap.setVisibility(View.VISIBLE);
                    } else {
                        LinearLayout game_over_msg_wrap = findViewById(R.id.game_over_msg_wrap);
                        game_over_msg_wrap.setVisibility(View.VISIBLE);
                    }

                    // The shown side comes from the server, overriding whichever face the last
                    // flip left.
                    if(result_number == 1) {
                        coin_image.setImageResource(R.drawable.icon_game_eagle);
                    } else {
                        coin_image.setImageResource(R.drawable.icon_game_tails);
                    }

                    // The loader goes up before the ad starts loading; the ad listener closes it.
                    if(ads == 1) {
                        customAlert.showLoader(GameEagleOrTailsActivity.this, "Пожалуйста, подождите...");
                        initInterstitialAd();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        //grow the image to normal
        grow = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        grow.setDuration(100);


        // Starts the first pass; grow is already built, so the end listener can start it.
        coin_image.startAnimation(shrink);
    }

    /**
     * Starts a round: it resets the flip count and hides both message panels from the last round,
     * then posts the locked value. The View argument is unused, and both selectors call it with
     * null.
     */
    public void check(View v) {

        String user_agent = System.getProperty("http.agent");

        SharedPreferences prefs = getSharedPreferences("users_data", MODE_PRIVATE);

        final EditText number = findViewById(R.id.number);
        final String unique_key = RandomExample.generateRandomString(32);
        String access_token = prefs.getString("access_token", "DEFAULT");

        coin_animation_count = 0;

        LinearLayout win_msg_wrap = findViewById(R.id.win_msg_wrap);
        win_msg_wrap.setVisibility(View.GONE);

        LinearLayout game_over_msg_wrap = findViewById(R.id.game_over_msg_wrap);
        game_over_msg_wrap.setVisibility(View.GONE);

        // number holds "1" or "2", just written by selectEagle or selectTails.
        RequestBody requestBody = new FormBody.Builder()
                .add("number", number.getText().toString())
                .add("unique_key", unique_key)
                .add("access_token", access_token)
                .build();

        Request request = new Request.Builder()
                .url(api_url + "/games/eagle_or_tails.php")
                .header("User-Agent", user_agent)
                .post(requestBody)
                .build();


        OkHttpClient client = new OkHttpClient();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, IOException e) {
                GameEagleOrTailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure restores both buttons and releases the lock, so the
                        // player can tap again.
                        findViewById(R.id.eagle_button).setAlpha(1.0f);
                        findViewById(R.id.tails_button).setAlpha(1.0f);
                        ((EditText) findViewById(R.id.number)).setText("0");
                        customAlert.showMiniAlert(GameEagleOrTailsActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                GameEagleOrTailsActivity.this.runOnUiThread(new Runnable() {
                    // As in the other request, the body is read when the Runnable is built, on
                    // OkHttp's thread, before it is posted to the UI thread.
                    String result = response.body().string();

                    @Override
                    public void run() {
                        try {
                            //Creating a json parser
                            JSONParser parser = new JSONParser();
                            JSONObject ob = (JSONObject) parser.parse(result);

                            String balance;
                            String win_amount;
                            String msg;

                            // win, win_amount, result_number, balance, ads and msg must all be
                            // present, and win, result_number and ads must be integer strings.
                            // Anything else throws into the catch, which releases the round.
                            if(ob.get("response") != null) {
                                JSONObject response_data = (JSONObject) ob.get("response");

                                String win = response_data.get("win").toString();
                                win_amount = response_data.get("win_amount").toString();
                                String result_number = response_data.get("result_number").toString();
                                balance = response_data.get("balance").toString();
                                String ads = response_data.get("ads").toString();
                                msg = response_data.get("msg").toString();

                                // The animation starts before the texts below are filled; the
                                // panels holding them become visible only after the 25th flip.
                                rotationCoinAmount(null, Integer.parseInt(win), Integer.parseInt(result_number), balance, Integer.parseInt(ads));

                                if(Integer.parseInt(win) == 1) {
                                    TextView win_msg = findViewById(R.id.win_msg);
                                    win_msg.setText(msg);
                                    TextView win_amount_label = findViewById(R.id.win_amount);
                                    // The amount is shown with a leading plus, so "50" becomes
                                    // "+50".
                                    win_amount_label.setText("+" + win_amount);
                                } else {
                                    TextView game_over_msg = findViewById(R.id.game_over_msg);
                                    game_over_msg.setText(msg);
                                }

                            } else if(ob.get("error") != null) {

                                JSONObject error_data = (JSONObject) ob.get("error");

                                // error_code must be present, or toString throws and the catch
                                // does the reset instead.
                                error_data.get("error_code").toString();
                                // A server error releases the lock at once, with no animation, and
                                // shows the message in the game-over panel.
                                String error_msg = error_data.get("error_msg").toString();

                                findViewById(R.id.eagle_button).setAlpha(1.0f);
                                findViewById(R.id.tails_button).setAlpha(1.0f);

                                EditText number = findViewById(R.id.number);
                                number.setText("0");

                                LinearLayout game_over_msg_wrap = findViewById(R.id.game_over_msg_wrap);
                                game_over_msg_wrap.setVisibility(View.VISIBLE);

                                TextView game_over_msg = findViewById(R.id.game_over_msg);
                                game_over_msg.setText(error_msg);
                            }

                        } catch (Exception e) {
                            findViewById(R.id.eagle_button).setAlpha(1.0f);
                            findViewById(R.id.tails_button).setAlpha(1.0f);
                            ((EditText) findViewById(R.id.number)).setText("0");
                            customAlert.showMiniAlert(GameEagleOrTailsActivity.this, 2, "Ошибка", getString(R.string.server_error));
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a GET request with the stored token as a query parameter. It shows the balance on
     * success, a centered toast for a server error, and a mini alert for a network or parse
     * failure. The token is appended to the URL as it is, and "DEFAULT" is used when none is
     * stored.
     */
    public void getBalanceInfo() {

        String user_agent = System.getProperty("http.agent");

        SharedPreferences prefs = getSharedPreferences("users_data", MODE_PRIVATE);
        String access_token = prefs.getString("access_token", "DEFAULT");

        TextView games_balance = findViewById(R.id.games_balance);
        // "..." stays on screen, under an error alert, if the request fails or the reply cannot be
        // parsed.
        games_balance.setText("...");

        Request request = new Request.Builder()
                .url(api_url + "/games/balance_info.php?access_token=" + access_token)
                .header("User-Agent", user_agent)
                .build();


        OkHttpClient client = new OkHttpClient();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, IOException e) {
                GameEagleOrTailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customAlert.showMiniAlert(GameEagleOrTailsActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                GameEagleOrTailsActivity.this.runOnUiThread(new Runnable() {
                    String result = response.body().string();

                    @Override
                    public void run() {
                        try {
                            //Creating a json parser
                            JSONParser parser = new JSONParser();
                            JSONObject ob = (JSONObject) parser.parse(result);

                            if(ob.get("response") != null) {
                                JSONObject response_data = (JSONObject) ob.get("response");

                                String balance = response_data.get("balance").toString();

                                TextView games_balance = findViewById(R.id.games_balance);
                                games_balance.setText(balance);

                            } else if(ob.get("error") != null) {

                                JSONObject error_data = (JSONObject) ob.get("error");

                                error_data.get("error_code").toString();
                                String error_msg = error_data.get("error_msg").toString();

                                // Server errors here appear as a short centered toast, not as the
                                // mini alert used for failures.
                                Toast toast = Toast.makeText(GameEagleOrTailsActivity.this.getApplicationContext(), error_msg,  Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
                                toast.show();
                            }

                        } catch (Exception e) {
                            customAlert.showMiniAlert(GameEagleOrTailsActivity.this, 2, "Ошибка", getString(R.string.server_error));
                        }
                    }
                });
            }
        });
    }

    public void goOtherBalanceWithdraw(View view) {
        // No flags are added, so this screen stays underneath, and its onResume reloads the
        // balance on return.
        startActivity(new Intent(GameEagleOrTailsActivity.this, OtherBalanceWithdrawActivity.class));
    }

    public void backButton(View view)
    {
        // Delegates to the normal back handling, which by default finishes this screen.
        onBackPressed();
    }
}
