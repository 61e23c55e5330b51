/*
 * Shows a support chat: on creation it fetches the user's messages from the API and fills a
 * ListView, and sendMessage posts a new message and appends the server's echo to the same list.
 * Both requests read the access token from the "users_data" preferences and run through OkHttp
 * asynchronously. Each callback reads the body on the OkHttp thread, then switches to the UI
 * thread to touch views and the shared support_messages list. A 0/1 flag stops a second send from
 * starting while one is in flight. Server errors from the list load appear as a toast, and those
 * from a send appear as a CustomAlert mini alert.
 */
package com.ixlazo.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SupportActivity extends AppCompatActivity {
    String api_url;
    CustomAlert customAlert;
    /**
     * Set to 1 while a send request is pending and back to 0 when it answers or fails; sendMessage
     * returns early while it is 1.
     */
    int button_send_message_block = 0;
    ListView list_view_support_messages;
    SupportMessagesAdapter support_messages_adapter;
    /**
     * Backing list for the message adapter; it is only changed inside the callbacks' UI-thread
     * Runnables.
     */
    ArrayList<SupportMessagesObj> support_messages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_support);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Resources res = getResources();
        customAlert = new CustomAlert(this);
        api_url = res.getString(R.string.api_url);
        // The adapter is built over support_messages here but is attached to the ListView only
        // after a successful list load, so the list shows nothing until then.
        support_messages_adapter = new SupportMessagesAdapter(this, support_messages);
        list_view_support_messages = findViewById(R.id.list_view_support_messages);

        getMessagesList();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes the screen when the action bar's up arrow is pressed; returning true marks the
        // navigation as handled.
        finish();
        return true;
    }

    /**
     * Loads the full message list with a GET to /support/messages_list.php, passing the token in
     * the query string, or "DEFAULT" when none is stored. A "response" object rebuilds the list
     * from "items" and shows "count"; an "error" object shows its error_msg as a toast.
     */
    public void getMessagesList(){
        String user_agent = System.getProperty("http.agent");
        SharedPreferences users_data = getSharedPreferences("users_data", Context.MODE_PRIVATE);
        String access_token = users_data.getString("access_token", "DEFAULT");

        Request request = new Request.Builder()
                .url(api_url + "/support/messages_list.php?access_token="+access_token)
                .header("User-Agent", user_agent)
                .build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    // This field initializer runs when the Runnable is constructed, which happens
                    // on the OkHttp callback thread, so the body is read off the UI thread before
                    // run() is posted; an IOException from it leaves onResponse.
                    String result = response.body().string();

                    @Override
                    public void run() {
                        // Any HTTP response hides the loader, even an error body. onFailure does
                        // too, and shows the network error.
                        findViewById(R.id.content_loader).setVisibility(View.GONE);
                        findViewById(R.id.content).setVisibility(View.VISIBLE);
                        try{
                            JSONObject server_response_obj = (JSONObject) new JSONParser().parse(result);

                            if(server_response_obj.get("response") != null){
                                JSONObject server_response = (JSONObject) server_response_obj.get("response");
                                String count = server_response.get("count").toString();
                                JSONArray server_response_items = (JSONArray) server_response.get("items");

                                // Clearing and detaching before refilling, then attaching the
                                // adapter again, makes the ListView redraw from the new contents.
                                // For example, items holding two objects leave support_messages
                                // with exactly those two, in server order.
                                support_messages.clear();
                                list_view_support_messages.setAdapter(null);
                                for(Object _item: server_response_items){
                                    JSONObject item = (JSONObject) _item;
                                    // Every item value is turned into text with toString, so
                                    // numbers and booleans arrive as strings; for example, a JSON
                                    // 1 becomes "1".
                                    support_messages.add(new SupportMessagesObj(item.get("user_id").toString(), item.get("name").toString(), item.get("message").toString(), item.get("date").toString(), item.get("verified").toString()));
                                }
                                list_view_support_messages.setAdapter(support_messages_adapter);

                                ((EditText) findViewById(R.id.count)).setText(count);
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
            public void onFailure(final Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.content_loader).setVisibility(View.GONE);
                        findViewById(R.id.content).setVisibility(View.VISIBLE);
                        customAlert.showMiniAlert(SupportActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }
        });
    }

    /**
     * Button handler that posts the text of field_message. Blank input such as "   ", which trims
     * to length 0, only refocuses the field, while non-blank text is sent untrimmed.
     */
    public void sendMessage(View view){
        String user_agent = System.getProperty("http.agent");
        SharedPreferences users_data = getSharedPreferences("users_data", Context.MODE_PRIVATE);
        String access_token = users_data.getString("access_token", null);
        EditText field_message = findViewById(R.id.field_message);

        if(field_message.getText().toString().trim().length() == 0){
            field_message.requestFocus();
            return;
        }
        // Checked after the blank test, so a blank tap never touches the flag.
        if(button_send_message_block == 1)
            return;

        // Blocks further sends and dims the button to alpha 100 out of 255 until a callback
        // restores both.
        button_send_message_block = 1;
        ((ImageView) findViewById(R.id.send_message_button)).setImageAlpha(100);

        RequestBody request_body = new FormBody.Builder()
                .add("message", field_message.getText().toString())
                .add("access_token", access_token)
                .build();
        Request request = new Request.Builder()
                .url(api_url + "/support/send_message.php")
                .header("User-Agent", user_agent)
                .post(request_body)
                .build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    String result = response.body().string();

                    @Override
                    public void run() {
                        // The flag is released before parsing, so a malformed reply still allows
                        // another send.
                        button_send_message_block = 0;
                        ((ImageView) findViewById(R.id.send_message_button)).setImageAlpha(255);
                        try{
                            JSONObject server_response_obj = (JSONObject) new JSONParser().parse(result);

                            if(server_response_obj.get("response") != null){
                                JSONObject server_response = (JSONObject) server_response_obj.get("response");
                                ((EditText) findViewById(R.id.field_message)).setText("");
                                String item_user_id = server_response.get("user_id").toString();
                                String item_name = server_response.get("name").toString();
                                String item_message = server_response.get("message").toString();
                                String item_date = server_response.get("date").toString();
                                String item_verified = server_response.get("verified").toString();
                                support_messages.add(new SupportMessagesObj(item_user_id, item_name, item_message, item_date, item_verified));
                                // The echoed message is appended at the end, and setting the
                                // adapter again makes the ListView show it.
                                list_view_support_messages.setAdapter(support_messages_adapter);
                            }
                            else if(server_response_obj.get("error") != null){
                                JSONObject error = (JSONObject) server_response_obj.get("error");
                                String error_code = error.get("error_code").toString();
                                String error_type = error.get("error_type").toString();
                                String error_title = error.get("error_title").toString();
                                String error_msg = error.get("error_msg").toString();
                                // error_type is parsed as an int for showMiniAlert, so a
                                // non-numeric value throws before any alert is shown.
                                customAlert.showMiniAlert(SupportActivity.this, Integer.parseInt(error_type), error_title, error_msg);
                            }
                        }catch(Exception e){}
                    }
                });
            }

            @Override
            public void onFailure(final Call call, IOException e) {
                // A network failure releases the block as well, so the user can tap send again. It
                // runs on the OkHttp thread, so the views are touched on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        button_send_message_block = 0;
                        ((ImageView) findViewById(R.id.send_message_button)).setImageAlpha(255);
                        customAlert.showMiniAlert(SupportActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }
        });
    }
}
