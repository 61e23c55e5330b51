/*
 * Runs a chat screen against a web API. It loads the whole message list, then polls for newer
 * messages every 3 seconds, sends typed or fixed messages, shows the chat rules, and lists and
 * buys personal icons. Each request goes out through OkHttp on a background thread. The response
 * body is read on that thread, then parsed with json-simple in a Runnable posted to the UI thread.
 * Every reply is expected to hold either a "response" object or an "error" object. Besides the
 * fields, state is shared through the EditTexts R.id.last_id and R.id.count, which the load, poll,
 * send and buy paths read and write.
 */
package com.ixlazo.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

/**
 * The screen's fields are used only on the UI thread, except the poll handler, which
 * checkNewMessagesList also posts to from the OkHttp failure callback.
 */
public class ChatActivity extends AppCompatActivity {
    /**
     * Holds the icon's confirm dialog while a purchase is pending; shopIconPersonalBuy takes its
     * positive button from here, then replaces it with the purchase result dialog on success.
     */
    AlertDialog dialog;
    /**
     * The icon grid dialog built by shopIconsPersonalList; a successful purchase dismisses it.
     */
    AlertDialog dialog_shop_icons_personal_list;
    ListView list_view_chat_messages;
    /**
     * 1 while a send request is in flight, 0 otherwise. Both sendMessage and sendMessageSnow check
     * it, so a text send and a fixed send can never overlap; every callback of both resets it to
     * 0.
     */
    int button_send_message_block = 0;
    /**
     * Backing list of chat_messages_adapter: a full load clears and refills it, while polls and
     * sends append to its end.
     */
    ArrayList<ChatMessagesObj> chat_messages = new ArrayList<>();
    /**
     * Item list handed to the icon adapter and filled by shopIconsPersonalList from the server
     * items.
     */
    List<ChatShopIconsPersonal> chat_shop_icons_personal = new ArrayList<>();
    ChatMessagesAdapter chat_messages_adapter;
    CustomAlert customAlert;
    /**
     * Base address read from resources; every request appends its path to it.
     */
    String api_url;
    /**
     * Runs the next poll 3 seconds after the last one. onDestroy removes it, and a poll that comes
     * due after the screen is destroyed does not run, so polling ends with the screen.
     */
    Handler poll_handler = new Handler();
    Runnable poll_runnable = new Runnable() {
        @Override
        public void run() {
            if (!isDestroyed()) checkNewMessagesList();
        }
    };
    /** Set by the first full load that starts polling, so a later rebuild starts no second chain. */
    boolean polling_started = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Resources res = getResources();
        // The helper is built once per screen and used for loaders, short alerts and the rules
        // page.
        customAlert = new CustomAlert(ChatActivity.this);
        api_url = res.getString(R.string.api_url);

        // The adapter is created here but attached to the list view only after the first full load
        // has filled chat_messages.
        chat_messages_adapter = new ChatMessagesAdapter(ChatActivity.this, chat_messages);
        list_view_chat_messages = findViewById(R.id.list_view_chat_messages);

        // The first full load hides R.id.content_loader and shows R.id.content when it answers,
        // whether it succeeds or fails.
        getMessagesList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a poll already queued in the handler is removed here; a request still in flight can
        // post one more, which poll_runnable then skips.
        poll_handler.removeCallbacks(poll_runnable);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen instead of starting a parent activity.
        this.finish();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem rules_button_item = menu.findItem(R.id.chat_rules_button);
        MenuItem shop_button_item = menu.findItem(R.id.chat_shop_button);
        // Both chat items are made visible each time the menu is prepared, since they come from
        // the shared R.menu.main resource.
        rules_button_item.setVisible(true);
        shop_button_item.setVisible(true);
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
            case R.id.chat_rules_button:
                // Не забываем здесь поставить return true!
                getRulesInfo();
                return true;
            case R.id.chat_shop_button:
                shopIconsPersonalList();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fetches the icon shop, authenticated by the access_token query parameter, and shows it as a
     * 4-column grid dialog. Tapping an icon opens a confirm dialog, and its positive button passes
     * the icon id to shopIconPersonalBuy.
     */
    public void shopIconsPersonalList(){
        // The platform's default HTTP user agent string, sent as the User-Agent header by every
        // request in this screen.
        String user_agent = System.getProperty("http.agent");

        SharedPreferences usersData = getSharedPreferences("users_data", Context.MODE_PRIVATE);
        String access_token = usersData.getString("access_token", null);

        // onResponse closes this loader; onFailure replaces it with the error.
        customAlert.showLoader(ChatActivity.this, "Пожалуйста, подождите...");

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(api_url + "/chat/shop/icons_personal_list.php?access_token="+access_token)
                .header("User-Agent",user_agent)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        customAlert.showMiniAlert(ChatActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    // This field initializer runs when the Runnable is constructed, on OkHttp's
                    // callback thread, so the body is read off the UI thread and run() only gets
                    // the finished string.
                    String result = response.body().string();
                    public void run() {
                        // The loader is closed before parsing, so the shop dialog, the server
                        // error and the parse error alert all appear without it.
                        customAlert.close();

                        JSONParser parser = new JSONParser ();

                        try{
                            JSONObject json_data = (JSONObject) parser.parse (result); //Получение JSON-данных
                            // A reply with neither a "response" nor an "error" key shows nothing
                            // beyond closing the loader.
                            if(json_data.get("response") != null){
                                JSONObject object = (JSONObject) json_data.get("response");
                                String title = object.get("title").toString();
                                String description = object.get("description").toString();
                                JSONArray itemsArray = (JSONArray) object.get("items");
                                Iterator<JSONObject> itemsArrayIterator = itemsArray.iterator();

                                // The adapter holds the same list that the loop below fills, so
                                // every item added after this point is shown once icons_view gets
                                // the adapter.
                                ChatShopIconsPersonalAdapter adapter = new ChatShopIconsPersonalAdapter(
                                        chat_shop_icons_personal,
                                        new ChatShopIconsPersonalAdapter.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(ChatShopIconsPersonal item) {

                                                // The positive button is given a null listener here
                                                // and a real one after show(), because getButton
                                                // returns the button only once the dialog is shown.
                                                // Setting its click listener directly replaces the
                                                // dialog's handling of that button, so the confirm
                                                // dialog stays open during the purchase.
                                                dialog = new MaterialAlertDialogBuilder(ChatActivity.this, R.style.MyRounded_MaterialComponents_MaterialAlertDialog)
                                                        .setView(R.layout.alert_chat_shop_icon_personal_buy_confirm_white)
                                                        .setPositiveButton("Подтвердить", null)
                                                        .setNegativeButton("Отмена", null)
                                                        .show();
                                                Button positive_button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                                positive_button.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Disabled so a second tap cannot send a second
                                                        // purchase. shopIconPersonalBuy re-enables it when
                                                        // the response or a network failure arrives.
                                                        positive_button.setEnabled(false);
                                                        shopIconPersonalBuy(item.getId());
                                                    }
                                                });

                                                // Picasso loads the icon asynchronously, so the
                                                // dialog can appear before the image does.
                                                ImageView icon_view = dialog.findViewById(R.id.icon);
                                                Picasso.get().load(item.getImageUrl()).into(icon_view);

                                                String purchase_message = "";
                                                // A purchased value of 1 means the icon is already
                                                // owned, so the text offers to set it. Any other
                                                // number shows the price from getPriceOtherBalance
                                                // in bold, for example "<b>50 ...</b>" for a price
                                                // of 50.
                                                if (Integer.parseInt(item.getPurchased()) == 1) {
                                                    purchase_message = "Поставить эту персональную иконку рядом с Вашим именем в чате?";
                                                }else{
                                                    purchase_message = "Вы уверены, что хотите купить эту персональную иконку? Стоимость — <b>" + item.getPriceOtherBalance() + " мандаринов</b>.";
                                                }

                                                // The flag-taking Html.fromHtml exists from API 24
                                                // (N); older devices use the single-argument form,
                                                // and both render the <b> tag.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    ((TextView) dialog.findViewById(R.id.text)).setText(Html.fromHtml(purchase_message, Html.FROM_HTML_MODE_COMPACT));
                                                } else {
                                                    ((TextView) dialog.findViewById(R.id.text)).setText(Html.fromHtml(purchase_message));
                                                }

                                            }
                                        }
                                );
                                adapter.clear();

                                // A missing key in any item makes toString throw on null; the
                                // catch below then shows the server error alert and no grid
                                // dialog.
                                while(itemsArrayIterator.hasNext()) {
                                    JSONObject itemObject = (JSONObject) itemsArrayIterator.next();
                                    String id = itemObject.get("id").toString();
                                    String image_url = itemObject.get("image_url").toString();
                                    String price_other_balance = itemObject.get("price_other_balance").toString();

                                    String purchased = itemObject.get("purchased").toString();

                                    chat_shop_icons_personal.add(new ChatShopIconsPersonal(id, image_url, price_other_balance, purchased));
                                }

                                // The grid dialog is shown only after all items are in the list,
                                // and its title and text come from the same reply.
                                dialog_shop_icons_personal_list = new MaterialAlertDialogBuilder(ChatActivity.this, R.style.MyRounded_MaterialComponents_MaterialAlertDialog).setView(R.layout.alert_chat_shop_icons_personal_white).show();

                                TextView title_view = dialog_shop_icons_personal_list.findViewById(R.id.title);
                                TextView description_view = dialog_shop_icons_personal_list.findViewById(R.id.text);

                                title_view.setText(title);
                                description_view.setText(description);

                                RecyclerView icons_view = dialog_shop_icons_personal_list.findViewById(R.id.icons);
                                // Four icons per row; more items wrap to further rows inside the
                                // dialog's RecyclerView.
                                icons_view.setLayoutManager(new GridLayoutManager(ChatActivity.this, 4));
                                icons_view.setAdapter(adapter);

                            }else if(json_data.get("error") != null){
                                JSONObject object = (JSONObject) json_data.get("error");
                                String error_code = object.get("error_code").toString();
                                String error_type = object.get("error_type").toString();
                                String error_title = object.get("error_title").toString();
                                String error_msg = object.get("error_msg").toString();

                                // error_type picks the kind of mini alert, and the server supplies
                                // the title and text.
                                customAlert.showMiniAlert(ChatActivity.this, Integer.parseInt(error_type), error_title, error_msg);
                            }
                        } catch (Exception ex) {
                            // Catches parse errors, wrong casts, missing fields and non-numeric
                            // error_type alike.
                            customAlert.showMiniAlert(ChatActivity.this, 2, "Ошибка", getString(R.string.server_error));
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the chat rules text and shows it in a page dialog. Server errors are shown as a
     * centered short toast, a network failure as an error alert.
     */
    public void getRulesInfo(){
        String user_agent = System.getProperty("http.agent");

        // Unlike the shop, this request carries no access token.
        customAlert.showLoader(ChatActivity.this, "Пожалуйста, подождите...");

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(api_url + "/pages/chat_rules.php")
                .header("User-Agent",user_agent)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        customAlert.showMiniAlert(ChatActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    String result = response.body().string();
                    public void run() {
                        // The loader is closed first, so every later outcome, including an ignored
                        // parse failure, leaves the screen without it.
                        customAlert.close();

                        JSONParser parser = new JSONParser ();

                        try{
                            JSONObject json_data = (JSONObject) parser.parse (result); //Получение JSON-данных
                            if(json_data.get("response") != null){
                                JSONObject object = (JSONObject) json_data.get("response");
                                // The rules text is passed as is to showPageInfo under a fixed
                                // title.
                                String text = object.get("text").toString();

                                customAlert.showPageInfo(ChatActivity.this, "Правила в чате", text);
                            }else if(json_data.get("error") != null){
                                JSONObject object = (JSONObject) json_data.get("error");
                                String error_code = object.get("error_code").toString();
                                String error_msg = object.get("error_msg").toString();

                                // Server errors here appear as a short toast centred on screen
                                // rather than as a mini alert.
                                Toast toast = Toast.makeText(getApplicationContext(),
                                        error_msg,
                                        Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0 );
                                toast.show();
                            }
                        } catch (Exception ex) {}
                    }
                });
            }
        });
    }

    /**
     * Full load of the chat. The list is rebuilt only when the server count differs from the count
     * stored in R.id.count. The first rebuild starts the 3-second polling in checkNewMessagesList.
     */
    public void getMessagesList(){
        String user_agent = System.getProperty("http.agent");
        // Without a last_id parameter this asks for the full list, unlike the poll, which adds the
        // stored last_id.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(api_url + "/chat/messages_list.php")
                .header("User-Agent",user_agent)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // As on a response, the loader gives way to the content, here with the error.
                        findViewById(R.id.content_loader).setVisibility(View.GONE);
                        findViewById(R.id.content).setVisibility(View.VISIBLE);
                        customAlert.showMiniAlert(ChatActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    String result = response.body().string();
                    public void run() {
                        // The first answer replaces the loading view with the chat content, even
                        // before the reply is parsed.
                        findViewById(R.id.content_loader).setVisibility(View.GONE);
                        findViewById(R.id.content).setVisibility(View.VISIBLE);

                        JSONParser parser = new JSONParser ();

                        try{
                            JSONObject json_data = (JSONObject) parser.parse (result); //Получение JSON-данных
                            if(json_data.get("response") != null){
                                JSONObject response_object = (JSONObject) json_data.get("response");

                                // count is compared as text with R.id.count below, so "25" and
                                // "025" would count as different.
                                String count = response_object.get("count").toString();
                                String last_id = response_object.get("last_id").toString();
                                JSONArray itemsArray = (JSONArray) response_object.get("items");

                                ((EditText) findViewById(R.id.last_id)).setText(last_id);

                                // The stored count starts empty on each new screen: R.id.count
                                // saves no state, so a rotation does not restore an old count
                                // over the new, empty list.
                                // shopIconPersonalBuy sets it to "0" to force a rebuild, for
                                // example to show a newly set icon on existing messages.
                                String exist_count = ((EditText) findViewById(R.id.count)).getText().toString();
                                // For example, stored "" against server "25" rebuilds the list and
                                // stores "25"; a later load that also returns "25" keeps the list.
                                // Polls append without changing R.id.count, so if a poll adds 3
                                // messages, a load answering "28" still rebuilds.
                                if(!exist_count.equals(count)){
                                    // The adapter is detached while its list is emptied and
                                    // refilled, then attached again below, which makes the list
                                    // view read every row afresh.
                                    chat_messages.clear();
                                    list_view_chat_messages.setAdapter(null);
                                    // Each item must carry all seven keys; one missing key throws
                                    // into the catch and ends the rebuild.
                                    for (JSONObject itemObject: (Iterable<JSONObject>) itemsArray) {
                                        String user_id = itemObject.get("user_id").toString();
                                        String name = itemObject.get("name").toString();
                                        String message = itemObject.get("message").toString();
                                        String date = itemObject.get("date").toString();
                                        String verified = itemObject.get("verified").toString();
                                        String chat_icon_personal_id = itemObject.get("chat_icon_personal_id").toString();
                                        String chat_icon_personal_url = itemObject.get("chat_icon_personal_url").toString();

                                        chat_messages.add(new ChatMessagesObj(user_id, name, message, date, verified, chat_icon_personal_id, chat_icon_personal_url));
                                    }

                                    list_view_chat_messages.setAdapter(chat_messages_adapter);
                                    // Scrolls to the last message so the newest one is in view
                                    // after a rebuild.
                                    list_view_chat_messages.setSelection(chat_messages_adapter.getCount() - 1);

                                    ((EditText) findViewById(R.id.count)).setText(count);

                                    // Polling starts after the first rebuild only; a later rebuild
                                    // keeps the running poll instead of starting a second chain.
                                    if (!polling_started) {
                                        polling_started = true;
                                        // The first poll runs at once; each later one is scheduled
                                        // 3 seconds after the previous one finishes.
                                        checkNewMessagesList();
                                    }
                                }

                            }else if(json_data.get("error") != null){
                                JSONObject object = (JSONObject) json_data.get("error");
                                String error_code = object.get("error_code").toString();
                                String error_msg = object.get("error_msg").toString();

                                // A server error leaves the list, R.id.count and the polling state
                                // as they were.
                                Toast toast = Toast.makeText(getApplicationContext(),
                                        error_msg,
                                        Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0 );
                                toast.show();
                            }
                        } catch (Exception ex) {
                            // If this was the first load, polling has not started yet and only a
                            // later successful full load starts it.
                            customAlert.showMiniAlert(ChatActivity.this, 2, "Ошибка", getString(R.string.server_error));
                        }
                    }
                });
            }
        });
    }

    /**
     * Incremental poll. It sends the stored last_id and appends any returned items. It stores the
     * server's new last_id and reschedules itself 3 seconds after each response or failure.
     */
    public void checkNewMessagesList(){
        String user_agent = System.getProperty("http.agent");
        OkHttpClient client = new OkHttpClient();

        // By the time polling starts, the first full load has filled this field. Both send methods
        // also write the id of their new message into it.
        EditText last_id_field = findViewById(R.id.last_id);
        // For example, with "120" stored, the request asks for messages after 120; a reply with
        // two items and last_id "122" appends both and the next poll asks after 122.
        Request request = new Request.Builder()
                .url(api_url + "/chat/messages_list.php?last_id=" + last_id_field.getText().toString())
                .header("User-Agent",user_agent)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // A lost poll is tried again 3 seconds later, as after a response.
                poll_handler.postDelayed(poll_runnable, 3000);
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    String result = response.body().string();
                    public void run() {
                        // Repeats the loader hiding from the full load; it has no further effect
                        // once the content is showing.
                        findViewById(R.id.content_loader).setVisibility(View.GONE);
                        findViewById(R.id.content).setVisibility(View.VISIBLE);

                        // Через 3 секунды проверяем
                        poll_handler.postDelayed(poll_runnable, 3000);

                        JSONParser parser = new JSONParser ();

                        try{
                            JSONObject json_data = (JSONObject) parser.parse (result); //Получение JSON-данных
                            if(json_data.get("response") != null){
                                JSONObject response_object = (JSONObject) json_data.get("response");

                                String count = response_object.get("count").toString();
                                String last_id = response_object.get("last_id").toString();

                                JSONArray itemsArray = (JSONArray) response_object.get("items");

                                ((EditText) findViewById(R.id.last_id)).setText(last_id);

                                // A count of 0 skips the adapter update; a non-numeric count
                                // throws into the empty catch, after last_id is already stored.
                                if(Integer.parseInt(count) > 0){
                                    for (JSONObject itemObject: (Iterable<JSONObject>) itemsArray) {
                                        String user_id = itemObject.get("user_id").toString();
                                        String name = itemObject.get("name").toString();
                                        String message = itemObject.get("message").toString();
                                        String date = itemObject.get("date").toString();
                                        String verified = itemObject.get("verified").toString();
                                        String chat_icon_personal_id = itemObject.get("chat_icon_personal_id").toString();
                                        String chat_icon_personal_url = itemObject.get("chat_icon_personal_url").toString();

                                        chat_messages.add(new ChatMessagesObj(user_id, name, message, date, verified, chat_icon_personal_id, chat_icon_personal_url));
                                        // Быстрее будет объекты добавлять, а только потом "перерисовывать"
                                    }
                                    // Уведомляем, что данные в адаптере изменились
                                    chat_messages_adapter.notifyDataSetChanged();
                                }
                            }else if(json_data.get("error") != null){
                                JSONObject object = (JSONObject) json_data.get("error");
                                String error_code = object.get("error_code").toString();
                                String error_msg = object.get("error_msg").toString();

                                Toast toast = Toast.makeText(getApplicationContext(),
                                        error_msg,
                                        Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0 );
                                toast.show();
                            }
                        } catch (Exception ex) {}
                    }
                });
            }
        });
    }

    /**
     * Click handler for the send button; the View argument is not used.
     */
    public void sendMessage(View v){
        String user_agent = System.getProperty("http.agent");
        OkHttpClient client = new OkHttpClient();

        SharedPreferences usersData = getSharedPreferences("users_data", Context.MODE_PRIVATE);
        String access_token = usersData.getString("access_token", null);

        EditText text = findViewById(R.id.field_message);

        // A blank or whitespace-only message sends nothing and returns focus to the input field; a
        // non-blank message is sent untrimmed.
        if( text.getText().toString().trim().length() == 0 ){
            text.requestFocus();
            return;
        }

        // Returns while a previous send is still pending, so double taps send one message.
        if(button_send_message_block == 1){return;}
        button_send_message_block = 1;
        ((ImageView) findViewById(R.id.send_message_button)).setImageAlpha(100);

        RequestBody formBody = new FormBody.Builder()
                .add("message", text.getText().toString())
                .add("access_token", access_token)
                .build();

        Request request = new Request.Builder()
                .url(api_url + "/chat/send_message.php")
                .header("User-Agent",user_agent)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // This callback runs on the OkHttp thread, so the views are touched on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The lock is released on failure as well, so the user can retry.
                        button_send_message_block = 0;
                        ((ImageView) findViewById(R.id.send_message_button)).setImageAlpha(255);
                        customAlert.showMiniAlert(ChatActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    String result = response.body().string();

                    public void run() {
                        // The lock is released before parsing, so even an unparsable reply allows
                        // the next send.
                        button_send_message_block = 0;
                        ((ImageView) findViewById(R.id.send_message_button)).setImageAlpha(255);

                        JSONParser parser = new JSONParser ();

                        try{
                            JSONObject json_data = (JSONObject) parser.parse (result); //Получение JSON-данных
                            if(json_data.get("response") != null){
                                JSONObject response_object = (JSONObject) json_data.get("response");

                                ((EditText) findViewById(R.id.field_message)).setText("");

                                // The server's id for the new message becomes last_id below, so
                                // the next poll starts after it.
                                String last_id = response_object.get("id").toString();
                                String user_id = response_object.get("user_id").toString();
                                String name = response_object.get("name").toString();
                                String message = response_object.get("message").toString();
                                String date = response_object.get("date").toString();
                                String verified = response_object.get("verified").toString();
                                String chat_icon_personal_id = response_object.get("chat_icon_personal_id").toString();
                                String chat_icon_personal_url = response_object.get("chat_icon_personal_url").toString();

                                chat_messages.add(new ChatMessagesObj(user_id, name, message, date, verified, chat_icon_personal_id, chat_icon_personal_url));

                                // Уведомляем, что данные в адаптере изменились
                                chat_messages_adapter.notifyDataSetChanged();
                                // Scrolls so the sent message, now last in the list, is visible.
                                list_view_chat_messages.setSelection(chat_messages_adapter.getCount() - 1);

                                // Hides the keyboard after a send; hideSoftInputFromWindow needs a
                                // focused view's window token, hence the null checks.
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                if (imm != null && getCurrentFocus() != null) {
                                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                                }

                                ((EditText) findViewById(R.id.last_id)).setText(last_id);
                            }else if(json_data.get("error") != null){
                                JSONObject object = (JSONObject) json_data.get("error");
                                String error_code = object.get("error_code").toString();
                                String error_type = object.get("error_type").toString();
                                String error_title = object.get("error_title").toString();
                                String error_msg = object.get("error_msg").toString();

                                // error_type selects the alert kind, as in the shop list.
                                customAlert.showMiniAlert(ChatActivity.this, Integer.parseInt(error_type), error_title, error_msg);
                            }
                        } catch (Exception ex) {}
                    }
                });
            }
        });
    }

    /**
     * Sends the fixed text "{SNOW}" in place of typed input. It shares the send lock with
     * sendMessage but skips the empty check and does not dim the send icon.
     */
    public void sendMessageSnow(View v){
        String user_agent = System.getProperty("http.agent");
        OkHttpClient client = new OkHttpClient();

        SharedPreferences usersData = getSharedPreferences("users_data", Context.MODE_PRIVATE);
        String access_token = usersData.getString("access_token", null);

        // The same lock as sendMessage, so this fixed send cannot overlap a typed message that is
        // still pending.
        if(button_send_message_block == 1){return;}
        button_send_message_block = 1;

        RequestBody formBody = new FormBody.Builder()
                .add("message", "{SNOW}")
                .add("access_token", access_token)
                .build();

        Request request = new Request.Builder()
                .url(api_url + "/chat/send_message.php")
                .header("User-Agent",user_agent)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        button_send_message_block = 0;
                        customAlert.showMiniAlert(ChatActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    String result = response.body().string();

                    public void run() {
                        // Only the lock is reset here; the send icon's alpha is left as it is.
                        button_send_message_block = 0;

                        JSONParser parser = new JSONParser ();

                        try{
                            JSONObject json_data = (JSONObject) parser.parse (result); //Получение JSON-данных
                            if(json_data.get("response") != null){
                                JSONObject response_object = (JSONObject) json_data.get("response");

                                // As in sendMessage, the new message id becomes last_id, and the
                                // reply is added to the list straight away.
                                String last_id = response_object.get("id").toString();
                                String user_id = response_object.get("user_id").toString();
                                String name = response_object.get("name").toString();
                                String message = response_object.get("message").toString();
                                String date = response_object.get("date").toString();
                                String verified = response_object.get("verified").toString();
                                String chat_icon_personal_id = response_object.get("chat_icon_personal_id").toString();
                                String chat_icon_personal_url = response_object.get("chat_icon_personal_url").toString();

                                chat_messages.add(new ChatMessagesObj(user_id, name, message, date, verified, chat_icon_personal_id, chat_icon_personal_url));

                                // Уведомляем, что данные в адаптере изменились
                                chat_messages_adapter.notifyDataSetChanged();
                                list_view_chat_messages.setSelection(chat_messages_adapter.getCount() - 1);

                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                if (imm != null && getCurrentFocus() != null) {
                                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                                }

                                ((EditText) findViewById(R.id.last_id)).setText(last_id);
                            }else if(json_data.get("error") != null){
                                JSONObject object = (JSONObject) json_data.get("error");
                                String error_code = object.get("error_code").toString();
                                String error_type = object.get("error_type").toString();
                                String error_title = object.get("error_title").toString();
                                String error_msg = object.get("error_msg").toString();

                                customAlert.showMiniAlert(ChatActivity.this, Integer.parseInt(error_type), error_title, error_msg);
                            }
                        } catch (Exception ex) {}
                    }
                });
            }
        });
    }

    /**
     * Sends a purchase or set request for one icon id. It runs after the confirm dialog's positive
     * button was disabled, and re-enables that button when the request answers or fails.
     */
    public void shopIconPersonalBuy(String id){
        String user_agent = System.getProperty("http.agent");

        SharedPreferences usersData = getSharedPreferences("users_data", Context.MODE_PRIVATE);
        // The button is taken from dialog before dialog is replaced by the result dialog below;
        // the callbacks use this captured button.
        Button positive_button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        String access_token = usersData.getString("access_token", null);
        // A new unique_key is generated on every call and sent with the purchase request.
        String unique_key = RandomExample.generateRandomString(32);

        OkHttpClient client = new OkHttpClient();

        RequestBody formBody = new FormBody.Builder()
                .add("id", id)
                .add("access_token", access_token)
                .add("unique_key", unique_key)
                .build();

        Request request = new Request.Builder()
                .url(api_url + "/chat/shop/icon_personal_buy.php")
                .header("User-Agent", user_agent)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    String result = response.body().string();
                    public void run() {
                        // On any reply the button is re-enabled and the confirm dialog closes,
                        // before the reply is parsed.
                        positive_button.setEnabled(true);
                        dialog.dismiss();

                        JSONParser parser = new JSONParser ();

                        try{
                            JSONObject json_data = (JSONObject) parser.parse (result); //Получение JSON-данных
                            if(json_data.get("response") != null){
                                JSONObject object = (JSONObject) json_data.get("response");
                                String title = object.get("title").toString();
                                String msg = object.get("msg").toString();
                                String icon_image_url = object.get("icon_image_url").toString();

                                // On success the grid dialog closes too, and a result dialog with
                                // the icon, title and message takes its place in dialog.
                                dialog_shop_icons_personal_list.dismiss();

                                dialog = new MaterialAlertDialogBuilder(ChatActivity.this, R.style.MyRounded_MaterialComponents_MaterialAlertDialog)
                                        .setView(R.layout.alert_chat_messages_icon_personal_info_white)
                                        .show();

                                ImageView icon_view = dialog.findViewById(R.id.icon);

                                Picasso.get().load(icon_image_url).into(icon_view);

                                ((TextView) dialog.findViewById(R.id.title)).setText(title);
                                ((TextView) dialog.findViewById(R.id.text)).setText(msg);

                                ((EditText) findViewById(R.id.count)).setText("0");
                                // polling_started is already true, so this reload rebuilds the
                                // list without starting a second poll chain.
                                getMessagesList();
                            }else if(json_data.get("error") != null){
                                JSONObject object = (JSONObject) json_data.get("error");
                                String error_code = object.get("error_code").toString();
                                String error_msg = object.get("error_msg").toString();

                                // Purchase errors always use alert type 2 with a fixed title,
                                // unlike the shop list and send methods, which take type and title
                                // from the server.
                                customAlert.showMiniAlert(ChatActivity.this, 2, "Ошибка", error_msg);
                            }
                        } catch (Exception ex) {}
                    }
                });
            }

            @Override
            public void onFailure(final Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // On a network failure the confirm dialog stays open with its button
                        // enabled, so the user can confirm again.
                        positive_button.setEnabled(true);
                        customAlert.showMiniAlert(ChatActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }
        });

    }
}
