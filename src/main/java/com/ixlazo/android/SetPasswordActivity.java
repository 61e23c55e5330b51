/*
 * Sets the account password after sign-in. saveSubmit posts password, repeat_password and the
 * stored access token to set_password.php. A reply holding "response" opens MainActivity in a
 * fresh task, and one holding "error" shows its error_msg as a toast. Network and parse failures
 * show fixed toast strings, and the save button stays disabled while the request is running.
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

public class SetPasswordActivity extends AppCompatActivity {

    String api_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_password);
        // The action bar is hidden, so there is no up arrow here.
        getSupportActionBar().hide();

        api_url = getResources().getString(R.string.api_url);
    }

    public void saveSubmit(View view)
    {
        final String user_agent = System.getProperty("http.agent");

        SharedPreferences sPref = getSharedPreferences("users_data", MODE_PRIVATE);
        // Falls back to the literal "DEFAULT" when no token has been stored.
        final String access_token = sPref.getString("access_token", "DEFAULT");

        // Disabled until a reply or failure arrives, so one tap sends one request.
        findViewById(R.id.save_button).setEnabled(false);
        findViewById(R.id.save_button).setAlpha(0.4f);

        EditText password = findViewById(R.id.password);
        EditText repeat_password = findViewById(R.id.repeat_password);

        /**
         * Отправка запроса
         * */
        RequestBody form = new FormBody.Builder()
                .add("password", password.getText().toString())
                .add("repeat_password", repeat_password.getText().toString())
                .add("access_token", access_token)
                .build();
        // Both entries go to the server as typed; nothing here compares them before sending.
        Request request = new Request.Builder()
                .url(api_url+"/settings/set_password.php")
                .post(form)
                .header("User-Agent", user_agent)
                .build();
        OkHttpClient client = new OkHttpClient();
        // The callbacks arrive on a background thread and hop to the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SetPasswordActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        findViewById(R.id.save_button).setEnabled(true);
                        findViewById(R.id.save_button).setAlpha(1f);

                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {

                SetPasswordActivity.this.runOnUiThread(new Runnable() {
                    // Read on the callback thread while the Runnable is built.
                    String result = response.body().string();

                    public void run() {

                        // Restored before parsing so every outcome leaves the button usable.
                        findViewById(R.id.save_button).setEnabled(true);
                        findViewById(R.id.save_button).setAlpha(1f);

                        try {
                            JSONObject root = (JSONObject)new JSONParser().parse(result);

                            // Only the presence of "response" matters; its contents are never
                            // read. The flags clear the back stack, so back does not return here.
                            if(root.get("response") != null)
                            {
                                Intent intent = new Intent(SetPasswordActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else if(root.get("error") != null)
                            {
                                // Error replies leave the user on this screen with the server's
                                // message.
                                JSONObject error = (JSONObject)root.get("error");

                                String error_code = error.get("error_code").toString();
                                String error_msg = error.get("error_msg").toString();

                                Toast toast = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                        catch (Exception e) {
                            // A body that is not a JSON object, or an error without its keys, ends
                            // here.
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
