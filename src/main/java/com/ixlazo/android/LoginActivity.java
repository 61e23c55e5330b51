/*
 * Signs a user in with the telephone number and password typed on screen. onCreate prepares the
 * number field. loginSubmit reads the app's version name, posts the form in the background and
 * handles the reply on the UI thread. The login button stays disabled while a request is in flight
 * and is turned back on in both callbacks. A response object stores the access token under
 * users_data; an error object or an unparsable reply is shown as a toast.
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

/**
 * Login screen. It posts the telephone number and password with the app version, stores the
 * returned access token and opens MainActivity on a fresh task.
 */
public class LoginActivity extends AppCompatActivity
{
    /**
     * Base API address from resources, set in onCreate before any submit can run.
     */
    String api_url;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        getSupportActionBar().hide();

        api_url = getResources().getString(R.string.api_url);

        final EditText telephone_number = findViewById(R.id.telephone_number);
        // Called on every focus change, but it acts only when the field gains focus while empty.
        telephone_number.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus)
            {
                // As on registration: an empty field gets a "+" so the number starts in
                // international form.
                if(hasFocus && telephone_number.getText().toString().equals("")) {
                    telephone_number.setText("+");
                    // Puts the cursor after the "+" so typing continues the number.
                    telephone_number.setSelection(telephone_number.getText().length());
                }
            }
        });
    }

    public void loginSubmit(View view)
    {
        /**
         * Получение версии
         * */
        String version;
        Context context = getApplicationContext();
        PackageManager manager = context.getPackageManager();
        String pName = context.getPackageName();
        try {
            // The installed package's versionName goes into the form as the v field.
            PackageInfo pi = manager.getPackageInfo(pName, 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the app's own package cannot be found, the version falls back to "0" and the
            // login is still sent.
            version = "0";
        }

        // The system's default HTTP agent string is sent as the User-Agent header.
        final String user_agent = System.getProperty("http.agent");

        EditText telephone_number = findViewById(R.id.telephone_number);
        EditText password = findViewById(R.id.password);

        // Disabled until a reply or a failure arrives, so one tap sends one login.
        findViewById(R.id.login_button).setEnabled(false);
        findViewById(R.id.login_button).setAlpha(0.4f);

        /**
         * Отправка запроса
         * */
        RequestBody form = new FormBody.Builder()
                .add("telephone_number", telephone_number.getText().toString())
                .add("password", password.getText().toString())
                .add("v", version)
                .build();
        // FormBody sends the fields URL-encoded in the POST body, so the password is not in the
        // URL.
        Request request = new Request.Builder()
                .url(api_url+"/users/login.php")
                .header("User-Agent", user_agent)
                .post(form)
                .build();
        OkHttpClient client = new OkHttpClient();
        // enqueue returns at once; exactly one of the two callbacks below runs later on an OkHttp
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached when no HTTP reply arrives, for example with no connection or a timeout:
                // the button comes back and a network error toast appears.
                LoginActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        findViewById(R.id.login_button).setEnabled(true);
                        findViewById(R.id.login_button).setAlpha(1f);

                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {

                LoginActivity.this.runOnUiThread(new Runnable() {
                    // Read while the Runnable is built, on the worker thread, so run() only parses
                    // a finished string.
                    String result = response.body().string();
                    public void run() {

                        findViewById(R.id.login_button).setEnabled(true);
                        findViewById(R.id.login_button).setAlpha(1f);

                        try {
                            JSONObject root = (JSONObject)new JSONParser().parse(result);

                            // A response object is checked first and wins if both are present. A
                            // reply with neither leaves only the button re-enabled.
                            if(root.get("response") != null)
                            {
                                JSONObject response = (JSONObject)root.get("response");

                                String access_token = response.get("access_token").toString();

                                // InviteActivity reads this same users_data key when it asks for
                                // the invite code.
                                SharedPreferences.Editor sPref = getSharedPreferences("users_data", MODE_PRIVATE).edit();
                                sPref.putString("access_token", access_token);
                                sPref.apply();

                                // Clearing the task keeps back from returning to login or
                                // registration.
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else if(root.get("error") != null)
                            {
                                JSONObject error = (JSONObject)root.get("error");

                                // The message is shown as it came from the server, whatever its
                                // error code.
                                String error_code = error.get("error_code").toString();
                                String error_msg = error.get("error_msg").toString();

                                Toast toast = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                        catch (Exception e) {
                            // Parse errors and missing or mistyped fields all end here with the
                            // generic server error text.
                            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
            }
        });
    }
}
