/*
 * Shows one task field and submits the user's value for it. onCreate takes the task id and field
 * title from the launching intent. sendRequest, wired to a view, posts the id, the typed value and
 * the stored access token to /tasks/request.php and reports the outcome. A loader dialog covers
 * the wait, and each callback closes it on the UI thread before showing a success dialog or a
 * toast.
 */
package com.ixlazo.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class TaskInfoActivity extends AppCompatActivity {
    String api_url;
    CustomAlert customAlert;
    /**
     * Task id from the "id" extra; sendRequest posts it unchanged.
     */
    String intent_id;
    String intent_field_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task_info);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        api_url = getResources().getString(R.string.api_url);
        customAlert = new CustomAlert(this);

        Intent intent = getIntent();
        intent_id = intent.getStringExtra("id");
        intent_field_title = intent.getStringExtra("field_title");

        // The title is shown only when an id was passed; otherwise the field_title view is left as
        // it is.
        if(intent_id != null){
            ((TextView) findViewById(R.id.field_title)).setText(intent_field_title);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The value is sent exactly as typed, so an empty field is posted as an empty string.
     */
    public void sendRequest(View view){
        String user_agent = System.getProperty("http.agent");
        SharedPreferences users_data = getSharedPreferences("users_data", Context.MODE_PRIVATE);
        String access_token = users_data.getString("access_token", null);
        EditText field_value = findViewById(R.id.field_value);

        // A reply (onResponse) or a network failure (onFailure) closes this loader.
        customAlert.showLoader(this, "Пожалуйста, подождите...");
        RequestBody request_body = new FormBody.Builder()
                .add("id", intent_id)
                .add("field_value", field_value.getText().toString())
                .add("access_token", access_token)
                .build();
        Request request = new Request.Builder()
                .url(api_url + "/tasks/request.php")
                .header("User-Agent", user_agent)
                .post(request_body)
                .build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    // Evaluated when the Runnable is built, on the OkHttp thread, so the body is
                    // read before the UI-thread work is posted.
                    String result = response.body().string();

                    @Override
                    public void run() {
                        // Closed first so that each outcome below appears after the loader is
                        // dismissed.
                        customAlert.close();
                        try{
                            JSONObject server_response_obj = (JSONObject) new JSONParser().parse(result);

                            if(server_response_obj.get("response") != null){
                                JSONObject server_response = (JSONObject) server_response_obj.get("response");
                                // A success reply must carry "msg"; without it the catch below
                                // shows the server error.
                                String response_msg = server_response.get("msg").toString();
                                customAlert.showSuccess(TaskInfoActivity.this, "Успешно!", response_msg);
                            }
                            else if(server_response_obj.get("error") != null){
                                JSONObject error = (JSONObject) server_response_obj.get("error");
                                String error_code = error.get("error_code").toString();
                                String error_msg = error.get("error_msg").toString();
                                Toast toast = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }catch(Exception e){
                            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
            }

            @Override
            public void onFailure(final Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loader is closed before the network_error toast so it does not stay
                        // on screen.
                        customAlert.close();
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
        });
    }
}
