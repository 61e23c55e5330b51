/*
 * Runs the games hub: it shows the games balance, fetched on create and again on every resume, and
 * opens one of five game screens or the withdraw screen from its buttons. The balance request
 * posts back to the UI thread. Network, server and parse problems show a short toast rather than
 * an alert. Its back button starts MainActivity instead of finishing this screen.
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

public class GamesActivity extends AppCompatActivity {

    /**
     * Set in onCreate before getBalanceInfo builds its URL from it.
     */
    String api_url; // ссылка на АПИ

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_games);
        getSupportActionBar().hide();

        // изменяем цвет статус бара
        Window window = this.getWindow();
        // Below API 21 and exactly on API 23 the status bar is hidden. Other versions keep it and
        // paint it near-black, which needs the draws-system-bar-backgrounds flag first.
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

        api_url = getResources().getString(R.string.api_url); // ссылка на АПИ

        // Must follow the api_url assignment, since the request URL is built from it.
        getBalanceInfo(); // получаем данные пользователя
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume also follows onCreate, so a fresh start sends two requests. Returning from any
        // game or the withdraw screen reloads the balance.
        getBalanceInfo(); // получаем данные пользователя
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation closes the hub and reports the event as handled.
        finish();
        return true;
    }

    /**
     * Открываем страницу с игрой 1
     *
     * @param view
     */
    public void game1Open(View view) {
        // Each opener starts its game on top of this screen, which stays on the back stack and
        // refreshes the balance in onResume when the user comes back.
        Intent gameGuessNumberIntent = new Intent(this, GameGuessNumberActivity.class);
        startActivity(gameGuessNumberIntent);
    }

    /**
     * Открываем страницу с игрой 2
     *
     * @param view
     */
    public void game2Open(View view) {
        Intent gameEagleOrTailsIntent = new Intent(this, GameEagleOrTailsActivity.class);
        startActivity(gameEagleOrTailsIntent);
    }

    /**
     * Открываем страницу с игрой Chests
     *
     * @param view
     */
    public void game3Open(View view) {
        Intent gameChestsIntent = new Intent(this, GameChestsActivity.class);
        startActivity(gameChestsIntent);
    }

    /**
     * Открываем страницу с игрой Колесо фортуны
     *
     * @param view
     */
    public void game4Open(View view) {
        Intent wheelOfFortuneIntent = new Intent(this, GameWheelOfFortune.class);
        startActivity(wheelOfFortuneIntent);
    }

    /**
     * Открываем страницу с игрой Новогодняя елка
     *
     * @param view
     */
    public void game5Open(View view) {
        Intent gameChristmasTreeIntent = new Intent(this, GameChristmasTreeActivity.class);
        startActivity(gameChristmasTreeIntent);
    }

    /**
     * Получаем данные пользователя
     */
    public void getBalanceInfo() {
        String user_agent = System.getProperty("http.agent"); // получаем юзер агент устройства
        SharedPreferences sharedPref = getSharedPreferences("users_data", Context.MODE_PRIVATE); // получаем данные авторизации
        String access_token = sharedPref.getString("access_token","DEFAULT"); // данные для авторизации
        // The balance shows "..." until the answer comes.
        TextView games_balance = findViewById(R.id.games_balance);
        games_balance.setText("...");

        // получаем данные через АПИ
        Request request = new Request.Builder()
                .url(api_url + "/games/balance_info.php?access_token=" + access_token)
                .header("User-Agent", user_agent)
                .build();

        // вызов АПИ
        OkHttpClient httpClient = new OkHttpClient();
        // A new client per call; callbacks run on an OkHttp worker thread, so views are only
        // touched through runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                GamesActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the label keeps its ... placeholder, and the next resume
                        // tries again.
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                GamesActivity.this.runOnUiThread(new Runnable() {
                    // The body is read on the callback thread while the Runnable is built; run()
                    // parses it on the UI thread.
                    String result = response.body().string();

                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject json = (JSONObject) parser.parse(result); // получаем данные с сервера

                            if (json.get("response") != null) {

                                JSONObject json_response = (JSONObject) json.get("response");
                                // A response without balance throws here and reaches the catch,
                                // leaving the placeholder shown.
                                String balance = json_response.get("balance").toString();

                                // выводим полученные данные на экран
                                ((TextView) findViewById(R.id.games_balance)).setText(balance);

                            } else if (json.get("error") != null) {

                                JSONObject json_error = (JSONObject) json.get("error");

                                // error_code is unused, but a missing one throws and the server
                                // error toast replaces error_msg.
                                json_error.get("error_code").toString();
                                String error_msg = json_error.get("error_msg").toString();

                                Toast toast = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }

                        } catch (Exception e) {
                            // Any parse, cast or missing-field error shows the same server error
                            // toast.
                            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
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
        Intent otherBalanceWithdrawIntent = new Intent(this, OtherBalanceWithdrawActivity.class);
        startActivity(otherBalanceWithdrawIntent);
    }

    /**
     * Возвращаемся на главное активити
     *
     * @param view
     */
    public void backButton(View view) {
        // Starts MainActivity with a plain intent and never calls finish, so this screen is not
        // closed by the button.
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
    }

}
