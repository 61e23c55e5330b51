/*
 * Checks the typed code with the server and acts on its JSON reply. onCreate must run first,
 * because verifySubmit reads the api_url and the two extras it stores. The request runs on an
 * OkHttp thread, and both callbacks move back to the UI thread before touching views, where each
 * path turns the verify button back on. A response object saves the new token under users_data and
 * opens PaymentsSettingsActivity. An error object, or a reply that cannot be parsed, is shown as a
 * toast.
 */
package com.ixlazo.android;

import android.content.Intent;
import android.content.SharedPreferences;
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
 * Confirms the code that registration sent. The extras "type" ("2" = registration) and
 * "access_token" come from RegActivity. On success the returned token is stored and registration
 * goes on to the payout settings, as RegActivity does when no code is needed.
 */
public class AuthVerifyCodeActivity extends AppCompatActivity {

    /**
     * Base address of the API, taken from resources; endpoint paths are appended to it.
     */
    String api_url;
    /**
     * Both extras are read once in onCreate and sent back unchanged with the typed code.
     */
    String intent_type;
    String intent_access_token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auth_verify_code);

        getSupportActionBar().hide();

        api_url = getResources().getString(R.string.api_url);

        Intent intent = getIntent();
        intent_type = intent.getStringExtra("type");
        intent_access_token = intent.getStringExtra("access_token");
    }

    public void verifySubmit(View view)
    {
        // The system's default HTTP agent string is sent as the User-Agent header.
        final String user_agent = System.getProperty("http.agent");

        EditText code = findViewById(R.id.code);

        // The button is dimmed and disabled while the request is in flight, so one tap sends one
        // check.
        findViewById(R.id.verify_button).setEnabled(false);
        findViewById(R.id.verify_button).setAlpha(0.4f);

        /**
         * Отправка запроса
         * */
        RequestBody form = new FormBody.Builder()
                .add("code", code.getText().toString())
                .add("type", intent_type)
                .add("access_token", intent_access_token)
                .build();
        Request request = new Request.Builder()
                .url(api_url+"/users/verify_code.php")
                .post(form)
                .header("User-Agent", user_agent)
                .build();
        OkHttpClient client = new OkHttpClient();
        // enqueue returns at once, and the reply arrives later on an OkHttp worker thread, not the
        // UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Views may only be changed on the UI thread, so the failure handling is posted
                // there.
                AuthVerifyCodeActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        findViewById(R.id.verify_button).setEnabled(true);
                        findViewById(R.id.verify_button).setAlpha(1f);

                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {

                AuthVerifyCodeActivity.this.runOnUiThread(new Runnable() {
                    // This initializer runs when the Runnable is built, still on the worker
                    // thread, so the body is read before run() is posted to the UI thread.
                    String result = response.body().string();

                    public void run() {

                        findViewById(R.id.verify_button).setEnabled(true);
                        findViewById(R.id.verify_button).setAlpha(1f);

                        try {
                            JSONObject root = (JSONObject)new JSONParser().parse(result);

                            // A reply with a response object means the code was accepted. A reply
                            // with neither response nor error changes only the button.
                            if(root.get("response") != null)
                            {
                                JSONObject response = (JSONObject)root.get("response");

                                String access_token = response.get("access_token").toString();

                                // apply() updates the in-memory preferences at once and writes to
                                // disk in the background.
                                SharedPreferences.Editor sPref = getSharedPreferences("users_data", MODE_PRIVATE).edit();
                                sPref.putString("access_token", access_token);
                                sPref.apply();

                                Intent intent = new Intent(AuthVerifyCodeActivity.this, PaymentsSettingsActivity.class);
                                intent.putExtra("finish_reg", "1");
                                // With both flags, PaymentsSettingsActivity becomes the only
                                // activity in a new task, so back cannot return to code entry.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else if(root.get("error") != null)
                            {
                                JSONObject error = (JSONObject)root.get("error");

                                String error_code = error.get("error_code").toString();
                                String error_msg = error.get("error_msg").toString();

                                Toast toast = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                        catch (Exception e) {
                            // Any exception while handling the reply lands here and shows the
                            // generic server error. This includes a body that is not JSON, a
                            // missing field or a wrong type.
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
