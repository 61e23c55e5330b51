/*
 * Shows the user's past withdrawal requests in a list that is loaded once when the screen is
 * created. onCreate builds the adapter over the withdraw_history list and calls setContentInfo,
 * which requests the history with the stored access token. On the main thread the reply hides the
 * loader and then shows the list, an empty-state view, a toast with the server's message, or an
 * alert. Rows are appended to the shared list, and the adapter is attached only after all of them
 * parse.
 */
package com.ixlazo.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class WithdrawHistoryActivity extends AppCompatActivity {
    
    String api_url;
    
    /**
     * Filled only by setContentInfo's reply; the adapter reads this same list.
     */
    ArrayList<WithdrawHistoryObj> withdraw_history = new ArrayList<>();
    WithdrawHistoryAdapter withdraw_history_adapter;
    
    ListView list_view_withdraw_history;
    
    CustomAlert customAlert;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        api_url = getResources().getString(R.string.api_url);
        customAlert = new CustomAlert(this);
        withdraw_history_adapter = new WithdrawHistoryAdapter(this, withdraw_history);
        
        list_view_withdraw_history = findViewById(R.id.list_view_withdraw_history);
        
        // Runs once per creation, so the list is empty when the reply starts appending to it.
        setContentInfo();
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
    
    /**
     * Requests the history with the stored access token, or "DEFAULT" when none is saved. Every
     * outcome hides the loader first. A network failure shows only the alert, and this code makes
     * neither the content nor the empty view visible.
     */
    public void setContentInfo() {
        
        String User_Agent = System.getProperty("http.agent");
        
        SharedPreferences prefs = getSharedPreferences("users_data", Context.MODE_PRIVATE);
        String access_token = prefs.getString("access_token", "DEFAULT");
        
        Request request = new Request.Builder()
                .url(api_url + "/withdraw/my_requests_list.php?access_token=" + access_token)
                .header("User-Agent", User_Agent)
                .build();
        
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            
            @Override
            public void onFailure(final Call call, IOException e) {
                WithdrawHistoryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WithdrawHistoryActivity.this.findViewById(R.id.content_loader).setVisibility(View.GONE);
                        customAlert.showMiniAlert(WithdrawHistoryActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }
            
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                WithdrawHistoryActivity.this.runOnUiThread(new Runnable() {
                    
                    // Read on the OkHttp thread while the Runnable is constructed; run() only
                    // parses the text.
                    String result = response.body().string();
                    
                    @Override
                    public void run() {
                        
                        WithdrawHistoryActivity.this.findViewById(R.id.content_loader).setVisibility(View.GONE);
                        
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject json = (JSONObject) parser.parse(result);
                            
                            if (json.get("response") != null) {
                                JSONObject json_content = (JSONObject) json.get("response");
                                
                                // The reported count, not the size of items, chooses the branch. A
                                // count of 0 shows the empty view without reading items, and a
                                // non-numeric count throws into the catch.
                                int count = Integer.parseInt(json_content.get("count").toString());
                                
                                if (count > 0) {
                                    // The content area is made visible before the rows are parsed,
                                    // so it stays visible even if the loop below throws.
                                    WithdrawHistoryActivity.this.findViewById(R.id.content).setVisibility(View.VISIBLE);
                                    
                                    // If count is positive but items is absent, the loop throws
                                    // NullPointerException and the catch shows the server error.
                                    JSONArray items = (JSONArray) json_content.get("items");
                                    
                                    // Each item needs all eight keys. A missing one throws, and
                                    // the catch shows the server error; the rows added so far stay
                                    // unshown because setAdapter is then skipped.
                                    for (Object obj : items) {
                                        JSONObject item = (JSONObject) obj;
                                        
                                        withdraw_history.add(new WithdrawHistoryObj(
                                                item.get("id").toString(),
                                                item.get("payment_system_id").toString(),
                                                item.get("payment_system_title").toString(),
                                                item.get("amount").toString(),
                                                item.get("purse").toString(),
                                                item.get("status").toString(),
                                                item.get("status_title").toString(),
                                                item.get("created_time_text").toString()
                                        ));
                                    }
                                    
                                    // Attaching the adapter once, after the loop, makes all rows
                                    // appear together.
                                    list_view_withdraw_history.setAdapter(withdraw_history_adapter);
                                } else {
                                    WithdrawHistoryActivity.this.findViewById(R.id.content_empty).setVisibility(View.VISIBLE);
                                }
                            } else if (json.get("error") != null) {
                                JSONObject json_content = (JSONObject) json.get("error");
                                
                                String error_code = json_content.get("error_code").toString();
                                String error_msg = json_content.get("error_msg").toString();
                                
                                // An error reply shows error_msg as a short centred toast, and
                                // neither the content nor the empty view is made visible.
                                Toast toast = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                            
                        } catch (Exception e) {
                            // Any parse failure, missing key or bad cast in either branch ends
                            // here with the server-error alert.
                            customAlert.showMiniAlert(WithdrawHistoryActivity.this, 2, "Ошибка", getString(R.string.server_error));
                        }
                    }
                });
            }
        });
    }
}
