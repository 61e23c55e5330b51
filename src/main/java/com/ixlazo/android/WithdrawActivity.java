/*
 * Shows the user's balance and payment systems, keeps a quoted total for the typed amount up to
 * date, and submits withdrawals. onCreate resets the stored system selection to "0" and calls
 * getInfo, whose reply fills the system list and the balance. The first edit of the amount field
 * starts calculateTotalAmount, which then re-polls itself every second through the shared handler
 * and runnable until onDestroy. sendRequest posts the amount together with the selection and
 * access token read from the users_data preferences, and on success refreshes the balance and
 * clears the field. Each network reply is read on the OkHttp thread and applied to views on the
 * main thread.
 */
package com.ixlazo.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class WithdrawActivity extends AppCompatActivity {
    
    /**
     * Base address of the API, read from resources in onCreate; every request URL in this class
     * appends a script path to it.
     */
    String api_url;
    SharedPreferences prefs_users_data;
    
    /**
     * Payment system rows. The list stays empty until getInfo's reply appends six entries, and the
     * adapter below is built over this same list.
     */
    ArrayList<WithdrawPaymentsSystemsObj> withdraw_payments_systems = new ArrayList<>();
    WithdrawPaymentsSystemsAdapter withdraw_payments_systems_adapter;
    
    ListView list_view_withdraw_payments_systems;
    
    CustomAlert customAlert;
    
    // The total is polled through this one runnable. Each reply or failure replaces the poll that
    // is pending, so extra requests (one per keystroke) do not add poll chains.
    Handler handler = new Handler();
    /**
     * Because this is a single instance, removeCallbacks in scheduleTotalAmount and onDestroy can
     * find and cancel the pending poll.
     */
    Runnable calculate_total_amount = new Runnable() {
        public void run() {
            calculateTotalAmount();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        customAlert = new CustomAlert(this);
        api_url = getResources().getString(R.string.api_url);
        prefs_users_data = getSharedPreferences("users_data", Context.MODE_PRIVATE);
        
        // The selection is reset on every creation, so calculateTotalAmount and sendRequest send
        // id 0 until the preference is changed, rather than an id kept from an earlier visit.
        SharedPreferences.Editor editor = prefs_users_data.edit();
        editor.putString("withdraw_payments_systems_select_id", "0");
        editor.apply();
        
        withdraw_payments_systems_adapter = new WithdrawPaymentsSystemsAdapter(this, withdraw_payments_systems);
        
        list_view_withdraw_payments_systems = findViewById(R.id.list_view_withdraw_payments_systems);
        
        // getInfo only starts the request. The list and balance appear later on the main thread,
        // so the code below runs before any system is shown.
        getInfo();
        
        EditText amount = findViewById(R.id.amount);
        amount.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            // Fires on every keystroke, so each edit starts its own request on top of the running
            // poll. The first edit is also what starts the poll, since nothing in onCreate calls
            // calculateTotalAmount.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field hides both total rows at once, and whitespace-only text
                // counts as empty. The reply handler re-shows the rows only for non-empty input,
                // so they stay hidden while later polls return.
                if (amount.getText().toString().trim().length() == 0) {
                    findViewById(R.id.total_amount_wrap).setVisibility(View.GONE);
                    findViewById(R.id.total_amount_wrap_bottom).setVisibility(View.GONE);
                }
                calculateTotalAmount();
            }
            
            @Override
            public void afterTextChanged(Editable editable) {
                
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        // Stops the total polling; replies still in flight see the activity destroyed and stop too.
        handler.removeCallbacks(calculate_total_amount);
        super.onDestroy();
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Makes the history entry of the inflated main menu visible on this screen;
        // onCreateOptionsMenu has already run, so the item exists here.
        menu.findItem(R.id.withdraw_history_button).setVisible(true);
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        getMenuInflater().inflate(R.menu.main, menu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.withdraw_history_button:
                // Handled here, and true is returned, so the event does not reach the superclass.
                withdrawHistoryButton(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Fetches the total for the selected system and the typed amount. A reply or a failure posts
     * the next call 1000 ms later on the main thread, in place of any poll already pending, until
     * the activity is destroyed. The total therefore keeps refreshing about once a second.
     */
    public void calculateTotalAmount() {
        
        // The selection is read afresh on each call, so a change of system is picked up by the
        // next poll without restarting it.
        SharedPreferences prefs = getSharedPreferences("users_data", Context.MODE_PRIVATE);
        String withdraw_payments_systems_select_id = prefs.getString("withdraw_payments_systems_select_id", "0");
        
        EditText amount = findViewById(R.id.amount);
        
        // Both values go into the query string as they stand. For example, id "3" and amount "500"
        // request calculate_total_amount.php?id=3&amount=500, and an empty field sends "amount="
        // with nothing after it.
        Request request = new Request.Builder()
                .url(api_url + "/withdraw/calculate_total_amount.php?id=" + withdraw_payments_systems_select_id + "&amount=" + amount.getText().toString())
                .build();
        
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            
            @Override
            public void onFailure(final Call call, IOException e) {
                
                // A network failure tries again after a second, like a reply.
                scheduleTotalAmount();
                
            }
            
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                WithdrawActivity.this.runOnUiThread(new Runnable() {
                    
                    // This initializer runs when the Runnable is built on the OkHttp callback
                    // thread, so the body is read there and only the text reaches the main thread.
                    String result = response.body().string();
                    
                    @Override
                    public void run() {
                        try {
                            JSONParser parser = new JSONParser();
                            
                            JSONObject json = (JSONObject) parser.parse(result);
                            
                            // A reply without a response object changes nothing on screen, but the
                            // poll is still rescheduled below.
                            if (json.get("response") != null) {
                                JSONObject json_content = (JSONObject) json.get("response");
                                
                                String total_amount = json_content.get("total_amount").toString();
                                
                                // Checked again at reply time. If the field was emptied after the
                                // request left, the rows stay hidden even though their text is
                                // still updated.
                                if (amount.getText().toString().trim().length() != 0) {
                                    findViewById(R.id.total_amount_wrap).setVisibility(View.VISIBLE);
                                    findViewById(R.id.total_amount_wrap_bottom).setVisibility(View.VISIBLE);
                                }
                                
                                ((TextView) WithdrawActivity.this.findViewById(R.id.total_amount)).setText(total_amount + " ₽");
                                ((TextView) WithdrawActivity.this.findViewById(R.id.total_amount_bottom)).setText(total_amount + " ₽");
                            }
                        } catch (Exception ignored) {
                        
                        }
                        
                        // Placed after the try block, so parse errors, missing keys and error
                        // replies keep the poll going as well.
                        scheduleTotalAmount();
                    }
                });
            }
        });
    }
    
    /**
     * Refreshes the total again after a second, in place of any pending poll, while the screen
     * lives.
     */
    private void scheduleTotalAmount() {
        // onFailure calls this from the OkHttp thread. The handler was created with the activity
        // on the main thread, so the runnable still runs there. Skipping the post once the
        // activity is destroyed ends the chain for replies that arrive after onDestroy.
        if (!isDestroyed()) {
            handler.removeCallbacks(calculate_total_amount);
            handler.postDelayed(calculate_total_amount, 1000);
        }
    }
    
    /**
     * Loads the balance and the per-system minimum amounts once, using the stored access token, or
     * the literal "DEFAULT" when none is saved. Both outcomes hide the loader and show the
     * content, so a failed load leaves an empty list on screen with an alert.
     */
    public void getInfo() {
        
        // The runtime's http.agent property is forwarded as the User-Agent header.
        String User_Agent = System.getProperty("http.agent");
        
        SharedPreferences prefs = getSharedPreferences("users_data", Context.MODE_PRIVATE);
        String access_token = prefs.getString("access_token", "DEFAULT");
        
        Request request = new Request.Builder()
                .url(api_url + "/payments/info.php?access_token=" + access_token)
                .header("User-Agent", User_Agent)
                .build();
        
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            
            @Override
            public void onFailure(final Call call, IOException e) {
                WithdrawActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WithdrawActivity.this.findViewById(R.id.content_loader).setVisibility(View.GONE);
                        WithdrawActivity.this.findViewById(R.id.content).setVisibility(View.VISIBLE);
                        customAlert.showMiniAlert(WithdrawActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }
            
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                WithdrawActivity.this.runOnUiThread(new Runnable() {
                    
                    // Read off the main thread, as in calculateTotalAmount.
                    String result = response.body().string();
                    
                    @Override
                    public void run() {
                        
                        WithdrawActivity.this.findViewById(R.id.content_loader).setVisibility(View.GONE);
                        WithdrawActivity.this.findViewById(R.id.content).setVisibility(View.VISIBLE);
                        
                        JSONParser parser = new JSONParser();
                        try {
                            JSONObject json = (JSONObject) parser.parse(result);
                            
                            if (json.get("response") != null) {
                                JSONObject json_content = (JSONObject) json.get("response");
                                
                                // All seven values are read before any row is added, so a missing
                                // key throws into the catch while the list is still empty.
                                String balance = json_content.get("balance").toString();
                                String webmoney_withdraw_limit = json_content.get("webmoney_withdraw_limit").toString();
                                String yandex_money_withdraw_limit = json_content.get("yandex_money_withdraw_limit").toString();
                                String qiwi_withdraw_limit = json_content.get("qiwi_withdraw_limit").toString();
                                String mobile_telephone_withdraw_limit = json_content.get("mobile_telephone_withdraw_limit").toString();
                                String bank_card_withdraw_limit = json_content.get("bank_card_withdraw_limit").toString();
                                String sbp_withdraw_limit = json_content.get("sbp_withdraw_limit").toString();
                                
                                ((TextView) WithdrawActivity.this.findViewById(R.id.balance)).setText(balance);
                                
                                // Rows keep this order, with bank card (id 5) ahead of mobile
                                // telephone (id 4). The id strings match the ones
                                // WithdrawHistoryAdapter maps to icons. Each subtitle embeds the
                                // server's limit; for example, a limit of 100 gives "Минимальная
                                // сумма — 100 ₽".
                                withdraw_payments_systems.add(new WithdrawPaymentsSystemsObj("1", R.drawable.icon_webmoney, "WebMoney", "Минимальная сумма — " + webmoney_withdraw_limit + " ₽"));
                                withdraw_payments_systems.add(new WithdrawPaymentsSystemsObj("2", R.drawable.icon_yandex_money, "Яндекс.Деньги", "Минимальная сумма — " + yandex_money_withdraw_limit + " ₽"));
                                withdraw_payments_systems.add(new WithdrawPaymentsSystemsObj("3", R.drawable.icon_qiwi, "QIWI", "Минимальная сумма — " + qiwi_withdraw_limit + " ₽"));
                                withdraw_payments_systems.add(new WithdrawPaymentsSystemsObj("5", R.drawable.icon_bank_card, "Банковская карта", "Минимальная сумма — " + bank_card_withdraw_limit + " ₽"));
                                withdraw_payments_systems.add(new WithdrawPaymentsSystemsObj("4", R.drawable.icon_mobile_telephone, "Мобильный телефон", "Минимальная сумма — " + mobile_telephone_withdraw_limit + " ₽"));
                                withdraw_payments_systems.add(new WithdrawPaymentsSystemsObj("6", R.drawable.icon_sbp, "СБП", "Минимальная сумма — " + sbp_withdraw_limit + " ₽"));
                                
                                // The list is attached only after all six rows are in place.
                                list_view_withdraw_payments_systems.setAdapter(withdraw_payments_systems_adapter);
                                
                                ListViewHelper.getListViewSize(list_view_withdraw_payments_systems);
                            } else if (json.get("error") != null) {
                                JSONObject json_content = (JSONObject) json.get("error");
                                
                                String error_code = json_content.get("error_code").toString();
                                String error_msg = json_content.get("error_msg").toString();
                                
                                // An error reply shows the server's error_msg as a short toast
                                // centred on screen.
                                Toast toast = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                            
                        } catch (Exception e) {
                            // Covers unparsable bodies and missing or wrongly typed fields in
                            // either branch.
                            customAlert.showMiniAlert(WithdrawActivity.this, 2, "Ошибка", getString(R.string.server_error));
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Submits a withdrawal for the typed amount and the selected payment system id. The button is
     * disabled and dimmed to 0.4 until a reply or a failure arrives, which blocks repeat taps in the
     * meantime.
     */
    public void sendRequest(View view) {
        
        String User_Agent = System.getProperty("http.agent");
        
        SharedPreferences prefs = getSharedPreferences("users_data", Context.MODE_PRIVATE);
        String access_token = prefs.getString("access_token", "DEFAULT");
        String withdraw_payments_systems_select_id = prefs.getString("withdraw_payments_systems_select_id", "0");
        EditText amount = findViewById(R.id.amount);
        
        // A new key is generated for each tap, so two separate taps send different keys even when
        // the amounts are identical.
        String unique_key = RandomExample.generateRandomString(32);
        
        findViewById(R.id.submit_button).setEnabled(false);
        findViewById(R.id.submit_button).setAlpha(0.4F);
        
        // The amount is sent as the raw field text, without parsing.
        FormBody formBody = new FormBody.Builder()
                .add("amount", amount.getText().toString())
                .add("payment_system_id", withdraw_payments_systems_select_id)
                .add("unique_key", unique_key)
                .add("access_token", access_token)
                .build();
        
        Request request = new Request.Builder()
                .url(api_url + "/withdraw/request.php")
                .header("User-Agent", User_Agent)
                .post(formBody)
                .build();
        
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            
            @Override
            public void onFailure(final Call call, IOException e) {
                WithdrawActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failure re-enables the button so the user can try again.
                        WithdrawActivity.this.findViewById(R.id.submit_button).setEnabled(true);
                        WithdrawActivity.this.findViewById(R.id.submit_button).setAlpha(1.0F);
                        customAlert.showMiniAlert(WithdrawActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }
            
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                WithdrawActivity.this.runOnUiThread(new Runnable() {
                    
                    String result = response.body().string();
                    
                    @Override
                    public void run() {
                        
                        // The button is re-enabled before parsing, so every reply frees it, even
                        // one that throws below.
                        WithdrawActivity.this.findViewById(R.id.submit_button).setEnabled(true);
                        WithdrawActivity.this.findViewById(R.id.submit_button).setAlpha(1.0F);
                        
                        try {
                            JSONParser parser = new JSONParser();
                            JSONObject json = (JSONObject) parser.parse(result);
                            
                            if (json.get("response") != null) {
                                JSONObject json_content = (JSONObject) json.get("response");
                                
                                String msg = json_content.get("msg").toString();
                                String title = json_content.get("title").toString();
                                String new_balance = json_content.get("new_balance").toString();
                                
                                ((TextView) WithdrawActivity.this.findViewById(R.id.balance)).setText(new_balance);
                                
                                WithdrawActivity.this.findViewById(R.id.total_amount_wrap).setVisibility(View.GONE);
                                WithdrawActivity.this.findViewById(R.id.total_amount_wrap_bottom).setVisibility(View.GONE);
                                
                                // setText("") fires onTextChanged, which hides the total rows
                                // again and starts one more total request with an empty amount.
                                amount.setText("");
                                
                                // Type 1 is the success alert; failures in this method use type 2
                                // or the server's error_type.
                                customAlert.showMiniAlert(WithdrawActivity.this, 1, title, msg);
                            } else if (json.get("error") != null) {
                                
                                JSONObject json_content = (JSONObject) json.get("error");
                                
                                String error_code = json_content.get("error_code").toString();
                                String error_type = json_content.get("error_type").toString();
                                String error_title = json_content.get("error_title").toString();
                                String error_msg = json_content.get("error_msg").toString();
                                
                                // error_type becomes the alert type code; success uses 1. A
                                // non-numeric error_type throws, and the catch shows the server
                                // error instead.
                                customAlert.showMiniAlert(WithdrawActivity.this, Integer.parseInt(error_type), error_title, error_msg);
                            }
                            
                        } catch (Exception e) {
                            customAlert.showMiniAlert(WithdrawActivity.this, 2, "Ошибка", getString(R.string.server_error));
                        }
                    }
                });
            }
        });
    }
    
    /**
     * The View argument is not read, which lets onOptionsItemSelected pass null.
     */
    public void withdrawHistoryButton(View view) {
        Intent intent = new Intent(this, WithdrawHistoryActivity.class);
        startActivity(intent);
    }
}
