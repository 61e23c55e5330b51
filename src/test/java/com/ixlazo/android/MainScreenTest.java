/*
 * Drives the main screen against the test ApiServer under Robolectric. Most tests register a user
 * through TestSupport, open MainActivity, wait for its user info to load, then tap controls by
 * their visible Russian labels and follow the intents the app starts. Receipt scans skip the
 * camera by feeding QR text straight to the activity's code scanner, and ads are played by
 * advancing the main looper's clock. Camera permission is granted before every test. The static
 * ApiServer.down list, which makes the listed endpoints fail, is emptied after each test so
 * failures do not carry over.
 */
package com.ixlazo.android;

import static com.ixlazo.android.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.budiyev.android.codescanner.CodeScanner;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Test server whose setters change a user's verification, balance and support replies
	 * directly.
	 */
	private ApiServer server;

	@Before
	public void setUp() {
		TestSupport.startProviders();
		server = TestSupport.startServer();
		// Granting the camera up front lets the scan button open the scanner at once; only the
		// scan test revokes it to exercise the permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	@After
	public void tearDown() {
		// ApiServer.down is static, so a path left in it would keep failing in later tests.
		ApiServer.down.clear();
	}

	@Test
	public void mainScreenShowsTheUserBalanceAndSupportAlert() throws Exception {
		// newUser returns the access token that the server setters below are keyed on.
		String token = TestSupport.newUser("Анна");
		server.setVerified(token, true);
		server.setBalance(token, 12.34);
		server.supportReply(token, "Здравствуйте!");
		MainActivity main = openMain(new Intent());

		View header = main.findViewById(R.id.nav_view);
		assertEquals("Анна", text(header, R.id.nav_header_main_title));
		assertTrue(text(header, R.id.nav_header_main_subtitle).startsWith("+7900"));
		assertEquals(View.VISIBLE, header.findViewById(R.id.icon_verified).getVisibility());
		// The balance shows two decimals: 12.34 reads "12.34", and 50 later reads "50.00".
		assertEquals("12.34", balance(main));
		// The pending support reply makes the main screen raise a new-message alert as soon as it
		// opens.
		assertEquals("Новое сообщение", TestSupport.dialogText(R.id.title));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted, so the support screen's start is recorded before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		opens(SupportActivity.class, TestSupport.nextStarted());

		server.setBalance(token, 50);
		// A balance changed on the server appears only after the refresh button fetches it again.
		click(main.findViewById(R.id.content), "Обновить");
		TestSupport.await(() -> "50.00".equals(balance(main)));
	}

	/**
	 * The 1000dp-tall screen gives the task list room for all four rows as children.
	 */
	@Test
	@Config(qualifiers = "h1000dp")
	public void tasksAndDrawerItemsOpenTheirScreens() throws Exception {
		TestSupport.newUser("Борис");
		MainActivity main = openMain(new Intent());
		ViewGroup tasks = main.findViewById(R.id.list_view_tasks);
		assertEquals(4, tasks.getChildCount());
		String[] titles = {"Приглашайте друзей", "Сканируйте чеки", "Играйте в игры", "Общайтесь в чате"};
		String[] buttons = {"Пригласить друзей", "Сканировать чек", "Перейти к играм", "Перейти в чат"};
		// The scan task has no screen of its own, hence null. It only shows a toast pointing to
		// the scan button, which is checked after the loop.
		Class<?>[] opened = {InviteActivity.class, null, GamesActivity.class, ChatActivity.class};
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], text(tasks.getChildAt(i), R.id.title));
			click(tasks.getChildAt(i), buttons[i]);
			if (opened[i] != null) opens(opened[i], TestSupport.nextStarted());
		}
		assertEquals("Нажмите на фиолетовую кнопку \"Сканировать чек\".", ShadowToast.getTextOfLatestToast());
		// Nothing is left queued, which proves the scan task started no activity.
		assertNull(TestSupport.nextStarted());

		View drawer = main.findViewById(R.id.nav_view);
		String[] items = {"Мои чеки", "Пригласить друзей", "Способы выплат", "Игры", "Чат", "Информация", "Поддержка"};
		Class<?>[] screens = {MyChecksActivity.class, InviteActivity.class, PaymentsSettingsActivity.class, GamesActivity.class,
				ChatActivity.class, InfoActivity.class, SupportActivity.class};
		for (int i = 0; i < items.length; i++) {
			click(drawer, items[i]);
			opens(screens[i], TestSupport.nextStarted());
		}
		// The community link goes through a chooser wrapping an http(s) view intent rather than a
		// direct start.
		click(drawer, "Мы ВКонтакте");
		Intent chooser = TestSupport.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent browse = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertTrue(browse.getData().getScheme().startsWith("http"));
	}

	@Test
	public void scanAsksForTheCameraAndSendsTheReceipt() throws Exception {
		TestSupport.newUser("Вера");
		MainActivity main = openMain(new Intent());
		// Denying the camera first makes the scan button request it instead of showing the
		// scanner.
		shadowOf(main.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		click(main.findViewById(R.id.content), "Сканировать чек");
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		assertEquals(View.GONE, main.findViewById(R.id.scanner_view).getVisibility());
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Robolectric does not answer the request by itself, so the result is delivered by hand
		// once the permission is granted.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(View.VISIBLE, main.findViewById(R.id.scanner_view).getVisibility());
		// Android's permission screen, which Robolectric may list as started
		shadowOf(main.getApplication()).clearNextStartedActivities();

		// A fresh receipt scanned from the main screen leads to the rewarded ad with a numeric
		// check id and reward type "1". Checks rewarded from My checks use type "2".
		play(main, receipt("1520.00"));
		Intent ad = started();
		opens(mRewardedVideoActivity.class, ad);
		assertTrue(ad.getStringExtra("check_id").matches("\\d+"));
		assertEquals("1", ad.getStringExtra("reward_type"));
	}

	@Test
	public void refusedReceiptsShowTheServersError() throws Exception {
		TestSupport.newUser("Глеб");
		MainActivity main = openMain(new Intent());
		String receipt = receipt("99.00");
		// Scanning this receipt once first makes its second pass below a duplicate.
		assertNotNull(scan(main, receipt));
		// Each pair is the scanned text and the server's error: plain text that is no receipt,
		// then the already-scanned receipt. Both end in an "Ошибка" dialog with the scanner hidden
		// again.
		for (String[] refused : new String[][] {{"hello", "Это не QR-код кассового чека."}, {receipt, "Этот чек уже был отсканирован."}}) {
			click(main.findViewById(R.id.content), "Сканировать чек");
			play(main, refused[0]);
			TestSupport.await(() -> refused[1].equals(TestSupport.dialogText(R.id.text)));
			assertEquals("Ошибка", TestSupport.dialogText(R.id.title));
			assertEquals(View.GONE, main.findViewById(R.id.scanner_view).getVisibility());
		}
	}

	@Test
	public void adWatchedThreeSecondsCreditsTheCashbackOnce() throws Exception {
		TestSupport.newUser("Дина");
		MainActivity main = openMain(new Intent());
		Intent ad = scan(main, receipt("1520.00"));

		// Staying 3500 ms on the interstitial earns the reward, while the next test's 2500 ms is
		// too short.
		Intent back = watchAd(ad, 3500);
		opens(MainActivity.class, back);
		MainActivity after = openMain(back);
		assertEquals("Успешно!", TestSupport.dialogText(R.id.title));
		// Cashback here is one hundredth of the sum: 1520.00 gives 15.20, just as 2000.00 gives
		// 20.00 in the My checks test.
		assertEquals("За чек #" + ad.getStringExtra("check_id") + " на баланс зачислено 15.20 ₽ кэшбэка.", TestSupport.dialogText(R.id.text));
		assertEquals("15.20", balance(after));
		// Keeping the dismissed dialog lets the check below prove that refreshing shows no second
		// credit message.
		Dialog shown = ShadowDialog.getLatestDialog();
		shown.dismiss();
		click(after.findViewById(R.id.content), "Обновить");
		TestSupport.await(() -> "15.20".equals(balance(after)));
		assertEquals(shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void adClosedTooSoonShowsTheErrorInMyChecks() throws Exception {
		TestSupport.newUser("Егор");
		MainActivity main = openMain(new Intent());
		// An ad closed too soon returns to My checks rather than the main screen, and My checks
		// reports the error.
		Intent back = watchAd(scan(main, receipt("300.00")), 2500);
		opens(MyChecksActivity.class, back);
		TestSupport.open(MyChecksActivity.class, back);
		TestSupport.await(() -> TestSupport.dialogText(R.id.text) != null);
		assertEquals("Ошибка", TestSupport.dialogText(R.id.title));
		assertTrue(TestSupport.dialogText(R.id.text).startsWith("Вы слишком быстро покинули страницу."));
	}

	@Test
	public void adScreenClosedStopsItsTimer() throws Exception {
		TestSupport.newUser("Зоя");
		MainActivity main = openMain(new Intent());
		ActivityController<mRewardedVideoActivity> screen = Robolectric.buildActivity(mRewardedVideoActivity.class, scan(main, receipt("100.00"))).setup();
		// Thirteen seconds runs past the nine the interstitial needs to appear, so a dialog is up
		// to dismiss.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Dismissing it this early makes the app start the ad screen anew.
		opens(mRewardedVideoActivity.class, TestSupport.nextStarted());
		// Android ends the old screen for the relaunch (CLEAR_TASK); its timer must end with it
		screen.pause().stop().destroy();
		// Snapshot of the countdown. After three more idle seconds the destroyed screen must still
		// read the same.
		String seconds = text(screen.get(), R.id.timer_seconds);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(seconds, text(screen.get(), R.id.timer_seconds));
	}

	@Test
	public void myChecksListsChecksAndRewardsOne() throws Exception {
		TestSupport.newUser("Жанна");
		MainActivity main = openMain(new Intent());
		// Before any scan the user's list is empty and shows its empty-state view.
		MyChecksActivity empty = TestSupport.open(MyChecksActivity.class, new Intent(main, MyChecksActivity.class));
		TestSupport.await(() -> empty.findViewById(R.id.content_empty).getVisibility() == View.VISIBLE);

		String id = scan(main, receipt("2000.00")).getStringExtra("check_id");
		MyChecksActivity checks = TestSupport.open(MyChecksActivity.class, new Intent(main, MyChecksActivity.class));
		ViewGroup list = checks.findViewById(R.id.list_view_my_checks);
		TestSupport.await(() -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		assertEquals("Чек #" + id, text(row, R.id.title));
		assertEquals("2000.00 ₽", text(row, R.id.amount));
		// The date is the receipt's t field, reformatted for the row.
		assertEquals("15.01.2024 12:30", text(row, R.id.date));
		row.findViewById(R.id.reward_button).performClick();
		Intent ad = TestSupport.nextStarted();
		// Rewarding from the list marks the ad with type "2" and the same check id.
		assertEquals("2", ad.getStringExtra("reward_type"));
		assertEquals(id, ad.getStringExtra("check_id"));

		Intent back = watchAd(ad, 3500);
		opens(MyChecksActivity.class, back);
		MyChecksActivity rewarded = TestSupport.open(MyChecksActivity.class, back);
		TestSupport.await(() -> TestSupport.dialogText(R.id.text) != null);
		assertEquals("За чек #" + id + " на баланс зачислено 20.00 ₽ кэшбэка.", TestSupport.dialogText(R.id.text));
		ViewGroup rows = rewarded.findViewById(R.id.list_view_my_checks);
		TestSupport.await(() -> rows.getChildCount() == 1);
		// A rewarded check loses its reward button.
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.reward_button).getVisibility());
	}

	@Test
	public void mainNetworkFailuresShowTheError() throws Exception {
		TestSupport.newUser("Зоя");
		// Listing users/info.php makes the main screen's user-info request fail.
		ApiServer.down.add("users/info.php");
		MainActivity main = TestSupport.open(MainActivity.class, new Intent());
		awaitNetworkError();
		// On failure the loader is hidden and the content shown, rather than left loading.
		assertEquals(View.GONE, main.findViewById(R.id.content_loader).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.content).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();

		ApiServer.down.add("checks/check.php");
		click(main.findViewById(R.id.content), "Сканировать чек");
		play(main, receipt("500.00"));
		awaitNetworkError(); // in place of the loader
	}

	@Test
	public void myChecksNetworkFailureShowsTheError() {
		ApiServer.down.add("checks/my_checks_list.php");
		MyChecksActivity checks = TestSupport.open(MyChecksActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyChecksActivity.class));
		awaitNetworkError();
		assertEquals(View.GONE, checks.findViewById(R.id.content_loader).getVisibility());
	}

	private static void awaitNetworkError() {
		// The expected text is read from the app's own network_error resource, so the test follows
		// its wording.
		String error = RuntimeEnvironment.getApplication().getString(R.string.network_error);
		TestSupport.await(() -> error.equals(TestSupport.dialogText(R.id.text)));
	}

	/** Opens the main screen as intended and waits for users/info.php's answer. */
	private static MainActivity openMain(Intent intent) {
		// setClass keeps the intent's extras, so a return intent from the ad flow opens main with
		// them intact.
		MainActivity main = TestSupport.open(MainActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
		// "..." is the balance placeholder, shown until users/info.php answers.
		TestSupport.await(() -> main.findViewById(R.id.content).getVisibility() == View.VISIBLE
				&& !"...".equals(balance(main)));
		return main;
	}

	/** A new receipt's QR text (its fiscal number unique) for the sum. */
	private static String receipt(String sum) {
		// System.nanoTime() as the fn field makes each receipt new to the server, so repeated
		// scans are not refused as duplicates.
		return "t=20240115T1230&s=" + sum + "&fn=" + System.nanoTime() + "&i=1&fp=3522&n=1";
	}

	/** Taps the scan button (camera granted), plays the camera, returns the screen the app opens. */
	private static Intent scan(MainActivity main, String qr) throws Exception {
		click(main.findViewById(R.id.content), "Сканировать чек");
		play(main, qr);
		return started();
	}

	/** Hands the decoded frame to the app's camera (the scanner stand-in). */
	private static void play(MainActivity main, String qr) throws Exception {
		// mCodeScanner is private, so it is reached through reflection. The zxing Result carries
		// only the text, with no raw bytes, result points or format.
		Field scanner = MainActivity.class.getDeclaredField("mCodeScanner");
		scanner.setAccessible(true);
		((CodeScanner) scanner.get(main)).decode(new Result(qr, null, null, null));
	}

	private static Intent started() {
		// The one-element array lets the lambda keep the intent that satisfied the wait.
		Intent[] next = new Intent[1];
		TestSupport.await(() -> (next[0] = TestSupport.nextStarted()) != null);
		return next[0];
	}

	/** Runs the ad screen for the intent, closes the ad after ms, and returns the screen it leads to. */
	private static Intent watchAd(Intent ad, long ms) {
		TestSupport.open(mRewardedVideoActivity.class, ad);
		// Nine seconds brings the ad screen to its interstitial dialog, which must be showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		Dialog interstitial = ShadowDialog.getLatestDialog();
		assertTrue(interstitial.isShowing());
		// ms is how long the user stays on the interstitial before closing it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		interstitial.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = TestSupport.nextStarted();
		// A "refresh" extra means the app relaunched the ad screen. That screen is run for another
		// nine seconds, and whatever it starts next is returned.
		if (!next.hasExtra("refresh")) return next;
		TestSupport.open(mRewardedVideoActivity.class, next);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		return started();
	}

	private static void opens(Class<?> screen, Intent intent) {
		// Class names are compared because intents name their target by component.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	private static String balance(MainActivity main) {
		return text(main.findViewById(R.id.content), R.id.balance);
	}


	/** Clicks the control showing the text inside root, as a tap would. */
	private static void click(View root, String label) {
		// find searches depth first and returns the first TextView whose whole text equals the
		// label.
		View view = find(root, label);
		// The label is the assertion message, so a label that is not found names itself in the
		// failure.
		assertNotNull(label, view);
		while (!view.hasOnClickListeners()) view = (View) view.getParent();
		// The loop above climbs from the label to the nearest ancestor with a click listener,
		// because labels often sit inside a clickable row or button.
		view.performClick();
		// Idling runs what the click posted, so starts, toasts and dialogs are in place when click
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View view, String label) {
		// The text must match in full, so "Чат" matches the drawer item but not "Перейти в чат".
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null) return found;
			}
		}
		// Returns null when no view in the tree shows the label, and click then fails its
		// assertNotNull.
		return null;
	}
}
