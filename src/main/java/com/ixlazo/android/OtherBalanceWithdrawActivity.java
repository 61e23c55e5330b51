/*
 * Shows the user's "other balance" with its HTML description, and submits withdrawal requests
 * against it. onCreate styles the window by API level, sets the API base URL and calls getInfo.
 * getInfo runs an asynchronous GET and, on the UI thread, fills the balance and description views.
 * sendRequest posts the entered amount, a fresh random key and the access token. It disables the
 * submit button until a reply or a failure arrives, then updates the balance or shows an alert
 * whose type comes from the server. backButton and the up arrow both leave the screen.
 */
package com.ixlazo.android;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/*=== Вывод средств с "other balance" ===*/

public class OtherBalanceWithdrawActivity extends AppCompatActivity {

    CustomAlert customAlert;

    String api_url;

    /*-- Метод, срабатывающий при запуске Activity --*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_balance_withdraw); //Задаём layout

        // The action bar is hidden here, so the up-arrow setting applied further down has no
        // visible button to show.
        getSupportActionBar().hide(); //Скрываем ActionBar

        //Создаём экземпляр кастомного alert
        customAlert = new CustomAlert(this);

        //Изменяем цвет статус бара
        Window window = getWindow();

        // Below API 21, and on API 23 exactly, the window is made fullscreen. API 21, 22 and 24 or
        // higher get a coloured status bar instead. For example, API 23 goes fullscreen and API 22
        // gets the colour.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //Устройства до Android 5.0
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        else { //Устройства от Android 5.0
            // This flag must be set for setStatusBarColor on the next line to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#0d0d0d"));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //Показываем кнопку назад

        Resources res = getResources();
        // Base URL shared by the requests built in getInfo and sendRequest.
        api_url = res.getString(R.string.api_url);

        getInfo(); //Вызываем метод, который получает данные с сервера и заполняет view
    }

    /*-- Метод, вызывающийся при нажатии на кнопку возврата --*/
    @Override
    public boolean onSupportNavigateUp() {
        // Closes this activity, returning to whatever is under it in the back stack.
        finish(); //Переход на предыдущий Activity

        return true;
    }

    /*-- Метод, вызывающийся при загрузке Activity (получение данных для заполнения view) --*/
    public void getInfo() {
        String user_agent = System.getProperty("http.agent"); //Получаем строку user-agent

        SharedPreferences app_preferences = getSharedPreferences("users_data", MODE_PRIVATE);
        // When no token is stored, the literal "DEFAULT" is sent as the token.
        String access_token = app_preferences.getString("access_token", "DEFAULT");

        //Запрос на получение данных о балансе
        Request request = new Request.Builder()
                .url(api_url + "/other_balance/info.php?access_token=" + access_token) //Url к api
                .header("User-Agent", user_agent) //Указываем в заголовке запроса user-agent
                .build();

        //Формируем запрос
        OkHttpClient client = new OkHttpClient();
        okhttp3.Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onResponse(okhttp3.Call call, final Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    // This initializer runs when the Runnable is constructed on OkHttp's worker
                    // thread, so the body is read there, before posting to the UI thread.
                    String result = response.body().string();

                    @Override
                    public void run() {
                        findViewById(R.id.content_loader).setVisibility(View.GONE); //Скрываем loader
                        // The content block is revealed before parsing, so it is visible even when
                        // the reply turns out to be an error.
                        findViewById(R.id.content).setVisibility(View.VISIBLE); //Отображаем content

                        try {
                            JSONParser parser = new JSONParser();
                            // A reply that is not a JSON object fails here and lands in the catch
                            // block, which shows the server_error alert.
                            JSONObject data = (JSONObject)parser.parse(result);

                            //Если в ответе пришёл параметр response
                            if(data.get("response") != null) {
                                JSONObject response = (JSONObject)data.get("response");

                                String balance = response.get("balance").toString();
                                // On API 24 and above, the description is rendered as HTML with
                                // the compact mode. Older versions use the single-argument
                                // fromHtml.
                                String description = response.get("description").toString();

                                ((TextView)findViewById(R.id.balance)).setText(balance);

                                //Так как Build.VERSION_CODES.N = 24 и это означается версии Android 7.0 либо больше
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    ((TextView)findViewById(R.id.description)).setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
                                } else {
                                    ((TextView)findViewById(R.id.description)).setText(Html.fromHtml(description));
                                }
                            }
                            else if(data.get("error") != null) {
                                // Only error_msg is shown, as a short toast centred on the screen.
                                JSONObject error = (JSONObject)data.get("error"); //Парсим объект с ошибкой

                                String error_code = error.get("error_code").toString();
                                String error_msg = error.get("error_msg").toString();

                                Toast toast_error = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                                toast_error.setGravity(Gravity.CENTER, 0, 0);
                                toast_error.show();
                            }
                        } catch(Exception e) {
                            customAlert.showMiniAlert(OtherBalanceWithdrawActivity.this, 2, "Ошибка", getString(R.string.server_error));
                        }
                    }
                });
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.content_loader).setVisibility(View.GONE); //Скрываем loader
                        // The content block is shown even on a network failure, so the layout is
                        // visible behind the alert.
                        findViewById(R.id.content).setVisibility(View.VISIBLE); //Отображаем content
                        customAlert.showMiniAlert(OtherBalanceWithdrawActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }
        });
    }

    /**
     * Takes a View, like a click handler. Each call posts one withdrawal for whatever text is
     * currently in the amount field.
     */
    public void sendRequest(View view) {
        String user_agent = System.getProperty("http.agent"); //Получаем строку user-agent

        SharedPreferences app_preferences = getSharedPreferences("users_data", MODE_PRIVATE);
        String access_token = app_preferences.getString("access_token", "DEFAULT");

        // Declared final so the success branch can clear the field from inside the callback.
        final EditText amount = findViewById(R.id.amount);

        // A new 32-character random key is generated on every call and sent with the form.
        String unique_key = RandomExample.generateRandomString(32);

        //Выключаем возможность повторной отправки до завершения текущего запроса
        findViewById(R.id.submit_button).setEnabled(false);
        // The button is dimmed to 40% opacity while disabled. Both callback paths restore it to
        // 1.0 and re-enable it.
        findViewById(R.id.submit_button).setAlpha(.4f);

        //Тело запроса
        FormBody form_body = new FormBody.Builder()
                .add("amount", amount.getText().toString())
                .add("unique_key", unique_key)
                .add("access_token", access_token)
                .build();

        //Запрос
        Request request = new Request.Builder()
                .url(api_url + "/other_balance/withdraw_request.php") //Url к api
                .header("User-Agent", user_agent) //Указываем в заголовке запроса user-agent
                .post(form_body)
                .build();

        // A new client is created for each submission.
        OkHttpClient client = new OkHttpClient();
        okhttp3.Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onResponse(okhttp3.Call call, final Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    // The body is read on the worker thread when this Runnable is constructed,
                    // before it is posted.
                    String result = response.body().string();

                    @Override
                    public void run() {
                        //Включаем возможность повторной отправки запроса
                        findViewById(R.id.submit_button).setEnabled(true);
                        // The button is re-enabled before parsing, so a malformed reply cannot
                        // leave it disabled.
                        findViewById(R.id.submit_button).setAlpha(1.0f);

                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject data = (JSONObject)parser.parse(result);

                            //Если в ответе пришёл параметр response
                            if(data.get("response") != null) {
                                JSONObject response = (JSONObject)data.get("response");

                                String msg = response.get("msg").toString();
                                String title = response.get("title").toString();
                                // The server's new_balance replaces the displayed balance
                                // directly. No arithmetic is done on the device.
                                String new_balance = response.get("new_balance").toString();

                                ((TextView)findViewById(R.id.balance)).setText(new_balance);
                                // The amount field is cleared only after a successful withdrawal.
                                // On an error the entered value is kept for editing.
                                amount.setText("");

                                //Отображаем alert с сообщением об успешном выводе средств
                                customAlert.showMiniAlert(OtherBalanceWithdrawActivity.this, 1, title, msg);
                            }
                            else if (data.get("error") != null) { //Если в ответе пришёл параметр error
                                JSONObject error = (JSONObject)data.get("error"); //Парсим объект с ошибкой

                                String error_code = error.get("error_code").toString();
                                // error_type becomes the alert type. For example, "2" gives type
                                // 2, the same type used for the local error alerts. A non-numeric
                                // value throws and ends in the server_error alert.
                                String error_type = error.get("error_type").toString();
                                String error_title = error.get("error_title").toString();
                                String error_msg = error.get("error_msg").toString();

                                //Отображаем alert с ошибкой
                                customAlert.showMiniAlert(OtherBalanceWithdrawActivity.this, Integer.parseInt(error_type), error_title, error_msg);
                            }
                        }
                        catch(Exception e) {
                            // Covers parse failures, failed casts, missing keys and a bad
                            // error_type.
                            customAlert.showMiniAlert(OtherBalanceWithdrawActivity.this, 2, "Ошибка", getString(R.string.server_error));
                        }
                    }
                });
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Включаем возможность повторной отправки запроса
                        findViewById(R.id.submit_button).setEnabled(true);
                        findViewById(R.id.submit_button).setAlpha(1.0f);
                        // Transport failures show the network_error alert after the button is
                        // restored.
                        customAlert.showMiniAlert(OtherBalanceWithdrawActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }
        });
    }

    /*-- Onclick кнопки Вернуться --*/
    public void backButton(View view) {
        // Behaves the same as the system back button.
        onBackPressed();
    }
}
