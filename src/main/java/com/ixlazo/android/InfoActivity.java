/*
 * Loads the information page text with a GET request as soon as the screen is created and shows it
 * as HTML. The reply is handled on the UI thread. The loader is replaced by the content whatever
 * the reply holds. A response object then fills the text view, and an error object shows its
 * message as a toast. Up navigation just finishes the activity.
 */
package com.ixlazo.android;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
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

/**
 * The app's information page: HTML text loaded from the server, like the chat rules.
 */
public class InfoActivity extends AppCompatActivity {
    String api_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        // Shows the up arrow; onSupportNavigateUp handles taps on it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        api_url = getResources().getString(R.string.api_url);

        getInfo();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void getInfo(){
        String user_agent = System.getProperty("http.agent");

        // No access token is sent, so every user receives the same page.
        Request request = new Request.Builder()
                .url(api_url + "/pages/info.php")
                .header("User-Agent", user_agent)
                .build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    // Read while the Runnable is constructed, on the OkHttp worker thread, before
                    // run() is posted to the UI thread.
                    String result = response.body().string();

                    @Override
                    public void run() {
                        // The loader is swapped for the content before parsing, so it disappears
                        // even when the reply is an error or not JSON.
                        findViewById(R.id.content_loader).setVisibility(View.GONE);
                        findViewById(R.id.content).setVisibility(View.VISIBLE);
                        try{
                            JSONObject json_data = (JSONObject) new JSONParser().parse(result);

                            if(json_data.get("response") != null){
                                JSONObject object = (JSONObject) json_data.get("response");
                                String text = object.get("text").toString();

                                // The two-argument fromHtml exists only from API 24 (N); older
                                // devices use the single-argument form.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    ((TextView) findViewById(R.id.text)).setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
                                } else {
                                    ((TextView) findViewById(R.id.text)).setText(Html.fromHtml(text));
                                }
                            }
                            else if(json_data.get("error") != null){
                                JSONObject object = (JSONObject) json_data.get("error");
                                String error_code = object.get("error_code").toString();
                                String error_msg = object.get("error_msg").toString();
                                Toast toast = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }catch(Exception e){}
                    }
                });
            }

            @Override
            public void onFailure(final Call call, IOException e) {}
        });
    }
}
