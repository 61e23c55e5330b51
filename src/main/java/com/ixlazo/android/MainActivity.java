/*
 * Runs the app's main screen: a navigation drawer, a fixed list of four tasks, a banner ad, a QR
 * scanner for receipts and checks for in-app updates. onCreate reads the base API URL and the
 * rewarded-video result extras, then calls getInfo(0). getInfo fetches the user's profile and
 * balance on a background thread and applies them on the UI thread. Scanning runs
 * startQrScanCheckPermission, then startQrScan, then the decode callback, then checkScan, which
 * posts the code and opens the rewarded-video screen. The two request methods share api_url,
 * customAlert and the stored access token. onCreate must set api_url, list_view_tasks and
 * mAdRequest before the methods that read them.
 */
package com.ixlazo.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.zxing.Result;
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
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Besides handling the screen, the activity is the drawer's item listener, registered in onCreate.
 */
public class MainActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Taken from MandarinApp.getInstance() and passed to activity auto-tracking, so tracking
	 * covers the whole application object.
	 */
	MandarinApp app;
	ListView list_view_tasks;
	TasksAdapter tasks_adapter;
	CodeScannerView scannerView;
	private CodeScanner mCodeScanner;
	CustomAlert customAlert;
	private AppUpdateManager appUpdateManager;
	/**
	 * Request code passed to both startUpdateFlowForResult calls, the one in onCreate and the one
	 * in onResume.
	 */
	private static final int REQUEST_APP_UPDATE = 17667;
	/**
	 * Read from a string resource in onCreate; getInfo and checkScan append endpoint paths to it,
	 * so it must be set before getInfo(0) runs.
	 */
	String api_url;

	String intent_mrewarded_video_success;// Указатель. Если мы получаем значение, значит нужно вывести алерт информации.
	String intent_mrewarded_video_success_msg;
	/**
	 * All four extras are read once in onCreate and may be null. getInfo(0) shows the success
	 * alert with its message when the success marker is non-null, and the error alert when the
	 * error marker is non-null, so both can appear; getInfo(1) shows neither.
	 */
	String intent_mrewarded_video_error;
	String intent_mrewarded_video_error_msg;

	/**
	 * Shared by reference with TasksAdapter and filled by getTasks, which only appends, so a
	 * second call would list every task twice.
	 */
	ArrayList<TasksObj> tasks = new ArrayList<TasksObj>();
	// Реклама
	private BannerAdView mAdView;
	/**
	 * Built once in initBannerView and reused by each refreshBannerAd; it stays null until
	 * initBannerView has run.
	 */
	private AdRequest mAdRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Toolbar (настройки)
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Боковое выплывающее меню (навигация)
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		NavigationView navigationView = findViewById(R.id.nav_view);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();
		navigationView.setNavigationItemSelectedListener(this);
		// Отключаем тонирование иконок
		navigationView.setItemIconTintList(null);

		// Created before both update checks and the listener registration below, and used again in
		// onResume and onDestroy.
		appUpdateManager = AppUpdateManagerFactory.create(this);
		customAlert = new CustomAlert(this); // Кастомный алерт

		app = MandarinApp.getInstance();
		// Получаем данные из intent
		Intent intent_info = getIntent();
		intent_mrewarded_video_success = intent_info.getStringExtra("mrewarded_video_success");
		intent_mrewarded_video_success_msg = intent_info.getStringExtra("mrewarded_video_success_msg");
		intent_mrewarded_video_error = intent_info.getStringExtra("mrewarded_video_error");
		intent_mrewarded_video_error_msg = intent_info.getStringExtra("mrewarded_video_error_msg");
		// Получаем ресурсы
		final Resources res = getResources();
		// Создаем адаптер списка
		tasks_adapter = new TasksAdapter(this, tasks);
		// Must be found before getTasks, which sets the adapter on this view.
		list_view_tasks = findViewById(R.id.list_view_tasks);
		// URL API для запросов
		api_url = res.getString(R.string.api_url);
		// Создаем объект с помощью конструктора
		// YandexMetricaConfig.newConfigBuilder(), передавая в
		// него валидный ключ для регистрации приложения
		YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(res.getString(R.string.yandex_metrika_api_key)).build();

		// Инициализация AppMetrica SDK
		YandexMetrica.activate(getApplicationContext(), config);
		// Отслеживание активности пользователей
		YandexMetrica.enableActivityAutoTracking(app);

		// Делаем запросы к api
		getInfo(0);
		// getInfo only enqueues its request and returns, while getTasks fills the list at once, so
		// the tasks are in place before the profile reply arrives.
		getTasks(); // Заполняем массив с заданиями

		// Отображаем блок с баннером
		mAdView = findViewById(R.id.banner_view);
		initBannerView();
		// initBannerView must run first: it builds mAdRequest and attaches the listener that
		// loadAd relies on.
		refreshBannerAd();
		// Инициализация сканера
		scannerView = findViewById(R.id.scanner_view);
		// Created here but shown and previewed only from startQrScan; onResume and onPause also
		// start and release it on every resume and pause.
		mCodeScanner = new CodeScanner(this, scannerView);

		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
			// Starts an immediate update only when an update exists and the immediate type is
			// allowed; otherwise nothing happens and the screen stays usable.
			if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
					&& appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
				try {
					appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, REQUEST_APP_UPDATE);
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
			}
		});
		// The listener stays registered until the install reports INSTALLED or the activity is
		// destroyed.
		appUpdateManager.registerListener(installStateUpdatedListener);

	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so the listener does not outlive the activity when
		// the install never reaches INSTALLED.
		appUpdateManager.unregisterListener(installStateUpdatedListener);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Возобновляем предпросмотр сканера
		if(mCodeScanner != null){
			// Pairs with releaseResources in onPause, so the camera is held only while the
			// activity is in the foreground.
			mCodeScanner.startPreview();
		}
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
			// Only an update that was already started and not yet finished is resumed, for example
			// when the user left the app during the immediate update flow.
			if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
				// Если загрузка начата, но еще не завершина, возобновляем загрузку
				try {
					appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, REQUEST_APP_UPDATE);
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		if(mCodeScanner != null) {
			mCodeScanner.releaseResources();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		// Back first closes an open drawer and only leaves the screen when the drawer is already
		// closed.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The activity has no option items of its own, so every selection goes to the default
		// handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only onAdLoaded acts. After a failed load the banner stays invisible, as refreshBannerAd
	 * left it, and the wrapper keeps its layout visibility.
	 */
	private final BannerAdEventListener mBannerAdEventListener = new BannerAdEventListener() {
		@Override
		public void onAdLoaded() {
			final LinearLayout banner_view_wrap = findViewById(R.id.banner_view_wrap); // Обертка для отображения и скрытия блока
			mAdView.setVisibility(View.VISIBLE); // Отображаем баннеры
			banner_view_wrap.setVisibility(View.VISIBLE); // Отображаем обертку
		}
		@Override
		public void onAdFailedToLoad(AdRequestError error) {
		}
		@Override
		public void onLeftApplication() {
		}
		@Override
		public void onReturnedToApplication() {
		}
	};
	private void refreshBannerAd() {
		// Hidden until the listener's onAdLoaded makes both the banner and its wrapper visible, so
		// an empty slot is never shown.
		mAdView.setVisibility(View.INVISIBLE);
		mAdView.loadAd(mAdRequest);
	}
	private void initBannerView() {
		mAdView.setBlockId("adf-000000/0000000"); // Задаем идентификатор блока
		// The banner is requested as a fixed 320 by 50 ad.
		mAdView.setAdSize(new AdSize(320, 50)); // и размер рекламного изображения
		// Создаем объект запроса рекламы
		mAdRequest = new AdRequest.Builder().build();
		mAdView.setBannerAdEventListener(mBannerAdEventListener);
	}

	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		// Each known item opens its screen. The last one opens a chooser for an external community
		// page through ACTION_VIEW.
		if (id == R.id.nav_my_checks) {
			startActivity(new Intent(this, MyChecksActivity.class));
		} else if (id == R.id.nav_invite) {
			startActivity(new Intent(this, InviteActivity.class));
		} else if (id == R.id.nav_payments_settings) {
			startActivity(new Intent(this, PaymentsSettingsActivity.class));
		} else if (id == R.id.nav_games) {
			startActivity(new Intent(this, GamesActivity.class));
		} else if (id == R.id.nav_chat) {
			startActivity(new Intent(this, ChatActivity.class));
		} else if (id == R.id.nav_info) {
			startActivity(new Intent(this, InfoActivity.class));
		} else if (id == R.id.nav_support) {
			startActivity(new Intent(this, SupportActivity.class));
		} else if (id == R.id.nav_vk) {
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/example_community")), "Browse with"));
		}

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		// The drawer closes and true is returned for every item, including ids that match no
		// branch.
		return true;
	}

	// Функция для добавления заданий на главной (Не API!)
	public void getTasks() {
		// Four fixed entries whose ids "1" to "4" match the numbers tasksGoButtonHandler switches
		// on; the descriptions carry <b> markup for bold text.
		tasks.add(new TasksObj(
				"1",
				R.drawable.icon_tasks_friends,
				"Приглашайте друзей",
				"Приглашайте друзей и <b>получайте дополнительный доход</b>! Больше друзей — больше доход!",
				"Пригласить друзей"
		));
		tasks.add(new TasksObj(
				"2",
				R.drawable.icon_tasks_scanner,
				"Сканируйте чеки",
				"Сканируйте чеки с QR-кодами и <b>получайте кэшбэки</b>! Чем больше чеков, тем больше кэшбэков!",
				"Сканировать чек"
		));
		tasks.add(new TasksObj(
				"3",
				R.drawable.icon_tasks_games,
				"Играйте в игры",
				"Играйте в игры и <b>получайте бонусы на свой баланс</b>! Больше играйте, больше получайте!",
				"Перейти к играм"
		));
		tasks.add(new TasksObj(
				"4",
				R.drawable.icon_tasks_chat,
				"Общайтесь в чате",
				"Общайтесь в чате, обсуждайте приложение и находите единомышленников!",
				"Перейти в чат"
		));
		// The adapter is attached after all four entries are added, so the list appears complete
		// the first time.
		list_view_tasks.setAdapter(tasks_adapter);
	}

	// Функция для обработки кнопок
	public static void tasksGoButtonHandler(View v, int tasks_id) {
		// Приглашение друзей
		if (tasks_id == 1) {
			Intent intent = new Intent(v.getContext(), InviteActivity.class);
			v.getContext().startActivity(intent);
		} else if (tasks_id == 2) {
			// Подсказка
			Toast toast = Toast.makeText(v.getContext(),
					"Нажмите на фиолетовую кнопку \"Сканировать чек\".",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if (tasks_id == 3) {
			Intent intent = new Intent(v.getContext(), GamesActivity.class);
			v.getContext().startActivity(intent);
		} else if (tasks_id == 4) {
			Intent intent = new Intent(v.getContext(), ChatActivity.class);
			v.getContext().startActivity(intent);
		}
	}

	public void updateBalance(View v) {
		 // Passes 1 so that a manual refresh does not show the rewarded-video alerts from the
		 // launching intent a second time.
		 getInfo(1);
	}

	/**
	 * Fetches the profile and balance for the stored token. Both outcomes hide the loader and show
	 * the content. A non-zero no_intent_notify suppresses the rewarded-video alerts that a zero
	 * value shows after a successful reply.
	 */
	public void getInfo(final int no_intent_notify) {
		// Получаем приложение
		Context context = getApplicationContext();
		// Получаем пакет приложения
		PackageManager packageManager = context.getPackageManager();
		// Получаем сам пакет который хранит информацию о нашем приложении
		String packageName = context.getPackageName();
		// Если возникла ошибка то версия будет 0
		String versionName = "0";
		// If the package cannot be found, the request is sent with version "0".
		try {
			// Пробуем получить пакет
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,0);
			// Получаем версию пакета
			versionName = packageInfo.versionName;
		} catch(PackageManager.NameNotFoundException e) {
			// Вывод ошибки
			e.printStackTrace();
		}
		// The User-Agent header carries the system http.agent property rather than a library
		// default.
		String USER_AGENT = System.getProperty("http.agent");
		// Получаем user data
		SharedPreferences pref = getSharedPreferences("users_data", MODE_PRIVATE);
		// When no token has been stored, the literal "DEFAULT" is sent as the token.
		String access_token = pref.getString("access_token", "DEFAULT");

		// Обрабатываем действия
		NavigationView navigationView = findViewById(R.id.nav_view);
		// Index 0 is the drawer's first header view, whose title, subtitle and verified icon are
		// filled from the reply.
		final View header_view = navigationView.getHeaderView(0);
		// Ставим заглушки
		final TextView et_balance = findViewById(R.id.balance);
		// "..." stays until a parsed response sets the balance, so a network error leaves the
		// placeholder in place.
		et_balance.setText("...");
		// Получаем данные
		OkHttpClient client = new OkHttpClient();
		// A GET request with the app version and the access token as query parameters on
		// users/info.php.
		final Request request = new Request.Builder()
				.url(api_url+"/users/info.php?v="+versionName+"&access_token="+access_token)
				.header("User-Agent", USER_AGENT)
				.build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				runOnUiThread(new Runnable() {
					// This field initializer runs when the Runnable is constructed on the OkHttp
					// callback thread, so the body is read there and not on the UI thread; an
					// IOException from string() leaves onResponse before anything is posted.
					String result = response.body().string();
					@Override
					public void run() {
						// Скрываем загрузчик и выводим основной контент
						findViewById(R.id.content_loader).setVisibility(View.GONE);
						// The content is revealed before parsing, so a malformed reply still
						// leaves the screen visible behind the error alert.
						findViewById(R.id.content).setVisibility(View.VISIBLE);
						try {
							// The reply is expected to hold either a "response" object or an
							// "error" object; with neither, nothing is shown. A missing key makes
							// toString() throw, and that, a parse error or a non-numeric flag all
							// land in the catch below, which skips the remaining updates and shows
							// the server error.
							JSONObject details = (JSONObject) new JSONParser().parse(result);
							// Проверяем есть ли вообще ответ
							if(details.get("response") != null){
								JSONObject response = (JSONObject) details.get("response");
								// Формируем данные
								String user_name = response.get("name").toString();
								String user_verified = response.get("verified").toString();
								String user_telephone_number = response.get("telephone_number").toString();
								String user_set_password = response.get("set_password").toString();
								String user_balance = response.get("balance").toString();
								String user_support_unread_messages_count = response.get("support_unread_messages_count").toString();
								// Если у пользователя нет пароля, то перенаправлем его на создание
								if(Integer.parseInt(user_set_password) == 0){
									Intent intent = new Intent(MainActivity.this, SetPasswordActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
								}
								// Если есть не прочитанные сообщения
								if(Integer.parseInt(user_support_unread_messages_count) != 0){
									customAlert.showNewMessageFromSupport(
											MainActivity.this,
											"Новое сообщение",
											"Вам пришло сообщение от службы поддержки."
									);
								}
								// Выводим данные
								((TextView) header_view.findViewById(R.id.nav_header_main_title)).setText(user_name);
								((TextView) header_view.findViewById(R.id.nav_header_main_subtitle)).setText(user_telephone_number);
								// Верификация
								if(Integer.parseInt(user_verified) == 1){
									header_view.findViewById(R.id.icon_verified).setVisibility(View.VISIBLE);
								}
								// Выводим баланс
								((TextView) findViewById(R.id.balance)).setText(user_balance);
								if(no_intent_notify == 0){
									// Выводим уведомление если есть
									if(intent_mrewarded_video_success != null){
										customAlert.showMiniAlert(
												MainActivity.this,
												1,
												"Успешно!",
												intent_mrewarded_video_success_msg
										);
									}
									if(intent_mrewarded_video_error != null){
										customAlert.showMiniAlert(
												MainActivity.this,
												2,
												"Ошибка",
												intent_mrewarded_video_error_msg
										);
									}
								}
							}else if(details.get("error") != null){
								JSONObject error = (JSONObject)details.get("error");
								String error_code = error.get("error_code").toString();
								String error_msg = error.get("error_msg").toString();
								// Выводим ошибку
								Toast toast = Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						} catch (Exception e) {
							// Mini alert type 2 is the error style used for every failure on this
							// screen, and type 1 the success style.
							customAlert.showMiniAlert(MainActivity.this, 2, "Ошибка", getString(R.string.server_error));
						}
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
						// A network failure still reveals the content, so the screen is usable
						// with the balance left at "...".
						customAlert.showMiniAlert(MainActivity.this, 2, "Ошибка", getString(R.string.network_error));
					}
				});
			}
		});
	}

	public void withdrawButton(View v) {
		startActivity(new Intent(this, WithdrawActivity.class));
	}
	public void startQrScanCheckPermission(View v) {
		// Request code 100 ties this request to the branch in onRequestPermissionsResult, which
		// starts the scan once the permission is granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
		}else{
			startQrScan(null);
		}
	}
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(requestCode == 100){
			// При отмене запроса массив результатов может быть пустым
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				startQrScan(null);
			}
		}else{
			// Other request codes go to the default handling.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Hides the action bar, shows the scanner, starts the preview and sets a new decode callback
	 * each time; the callback restores the bar and hides the scanner whether or not text was
	 * decoded.
	 */
	public void startQrScan(View v) {
		// Убиарем навигацию
		getSupportActionBar().hide();
		// Отображаем сканер кодов
		scannerView.setVisibility(View.VISIBLE);
		// Сразу же начинаем сканировать код
		mCodeScanner.startPreview();
		mCodeScanner.setDecodeCallback(new DecodeCallback() {
			@Override
			public void onDecoded(final Result result) {
				// The decoder delivers results off the UI thread, so all view changes are posted
				// back with runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final String content = result.getText();
						// Показываем навигацию
						getSupportActionBar().show();
						// Скрываем сканер кодов
						scannerView.setVisibility(View.GONE);
						// Проверяем не null
						if(content != null){
							// Останавливаем предпросмотр
							mCodeScanner.stopPreview();
							// Делаем запрос на добавление QR-кода
							checkScan(null, content);
						}else{
							// Если значения нет значит ошибка
							customAlert.showMiniAlert(
									MainActivity.this,
									2,
									"Ошибка",
									"Не удалось распознать этот чек."
							);
						}
					}
				});
			}
		});
	}
	/**
	 * The loader shown here is closed by onResponse, or by the error alert of onFailure.
	 */
	public void checkScan(View v, String content) {
		// Uses the same User-Agent and token fallback as getInfo.
		String USER_AGENT = System.getProperty("http.agent");
		// Получаем user data
		SharedPreferences pref = getSharedPreferences("users_data", MODE_PRIVATE);
		String access_token = pref.getString("access_token","DEFAULT");
		// Показываем загрузчик
		customAlert.showLoader(MainActivity.this, "Пожалуйста, подождите...");
		// Получаем данные
		FormBody formBodyData = new FormBody.Builder()
				.add("content", content)
				.add("access_token", access_token)
				.build();
		OkHttpClient client = new OkHttpClient();
		final Request request = new Request.Builder()
				.url(api_url+"/checks/check.php")
				.header("User-Agent", USER_AGENT)
				.post(formBodyData)
				.build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				runOnUiThread(new Runnable() {
					// As in getInfo, the body is read on the callback thread when this Runnable is
					// built.
					String result = response.body().string();
					@Override
					public void run() {
						// Скрываем загрузчик
						customAlert.close();
						try {
							JSONObject details = (JSONObject) new JSONParser().parse(result);
							// Проверяем есть ли вообще ответ
							if(details.get("response") != null){
								JSONObject response = (JSONObject) details.get("response");
								// Формируем данные
								String check_id = response.get("id").toString();
								// Если все хорошо, значит перенаправлем пользователя на просмотр рекламы
								Intent intent = new Intent(MainActivity.this, mRewardedVideoActivity.class);
								intent.putExtra("check_id", check_id);
								intent.putExtra("reward_type", "1");
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							}else if(details.get("error") != null){
								JSONObject error = (JSONObject)details.get("error");
								String error_code = error.get("error_code").toString();
								String error_msg = error.get("error_msg").toString();
								// Выводим ошибку
								customAlert.showMiniAlert(MainActivity.this, 2, "Ошибка", error_msg);
							}
						} catch (Exception e) {
							customAlert.showMiniAlert(MainActivity.this, 2, "Ошибка", getString(R.string.server_error));
						}
					}
				});
			}
			@Override
			public void onFailure(final Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The alert closes the loader
						customAlert.showMiniAlert(MainActivity.this, 2, "Ошибка", getString(R.string.network_error));
					}
				});
			}
		});
	}
	InstallStateUpdatedListener installStateUpdatedListener = new InstallStateUpdatedListener() {
		@Override
		public void onStateUpdate(InstallState state) {
			// DOWNLOADED means the immediate update has finished downloading, and completeUpdate
			// then starts installing it.
			if (state.installStatus() == InstallStatus.DOWNLOADED) {
				// После завершения загрузки вызываем вот этот метод
				appUpdateManager.completeUpdate();
			} else if (state.installStatus() == InstallStatus.INSTALLED) {
				// After INSTALLED the listener removes itself; onDestroy unregisters it as well
				// when the install never gets that far.
				if (appUpdateManager != null) {
					appUpdateManager.unregisterListener(installStateUpdatedListener);
				}
			}
		}
	};
}
