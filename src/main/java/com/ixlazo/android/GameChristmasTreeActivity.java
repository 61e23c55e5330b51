/*
 * Shows the games balance and reports an outcome passed in by the starting intent. onCreate sets
 * up the window and alert helper, shows a success alert if the "success" extra is present and an
 * error alert if "error" is present, then fetches the balance once. A failed balance request or an
 * unparseable reply leaves the "..." placeholder with no message. A server error reply shows a
 * centered toast.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class GameChristmasTreeActivity extends AppCompatActivity {

    String api_url;
    CustomAlert customAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_christmas_tree);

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

        // get params
        Intent intent = getIntent();
        // Only the presence of "success" and "error" is checked; the alert text comes from the
        // matching _msg extra, and both alerts show if both extras are set.
        String success_status = intent.getStringExtra("success");
        String success_msg = intent.getStringExtra("success_msg");
        String error_status = intent.getStringExtra("error");
        String error_msg = intent.getStringExtra("error_msg");

        // show success or error alert
        if(success_status != null) customAlert.showMiniAlert(this, 4, "Нашли подарок!", success_msg);
        if(error_status != null) customAlert.showMiniAlert(this, 2, "Ошибка", error_msg);

        // get balance info
        getBalanceInfo();
    }

    /**
     * CLEAR_TASK together with NEW_TASK finishes every activity in the current task, this one
     * included, before the ads screen starts, so back from there does not return here.
     */
    public void goAds(View view) {
        Intent intent = new Intent(this, GameChristmasTreeAdsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        //Start activity
        startActivity(intent);
    }

    /**
     * Same balance request as in the chest game, but network failures and unparseable replies are
     * silent, and "..." stays shown.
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
        games_balance.setText("...");

        // request config
        Request request = new Request.Builder()
                .url(api_url + "/games/balance_info.php?access_token=" + access_token)
                .header("User-Agent", userAgent)
                .build();

        // request execute
        OkHttpClient client = new OkHttpClient();
        // Callbacks arrive on an OkHttp thread; onFailure does nothing, and onResponse posts its
        // view work to the UI thread.
        client.newCall(request).enqueue(new Callback() {
            // catch error
            @Override
            public void onFailure(final Call call, IOException e) {}

            // catch response
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                GameChristmasTreeActivity.this.runOnUiThread(new Runnable() {
                    // Read on the OkHttp thread while the Runnable is built, before it is posted.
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
                                String balance = response.get("balance").toString();

                                // set balance
                                games_balance.setText(balance);

                            }else if(jo.get("error") != null){

                                // get error data
                                JSONObject  error = (JSONObject) jo.get("error");
                                // Only a presence check; a missing error_code throws into the
                                // empty catch, so no toast is shown.
                                error.get("error_code").toString();
                                String error_msg = error.get("error_msg").toString();

                                // toast
                                Toast toast_msg = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                                toast_msg.setGravity(Gravity.CENTER, 0, 0);
                                toast_msg.show();
                            }
                        } catch (Exception e) {} // catch error
                    }
                });
            }
        });

    }

    /**
     * Starts the withdraw screen on top of this one.
     */
    public void goOtherBalanceWithdraw(View view) {
        Intent intent = new Intent(this, OtherBalanceWithdrawActivity.class);

        //Start activity
        startActivity(intent);
    }

    /**
     * Instead of finishing this screen, it starts the games list with a new intent.
     */
    public void backButton(View view) {
        Intent intent = new Intent(this, GamesActivity.class);

        //Start activity
        startActivity(intent);
    }
}
