/*
 * Shows and edits a user's payout details, held in seven text fields for purses, a phone number, a
 * card and two bank-transfer values. onCreate binds the fields and calls getInfo. getInfo fetches
 * the current values with the stored access token, fills the fields, renders an HTML description
 * and locks each field whose flag comes back as 1. saveSubmit posts all seven values with the
 * token, applies the lock flags the reply repeats, then either restarts into MainActivity when
 * opened with finish_reg "1" or shows the server's message. Both requests finish on OkHttp's
 * background threads and pass results to the UI thread; they share the field references, the
 * api_url base and the "users_data" preferences.
 */
package com.ixlazo.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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

public class PaymentsSettingsActivity extends AppCompatActivity {

    /**
     * Base address read from resources in onCreate; each request appends its own endpoint path to
     * it.
     */
    String api_url;
    /**
     * The seven EditText fields are bound once in onCreate. saveSubmit reads their text and both
     * callbacks disable them when locked, while getInfo writes their text through findViewById
     * with the same ids.
     */
    EditText webmoney;
    EditText yandex_money;
    EditText qiwi;
    EditText telephone_number;
    EditText bank_card;
    EditText sbp_bank_name;
    EditText sbp_telephone_number;

    /**
     * Кастомный alert
     * */
    CustomAlert customAlert;

    /**
     * Raw "finish_reg" extra from the starting Intent. RegActivity passes "1" when this screen is
     * the last step of registration, and both onCreate and the save reply check for that value.
     */
    String intent_finish_reg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payments_settings);

        /**
         * Кастомный alert
         * */
        customAlert = new CustomAlert(PaymentsSettingsActivity.this);

        api_url = getResources().getString(R.string.api_url);

        intent_finish_reg = getIntent().getStringExtra("finish_reg");
        // A missing extra or any number other than 1 means an ordinary settings visit, so the up
        // arrow is shown. With "1", as RegActivity sends, the arrow stays hidden.
        if(intent_finish_reg == null || Integer.parseInt(intent_finish_reg) != 1)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        webmoney = findViewById(R.id.webmoney);
        yandex_money = findViewById(R.id.yandex_money);
        qiwi = findViewById(R.id.qiwi);
        telephone_number = findViewById(R.id.telephone_number);
        bank_card = findViewById(R.id.bank_card);
        sbp_bank_name = findViewById(R.id.sbp_bank_name);
        sbp_telephone_number = findViewById(R.id.sbp_telephone_number);

        // Called only after every field is bound, because getInfo's callback disables those same
        // references.
        getInfo();
    }

    @Override
    public boolean onSupportNavigateUp(){
        // Up simply closes this activity and returns to whatever started it, without saving.
        finish();
        return true;
    }

    /**
     * Takes a View so it can serve as a click handler; the argument itself is not read.
     */
    public void saveSubmit(View view)
    {
        // The platform's HTTP agent string is sent as User-Agent, the same way getInfo sends it.
        final String user_agent = System.getProperty("http.agent");

        SharedPreferences sPref = getSharedPreferences("users_data", MODE_PRIVATE);
        // When no token has been stored, the literal "DEFAULT" is sent instead, and the server's
        // reply decides which branch below runs.
        final String access_token = sPref.getString("access_token", "DEFAULT");

        // The button stays disabled until a reply or a failure arrives, so one tap sends one save.
        findViewById(R.id.save_button).setEnabled(false);
        findViewById(R.id.save_button).setAlpha(0.4f);

        /**
         * Отправка запроса
         * */
        RequestBody form = new FormBody.Builder()
                .add("webmoney", webmoney.getText().toString())
                .add("yandex_money", yandex_money.getText().toString())
                .add("qiwi", qiwi.getText().toString())
                .add("telephone_number", telephone_number.getText().toString())
                .add("bank_card", bank_card.getText().toString())
                .add("sbp_bank_name", sbp_bank_name.getText().toString())
                .add("sbp_telephone_number", sbp_telephone_number.getText().toString())
                .add("access_token", access_token)
                .build();
        // POST to update_payments.php. Every field is sent on every save, so an empty field goes
        // as an empty string and a locked field still sends its current text.
        Request request = new Request.Builder()
                .url(api_url+"/settings/update_payments.php")
                .post(form)
                .header("User-Agent", user_agent)
                .build();
        // A new client is built for each save; nothing is shared with getInfo's client.
        OkHttpClient client = new OkHttpClient();
        // enqueue returns at once and the callbacks run on a background thread, which is why each
        // one wraps its view work in runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only connection-level IOExceptions land here. The button is restored so the user
                // can retry, and network_error is shown with alert type 2.
                PaymentsSettingsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        findViewById(R.id.save_button).setEnabled(true);
                        findViewById(R.id.save_button).setAlpha(1f);
                        customAlert.showMiniAlert(PaymentsSettingsActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {

                PaymentsSettingsActivity.this.runOnUiThread(new Runnable() {
                    // This field initializer runs when the Runnable is constructed inside
                    // onResponse, still on OkHttp's thread, so the body is read off the main
                    // thread and run() only sees the finished string.
                    String result = response.body().string();

                    public void run() {

                        // Restored before parsing, so every outcome, the catch included, leaves
                        // the button usable again.
                        findViewById(R.id.save_button).setEnabled(true);
                        findViewById(R.id.save_button).setAlpha(1f);

                        try {
                            // A body that is not JSON throws ParseException, and a non-object root
                            // throws ClassCastException; both reach the catch and show
                            // server_error.
                            JSONObject root = (JSONObject)new JSONParser().parse(result);

                            /**
                             * Ответ
                             * */
                            if(root.get("response") != null)
                            {
                                // This local named response hides the callback's Response
                                // parameter for the rest of the block.
                                JSONObject response = (JSONObject)root.get("response");

                                // The save reply repeats the lock flags, so fields may lock right
                                // after saving. Every key here must be present. A missing one
                                // throws on toString, and the catch below ends handling before any
                                // field is locked and shows the server error.
                                String disabled_field_webmoney = response.get("disabled_field_webmoney_purse").toString();
                                String disabled_field_yandex_money = response.get("disabled_field_yandex_money_purse").toString();
                                String disabled_field_qiwi = response.get("disabled_field_qiwi_purse").toString();
                                String disabled_field_telephone_number = response.get("disabled_field_telephone_number_purse").toString();
                                String disabled_field_bank_card = response.get("disabled_field_bank_card").toString();
                                String disabled_field_sbp_bank_name = response.get("disabled_field_sbp_bank_name").toString();
                                String disabled_field_sbp_telephone_number = response.get("disabled_field_sbp_telephone_number").toString();

                                // title and msg are read even on the registration path, where they
                                // are not shown, so a reply missing them still falls into the
                                // catch.
                                String msg = response.get("msg").toString();
                                String title = response.get("title").toString();

                                // Only an exact 1 locks a field; 0 or any other number leaves it
                                // as it is, so a field locked earlier stays locked. Example: flags
                                // webmoney "1" and qiwi "0" disable webmoney and show its lock
                                // icon, and qiwi stays editable.
                                if(Integer.parseInt(disabled_field_webmoney) == 1)
                                {
                                    findViewById(R.id.icon_lock_webmoney).setVisibility(View.VISIBLE);
                                    webmoney.setEnabled(false);
                                }
                                if(Integer.parseInt(disabled_field_yandex_money) == 1)
                                {
                                    findViewById(R.id.icon_lock_yandex_money).setVisibility(View.VISIBLE);
                                    yandex_money.setEnabled(false);
                                }
                                if(Integer.parseInt(disabled_field_qiwi) == 1)
                                {
                                    findViewById(R.id.icon_lock_qiwi).setVisibility(View.VISIBLE);
                                    qiwi.setEnabled(false);
                                }
                                if(Integer.parseInt(disabled_field_telephone_number) == 1)
                                {
                                    findViewById(R.id.icon_lock_telephone_number).setVisibility(View.VISIBLE);
                                    telephone_number.setEnabled(false);
                                }
                                if(Integer.parseInt(disabled_field_bank_card) == 1)
                                {
                                    findViewById(R.id.icon_lock_bank_card).setVisibility(View.VISIBLE);
                                    bank_card.setEnabled(false);
                                }
                                if(Integer.parseInt(disabled_field_sbp_bank_name) == 1)
                                {
                                    findViewById(R.id.icon_lock_sbp_bank_name).setVisibility(View.VISIBLE);
                                    sbp_bank_name.setEnabled(false);
                                }
                                if(Integer.parseInt(disabled_field_sbp_telephone_number) == 1)
                                {
                                    findViewById(R.id.icon_lock_sbp_telephone_number).setVisibility(View.VISIBLE);
                                    sbp_telephone_number.setEnabled(false);
                                }

                                // During registration a successful save opens MainActivity with
                                // NEW_TASK and CLEAR_TASK, which removes this screen and the
                                // registration screens from the back stack; no message is shown on
                                // that path.
                                if(intent_finish_reg != null && Integer.parseInt(intent_finish_reg) == 1)
                                {
                                    Intent intent = new Intent(PaymentsSettingsActivity.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                                else
                                {
                                    // Outside registration the user stays here and sees the
                                    // server's own title and msg, with alert type 1.
                                    customAlert.showMiniAlert(PaymentsSettingsActivity.this, 1, title, msg);
                                }
                            }

                            /**
                             * Ошибка
                             * */
                            else if(root.get("error") != null)
                            {
                                // error_type is parsed as an int and passed as the alert type, so
                                // a non-numeric value ends in the catch. A reply with neither
                                // "response" nor "error" shows nothing beyond the restored button.
                                JSONObject error = (JSONObject)root.get("error");

                                String error_code = error.get("error_code").toString();
                                String error_type = error.get("error_type").toString();
                                String error_title = error.get("error_title").toString();
                                String error_msg = error.get("error_msg").toString();

                                customAlert.showMiniAlert(PaymentsSettingsActivity.this, Integer.parseInt(error_type), error_title, error_msg);
                            }
                        }
                        catch (Exception e) {
                            // Catches parse and cast failures, a NullPointerException from any
                            // missing key and a NumberFormatException from any flag, all shown as
                            // one server_error alert.
                            customAlert.showMiniAlert(PaymentsSettingsActivity.this, 2, "Ошибка", getString(R.string.server_error));
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the saved payout details when the screen opens. The content_loader placeholder is
     * hidden and the content shown in every callback path, success, error and failure alike.
     */
    public void getInfo()
    {
        // Same agent string and token lookup as saveSubmit, including the "DEFAULT" fallback when
        // no token is stored.
        final String user_agent = System.getProperty("http.agent");

        SharedPreferences sPref = getSharedPreferences("users_data", MODE_PRIVATE);
        final String access_token = sPref.getString("access_token", "DEFAULT");

        /**
         * Отправка запроса
         * */
        Request request = new Request.Builder()
                .url(api_url+"/settings/payments_info.php?access_token="+access_token)
                .header("User-Agent", user_agent)
                .build();
        // The request built above is a GET to payments_info.php that carries the token in the
        // query string, not in a form body.
        OkHttpClient client = new OkHttpClient();
        // Both callbacks run on a background thread and hop to the UI thread before touching
        // views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PaymentsSettingsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // On a network failure the loader is still swapped for the content, so the
                        // screen shows empty fields instead of staying on the placeholder.
                        findViewById(R.id.content_loader).setVisibility(View.GONE);
                        findViewById(R.id.content).setVisibility(View.VISIBLE);
                        customAlert.showMiniAlert(PaymentsSettingsActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {

                PaymentsSettingsActivity.this.runOnUiThread(new Runnable() {
                    // As in saveSubmit, the body is read while the Runnable is built on the
                    // callback thread, before it is posted.
                    String result = response.body().string();

                    public void run() {

                        // The content is revealed before parsing, so it appears even when the
                        // reply fails to parse.
                        findViewById(R.id.content_loader).setVisibility(View.GONE);
                        findViewById(R.id.content).setVisibility(View.VISIBLE);

                        try {
                            JSONObject root = (JSONObject)new JSONParser().parse(result);

                            /**
                             * Ответ
                             * */
                            if(root.get("response") != null)
                            {
                                JSONObject response = (JSONObject)root.get("response");

                                // These locals share names with the activity's fields and hide
                                // them inside this block, which is why the lock code below writes
                                // PaymentsSettingsActivity.this.webmoney. All fifteen keys are
                                // read before any setText, so a single missing key leaves every
                                // field empty and goes to the catch.
                                String webmoney = response.get("webmoney").toString();
                                String yandex_money = response.get("yandex_money").toString();
                                String qiwi = response.get("qiwi").toString();
                                String telephone_number_purse = response.get("telephone_number_purse").toString();
                                String bank_card = response.get("bank_card").toString();
                                String sbp_bank_name = response.get("sbp_bank_name").toString();
                                String sbp_telephone_number = response.get("sbp_telephone_number").toString();
                                String disabled_field_webmoney = response.get("disabled_field_webmoney_purse").toString();
                                String disabled_field_yandex_money = response.get("disabled_field_yandex_money_purse").toString();
                                String disabled_field_qiwi = response.get("disabled_field_qiwi_purse").toString();
                                String disabled_field_telephone_number = response.get("disabled_field_telephone_number_purse").toString();
                                String disabled_field_bank_card = response.get("disabled_field_bank_card").toString();
                                String disabled_field_sbp_bank_name = response.get("disabled_field_sbp_bank_name").toString();
                                String disabled_field_sbp_telephone_number = response.get("disabled_field_sbp_telephone_number").toString();
                                String description = response.get("description").toString();

                                ((EditText)findViewById(R.id.webmoney)).setText(webmoney);
                                ((EditText)findViewById(R.id.yandex_money)).setText(yandex_money);
                                ((EditText)findViewById(R.id.qiwi)).setText(qiwi);
                                ((EditText)findViewById(R.id.telephone_number)).setText(telephone_number_purse);
                                ((EditText)findViewById(R.id.bank_card)).setText(bank_card);
                                ((EditText)findViewById(R.id.sbp_bank_name)).setText(sbp_bank_name);
                                ((EditText)findViewById(R.id.sbp_telephone_number)).setText(sbp_telephone_number);

                                // The two-argument Html.fromHtml exists from API 24. Older devices
                                // use the one-argument form.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    ((TextView)findViewById(R.id.description)).setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
                                }
                                else
                                {
                                    ((TextView)findViewById(R.id.description)).setText(Html.fromHtml(description));
                                }


                                // The lock rule matches saveSubmit: only 1 locks a field. Locking
                                // comes after the text is set, so a locked field still shows its
                                // saved value.
                                if(Integer.parseInt(disabled_field_webmoney) == 1)
                                {
                                    findViewById(R.id.icon_lock_webmoney).setVisibility(View.VISIBLE);
                                    PaymentsSettingsActivity.this.webmoney.setEnabled(false);
                                }
                                if(Integer.parseInt(disabled_field_yandex_money) == 1)
                                {
                                    findViewById(R.id.icon_lock_yandex_money).setVisibility(View.VISIBLE);
                                    PaymentsSettingsActivity.this.yandex_money.setEnabled(false);
                                }
                                if(Integer.parseInt(disabled_field_qiwi) == 1)
                                {
                                    findViewById(R.id.icon_lock_qiwi).setVisibility(View.VISIBLE);
                                    PaymentsSettingsActivity.this.qiwi.setEnabled(false);
                                }
                                if(Integer.parseInt(disabled_field_telephone_number) == 1)
                                {
                                    findViewById(R.id.icon_lock_telephone_number).setVisibility(View.VISIBLE);
                                    // No local named telephone_number exists here, because the
                                    // value is read into telephone_number_purse, so the plain name
                                    // already reaches the field.
                                    telephone_number.setEnabled(false);
                                }
                                if(Integer.parseInt(disabled_field_bank_card) == 1)
                                {
                                    findViewById(R.id.icon_lock_bank_card).setVisibility(View.VISIBLE);
                                    PaymentsSettingsActivity.this.bank_card.setEnabled(false);
                                }
                                if(Integer.parseInt(disabled_field_sbp_bank_name) == 1)
                                {
                                    findViewById(R.id.icon_lock_sbp_bank_name).setVisibility(View.VISIBLE);
                                    PaymentsSettingsActivity.this.sbp_bank_name.setEnabled(false);
                                }
                                if(Integer.parseInt(disabled_field_sbp_telephone_number) == 1)
                                {
                                    findViewById(R.id.icon_lock_sbp_telephone_number).setVisibility(View.VISIBLE);
                                    PaymentsSettingsActivity.this.sbp_telephone_number.setEnabled(false);
                                }
                            }

                            /**
                             * Ошибка
                             * */
                            else if(root.get("error") != null)
                            {
                                // Load errors appear as a short centred Toast holding only
                                // error_msg, unlike the alerts used for save errors.
                                JSONObject error = (JSONObject)root.get("error");

                                String error_code = error.get("error_code").toString();
                                String error_msg = error.get("error_msg").toString();

                                Toast toast = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                        catch (Exception e) {
                            // Any parse, cast or missing-key failure shows server_error, leaving
                            // fields blank or partly filled.
                            customAlert.showMiniAlert(PaymentsSettingsActivity.this, 2, "Ошибка", getString(R.string.server_error));
                        }
                    }
                });
            }
        });
    }
}
