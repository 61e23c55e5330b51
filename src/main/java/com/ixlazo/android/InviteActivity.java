/*
 * Fetches the signed-in user's invite code with the stored access token and lets the user share
 * it. getInfo runs from onCreate and writes the code into the invite_code text view. shareInvite
 * later reads the code back from that view, so before a reply arrives it shares whatever the view
 * holds at that moment. Replies are handled on the UI thread: the loader gives way to the content,
 * a response fills in the code and an error is shown as a toast.
 */
package com.ixlazo.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
 * Invite friends: shows the user's own invite code (what a friend types into the invite_code
 * field on registration) and shares it as text.
 */
public class InviteActivity extends AppCompatActivity {
    String api_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite);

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
        // Same preferences file and key that LoginActivity and AuthVerifyCodeActivity write the
        // token to.
        SharedPreferences users_data = getSharedPreferences("users_data", Context.MODE_PRIVATE);
        // When no token is stored, the literal "DEFAULT" is sent instead, and the server's reply
        // decides what is shown.
        String access_token = users_data.getString("access_token", "DEFAULT");

        // The token travels in the query string of a GET request, not in a form body.
        Request request = new Request.Builder()
                .url(api_url + "/users/invite_info.php?access_token=" + access_token)
                .header("User-Agent", user_agent)
                .build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    // Read during construction on the worker thread; run() later uses only the
                    // finished string.
                    String result = response.body().string();

                    @Override
                    public void run() {
                        // The loader is hidden before parsing, so the content appears for every
                        // reply that reaches this point.
                        findViewById(R.id.content_loader).setVisibility(View.GONE);
                        findViewById(R.id.content).setVisibility(View.VISIBLE);
                        try{
                            JSONObject server_response_obj = (JSONObject) new JSONParser().parse(result);

                            if(server_response_obj.get("response") != null){
                                JSONObject server_response = (JSONObject) server_response_obj.get("response");
                                String invite_code = server_response.get("invite_code").toString();

                                ((TextView) findViewById(R.id.invite_code)).setText(invite_code);
                            }
                            else if(server_response_obj.get("error") != null){
                                JSONObject error = (JSONObject) server_response_obj.get("error");
                                String error_code = error.get("error_code").toString();
                                String error_msg = error.get("error_msg").toString();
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

    /**
     * Shares the invite code shown on screen through any app that takes plain text.
     */
    public void shareInvite(View view){
        // The code comes from the screen, not from the reply, so this relies on getInfo having
        // filled the view.
        String invite_code = ((TextView) findViewById(R.id.invite_code)).getText().toString();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "Присоединяйся к приложению «" + getResources().getString(R.string.app_name)
                + "» и получай кэшбэк за чеки! При регистрации укажи мой код приглашения: " + invite_code);
        // createChooser shows the app picker on every share instead of using a saved default.
        startActivity(Intent.createChooser(intent, "Пригласить друзей"));
    }
}
