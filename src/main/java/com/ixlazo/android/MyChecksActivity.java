/*
 * Fetches the signed-in user's receipts from the server and shows them in a list, with a banner ad
 * underneath. onCreate first reads the rewarded-video result extras from the launching intent,
 * builds the adapter over the shared my_checks list and sets the API base URL. It then activates
 * metrics and calls getInfo. getInfo sends an asynchronous GET with the stored access token, then
 * switches to the UI thread to fill my_checks and attach the adapter, or to show the empty block,
 * a toast or an alert. The banner must be set up by initBannerView before refreshBannerAd runs,
 * because the ad request object is built there.
 */
package com.ixlazo.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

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

/*=== Кастомный Activity для страницы Мои чеки ===*/

public class MyChecksActivity extends AppCompatActivity {

    MandarinApp app = MandarinApp.getInstance();

    CustomAlert customAlert;

    /**
     * Filled only by getInfo's success path, which appends without clearing. The adapter below is
     * built over this list while it is still empty.
     */
    ArrayList<MyChecksObj> my_checks = new ArrayList<MyChecksObj>();

    ListView list_view_my_checks;

    MyChecksAdapter my_checks_adapter;

    String intent_mrewarded_video_success, intent_mrewarded_video_success_msg,
        intent_mrewarded_video_error, intent_mrewarded_video_error_msg;

    String api_url;

    //Инициализируем показ баннера Yandex
    private BannerAdView mAdView;
    private AdRequest mAdRequest;

    /*-- Метод, срабатывающий при запуске Activity --*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_checks); //Задаём layout
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //Показываем кнопку возврата в ActionBar

        //Создаём экземпляр кастомного alert
        customAlert = new CustomAlert(this);

        Intent intent = getIntent();

        // Each extra is null when the intent did not carry it. getInfo checks these fields later
        // to decide whether to show a result alert.
        intent_mrewarded_video_success = intent.getStringExtra("mrewarded_video_success");
        intent_mrewarded_video_success_msg = intent.getStringExtra("mrewarded_video_success_msg");
        intent_mrewarded_video_error = intent.getStringExtra("mrewarded_video_error");
        intent_mrewarded_video_error_msg = intent.getStringExtra("mrewarded_video_error_msg");

        // The adapter is created here but attached to the ListView only after the server reply has
        // filled my_checks.
        my_checks_adapter = new MyChecksAdapter(this, my_checks); //Инициализируем MyChecksAdapter
        list_view_my_checks = findViewById(R.id.list_view_my_checks); //Инициализируем ListView (Мои чеки)

        Resources res = getResources();
        // Base URL for the request built in getInfo. It has to be assigned before getInfo is
        // called below.
        api_url = res.getString(R.string.api_url);

        //Инициализация Yandex.Metrika
        app = MandarinApp.getInstance();
        // Metrics are activated with the key from resources, and then activity auto-tracking is
        // enabled on the application instance.
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(res.getString(R.string.yandex_metrika_api_key)).build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(app);

        // Returns immediately, because the reply is handled later on OkHttp's callback thread.
        getInfo(); //Вызываем метод, который отправляет запрос на сервер

        mAdView = findViewById(R.id.banner_view);
        initBannerView();
        // Must follow initBannerView, which builds mAdRequest. Otherwise loadAd would receive
        // null.
        refreshBannerAd();
    }

    private void refreshBannerAd() {
        mAdView.setVisibility(View.VISIBLE);
        mAdView.loadAd(mAdRequest);
    }

    private void initBannerView() {
        mAdView.setBlockId("YOUR_AD_BLOCK_ID");
        // Requests a fixed 320 by 100 banner.
        mAdView.setAdSize(new AdSize(320, 100));

        mAdRequest = new AdRequest.Builder().build();

        mAdView.setBannerAdEventListener(mBannerAdEventListener);
    }

    /**
     * Only onAdLoaded acts. On a failed load the wrapper layout's visibility is left unchanged.
     */
    private BannerAdEventListener mBannerAdEventListener = new BannerAdEventListener() {
        @Override
        public void onAdLoaded() {
            LinearLayout wrap = findViewById(R.id.banner_view_wrap);
            mAdView.setVisibility(View.VISIBLE);
            wrap.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdFailedToLoad(final AdRequestError error) {}

        @Override
        public void onLeftApplication() {}

        @Override
        public void onReturnedToApplication() {}
    };

    /*-- Метод, срабатывающий при нажатии на кнопку возврата --*/
    @Override
    public boolean onSupportNavigateUp() {
        // Starts a new MainActivity instead of finishing this one. Returning true marks the up
        // navigation as handled.
        Intent intentMain = new Intent(this, MainActivity.class);
        startActivity(intentMain);

        return true;
    }

    /*-- Метод, вызывающийся при загрузке Activity (получение данных для заполнения view) --*/
    public void getInfo() {
        String user_agent = System.getProperty("http.agent"); //Получаем строку user-agent

        SharedPreferences app_preferences = getSharedPreferences("users_data", MODE_PRIVATE);
        // When no token is stored, the literal "DEFAULT" goes into the query string.
        String access_token = app_preferences.getString("access_token", "DEFAULT");

        //Запрос на получение списка чеков пользователя
        Request request = new Request.Builder()
                .url(api_url + "/checks/my_checks_list.php?access_token=" + access_token) //Url к api
                .header("User-Agent", user_agent) //Указываем в заголовке запроса user-agent
                .build();

        //Формируем запрос
        OkHttpClient client = new OkHttpClient();
        okhttp3.Call call = client.newCall(request);

        // The callbacks run on OkHttp's worker thread, so every view change is posted through
        // runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onResponse(okhttp3.Call call, final Response response) throws IOException {
                runOnUiThread(new Runnable() {
                    // This field initializer runs when the Runnable is constructed, which happens
                    // on the worker thread. The body is therefore read there, and an IOException
                    // from the read is thrown out of onResponse.
                    String result = response.body().string();

                    @Override
                    public void run() {
                        // The loader is hidden before parsing, so it disappears whichever branch
                        // follows.
                        findViewById(R.id.content_loader).setVisibility(View.GONE); //Скрываем loader

                        try {
                            JSONParser parser = new JSONParser();
                            // A reply that is not a JSON object fails the cast or the parse and
                            // falls through to the catch block below.
                            JSONObject data = (JSONObject)parser.parse(result);

                            //Если в ответе пришёл параметр response
                            if(data.get("response") != null) {
                                JSONObject response = (JSONObject)data.get("response");

                                // For example, "count": 3 gives "3", which parses to 3. A missing
                                // count throws and shows the server_error alert.
                                int count = Integer.parseInt(response.get("count").toString());

                                //Если есть данные о чеках
                                if(count > 0) {
                                    findViewById(R.id.content).setVisibility(View.VISIBLE); //Отображаем блок с контентом
                                    // Each item's four fields are taken with toString. A missing
                                    // key throws midway, so items added before it stay in
                                    // my_checks, but the adapter is never attached.
                                    JSONArray items = (JSONArray)response.get("items");

                                    //Перебираем все полученные чеки
                                    for(Object i : items) {
                                        JSONObject item = (JSONObject)i;

                                        //Добавляем каждый чек в массив чеков
                                        my_checks.add(new MyChecksObj(
                                                item.get("id").toString(),
                                                item.get("amount").toString(),
                                                item.get("date").toString(),
                                                item.get("reward_available").toString()
                                        ));
                                    }

                                    //Отображаем все чеки в списке
                                    list_view_my_checks.setAdapter(my_checks_adapter);

                                    //Если в intent не null, то значит мы перешли на эту страницу после просмотра или ошибки просмотра rewarded video
                                    if(intent_mrewarded_video_success != null) {
                                        //Отображаем сообщение об успешном просмотре длинной рекламы
                                        customAlert.showMiniAlert(MyChecksActivity.this, 1, "Успешно!", intent_mrewarded_video_success_msg);
                                    }

                                    // This check is independent of the success check, so both
                                    // alerts can appear. Neither appears when count is 0.
                                    if(intent_mrewarded_video_error != null) {
                                        //Отображаем сообщение ошибке просмотра длинной рекламы
                                        customAlert.showMiniAlert(MyChecksActivity.this, 2, "Ошибка", intent_mrewarded_video_error_msg);
                                    }
                                } else {
                                    // Empty state: the content block stays hidden and
                                    // content_empty is shown instead.
                                    findViewById(R.id.content_empty).setVisibility(View.VISIBLE); //Отображаем блок content_empty
                                }
                            }
                            else if(data.get("error") != null) {
                                // Only error_msg is displayed, as a short toast centred on the
                                // screen.
                                JSONObject error = (JSONObject)data.get("error"); //Парсим объект с ошибкой

                                String error_code = error.get("error_code").toString();
                                String error_msg = error.get("error_msg").toString();

                                Toast toast_error = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
                                toast_error.setGravity(Gravity.CENTER, 0, 0);
                                toast_error.show();
                            }
                        } catch(Exception e) {
                            // Catches parse failures, failed casts and missing keys in every
                            // branch above.
                            customAlert.showMiniAlert(MyChecksActivity.this, 2, "Ошибка", getString(R.string.server_error));
                        }
                    }
                });
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.content_loader).setVisibility(View.GONE); //Скрываем loader
                        // Transport failures, such as no connection or a timeout, get the
                        // network_error alert rather than server_error.
                        customAlert.showMiniAlert(MyChecksActivity.this, 2, "Ошибка", getString(R.string.network_error));
                    }
                });
            }
        });
    }
}
