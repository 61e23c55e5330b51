/*
 * Registers a new account. onCreate hides the action bar and puts a "+" into the empty phone field
 * when it gains focus. regSubmit posts name, phone, password, invite code and the app's version
 * name to reg.php and saves the returned access token in the "users_data" preferences. It then
 * opens AuthVerifyCodeActivity when a code is required and was sent, or PaymentsSettingsActivity
 * with finish_reg "1" in a fresh task when no code is needed. Server errors, parse failures and
 * network failures appear as short centred toasts, and loginButton opens LoginActivity.
 */
package com.ixlazo.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

public class RegActivity extends AppCompatActivity
{
    /**
     * Base address from resources; regSubmit appends "/users/reg.php" to it.
     */
    String api_url;

    /**
     * Кастомный alert
     * */
    CustomAlert customAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reg);

        // The action bar is hidden here, so this screen has no up arrow.
        getSupportActionBar().hide();

        /**
         * Кастомный alert
         * */
        customAlert = new CustomAlert(RegActivity.this);

        api_url = getResources().getString(R.string.api_url);

        // A final local, so the listener can capture it.
        final EditText telephone_number = findViewById(R.id.telephone_number);
        // Acts only when the field gains focus while empty. The cursor moves after the "+" so
        // typing continues the prefix; if the user clears the field and returns, the "+" comes
        // back.
        telephone_number.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus && telephone_number.getText().toString().equals("")) {
                    telephone_number.setText("+");
                    telephone_number.setSelection(telephone_number.getText().length());
                }
            }
        });
    }

    /**
     * Reads every field afresh on each tap instead of keeping references in fields.
     */
    public void regSubmit(View view)
    {
        /**
         * Получение версии
         * */
        String version;
        Context context = getApplicationContext();
        PackageManager manager = context.getPackageManager();
        String pName = context.getPackageName();
        // Looks up the installed package's version name for the "v" form key; if the lookup fails,
        // "0" is sent.
        try {
            PackageInfo pi = manager.getPackageInfo(pName, 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "0";
        }

        final String user_agent = System.getProperty("http.agent");

        /**
         * Получение данных
         * */
        EditText name = findViewById(R.id.name);
        EditText telephone_number = findViewById(R.id.telephone_number);
        EditText password = findViewById(R.id.password);
        EditText invite_code = findViewById(R.id.invite_code);

        // Disabled until a reply or a failure arrives, so one tap sends one registration.
        findViewById(R.id.reg_button).setEnabled(false);
        findViewById(R.id.reg_button).setAlpha(0.4f);

        /**
         * Отправка запроса
         * */
        RequestBody form = new FormBody.Builder()
                .add("name", name.getText().toString())
                .add("telephone_number", telephone_number.getText().toString())
                .add("password", password.getText().toString())
                .add("invite_code", invite_code.getText().toString())
                .add("v", version)
                .build();
        // POST to reg.php. The invite code is always sent, as an empty string when left blank.
        Request request = new Request.Builder()
                .url(api_url+"/users/reg.php")
                .header("User-Agent", user_agent)
                .post(form)
                .build();
        OkHttpClient client = new OkHttpClient();
        // Runs asynchronously; both callbacks post their view work to the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                RegActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The button is restored on failure so the user can try again.
                        findViewById(R.id.reg_button).setEnabled(true);
                        findViewById(R.id.reg_button).setAlpha(1f);

                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {

                RegActivity.this.runOnUiThread(new Runnable() {
                    // Read on the callback thread while the Runnable is built, before it is
                    // posted.
                    String result = response.body().string();
                    public void run() {

                        // Restored before parsing so the button works again whatever the reply
                        // turns out to be.
                        findViewById(R.id.reg_button).setEnabled(true);
                        findViewById(R.id.reg_button).setAlpha(1f);

                        try {
                            JSONObject root = (JSONObject)new JSONParser().parse(result);

                            if(root.get("response") != null)
                            {
                                JSONObject response = (JSONObject)root.get("response");

                                // All three keys must be present; a missing one throws before the
                                // token is saved and the catch shows server_error.
                                String required_verify_code = response.get("required_verify_code").toString();
                                String required_verify_code_sent_status = response.get("required_verify_code_sent_status").toString();
                                String access_token = response.get("access_token").toString();

                                // The token is saved before branching. PaymentsSettingsActivity
                                // reads it from these same preferences, and apply updates the
                                // in-memory copy at once, so the next screen finds it even before
                                // the disk write ends.
                                SharedPreferences.Editor sPref = getSharedPreferences("users_data", MODE_PRIVATE).edit();
                                sPref.putString("access_token", access_token);
                                sPref.apply();

                                /**
                                 * Переход на экран с подтверждением кода
                                 * */
                                if(Integer.parseInt(required_verify_code) == 1)
                                {
                                    /**
                                     * Обработка статуса отправки кода
                                     * */
                                    if(Integer.parseInt(required_verify_code_sent_status) == 1)
                                    {
                                        // The token is also passed directly in the Intent, along
                                        // with type "2".
                                        Intent intent = new Intent(RegActivity.this, AuthVerifyCodeActivity.class);
                                        intent.putExtra("type", "2");
                                        intent.putExtra("access_token", access_token);
                                        startActivity(intent);
                                    }
                                    else
                                    {
                                        // A code was required but not sent: the user stays here,
                                        // though the token is already stored.
                                        Toast toast = Toast.makeText(getApplicationContext(), "Не удалось отправить проверочный код.", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }
                                /**
                                 * Переход на заполнение способов получения оплаты
                                 * */
                                else
                                {
                                    // Without a code, registration ends on payment setup:
                                    // finish_reg "1" hides its up arrow and sends it to
                                    // MainActivity after a save, and the flags clear this screen
                                    // from the back stack.
                                    Intent intent = new Intent(RegActivity.this, PaymentsSettingsActivity.class);
                                    intent.putExtra("finish_reg", "1");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            }
                            else if(root.get("error") != null)
                            {
                                // Only error_msg is shown; the user stays on the form to correct
                                // it.
                                JSONObject error = (JSONObject)root.get("error");

                                String error_code = error.get("error_code").toString();
                                String error_msg = error.get("error_msg").toString();

                                Toast toast = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                        catch (Exception e) {
                            // Any parse, cast, missing-key or number failure ends here with the
                            // server_error text.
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
     * Starts LoginActivity without flags, so this screen stays beneath it in the back stack.
     */
    public void loginButton(View view)
    {
        Intent intent = new Intent(RegActivity.this, LoginActivity.class);
        startActivity(intent);
    }
}
