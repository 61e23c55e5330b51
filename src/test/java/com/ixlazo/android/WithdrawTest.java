/*
 * Drives the withdrawal screen, the request history and the exchange of game mandarins for rubles
 * through the buttons a user taps, against the JVM's one ApiServer. setUp registers a new user
 * before each test, so balance, payout details and history start empty for that token; balances
 * are then seeded on the server object directly. Failures come from adding call paths to
 * ApiServer.down, which tearDown clears. Results are awaited with TestSupport.await, and the
 * total's polling is pushed on with idleFor, which moves the main looper's clock.
 */
package com.ixlazo.android;

import static com.ixlazo.android.TestSupport.click;
import static com.ixlazo.android.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import apiserver.ApiServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class WithdrawTest {
	ApiServer server;
	String token;

	@Before
	public void setUp() throws Exception {
		TestSupport.startProviders();
		server = TestSupport.startServer();
		token = TestSupport.newUser("Иван");
	}

	@After
	public void tearDown() {
		ApiServer.down.clear();
	}

	@Test
	public void withdrawShowsTheServersTotalAndTakesTheRequest() throws Exception {
		// setBalance takes rubles and keeps kopecks: 500 becomes 50000, shown as 500.00.
		server.setBalance(token, 500);
		// Form field telephone_number fills the purse of server system 4, mobile phone, the one
		// this test finally withdraws to.
		savePurse("telephone_number", "+79001234567");
		WithdrawActivity screen = openWithdraw();

		assertEquals("500.00", text(screen, R.id.balance));
		ListView list = screen.findViewById(R.id.list_view_withdraw_payments_systems);
		// Rows follow the screen's order, not the server's ids: row 3 is bank card (id 5, minimum
		// 100) and row 4 mobile phone (id 4, minimum 30).
		String[] titles = {"WebMoney", "Яндекс.Деньги", "QIWI", "Банковская карта", "Мобильный телефон", "СБП"};
		String[] mins = {"50", "50", "50", "100", "30", "100"};
		for (int i = 0; i < 6; i++) {
			assertEquals(titles[i], text(list.getChildAt(i), R.id.title));
			assertEquals("Минимальная сумма — " + mins[i] + " ₽", text(list.getChildAt(i), R.id.description));
		}

		choose(list, 3); // bank card (id 5), 2 %
		((EditText) screen.findViewById(R.id.amount)).setText("100");
		// 100 ₽ is 10000 kopecks; the bank card's 2% fee leaves 10000 × 98 / 100 = 9800, shown as
		// 98.00 ₽.
		TestSupport.await(() -> "98.00 ₽".equals(text(screen, R.id.total_amount)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.total_amount_wrap_bottom).getVisibility());
		assertEquals("98.00 ₽", text(screen, R.id.total_amount_bottom));

		choose(list, 4); // mobile phone (id 4), 5 %: the next poll brings its total
		assertTrue(((RadioButton) list.getChildAt(4).findViewById(R.id.payment_system_rb)).isChecked());
		assertFalse(((RadioButton) list.getChildAt(3).findViewById(R.id.payment_system_rb)).isChecked());
		// Moves the looper's clock one second so the delayed poll for the new system runs; its
		// reply gives 10000 × 95 / 100 = 9500, that is 95.00 ₽.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestSupport.await(() -> "95.00 ₽".equals(text(screen, R.id.total_amount)));

		screen.findViewById(R.id.submit_button).performClick();
		TestSupport.await(() -> "Заявка принята".equals(TestSupport.dialogText(R.id.title)));
		assertTrue(TestSupport.dialogText(R.id.text).matches("Заявка #\\d+ на вывод 100\\.00 ₽ принята\\. К получению — 95\\.00 ₽ \\(комиссия 5%\\)\\."));
		// This is the reply's new_balance: 500.00 less the 100.00 requested, as the fee comes off
		// the sum paid out, not the balance.
		assertEquals("400.00", text(screen, R.id.balance));
		assertEquals(View.GONE, screen.findViewById(R.id.total_amount_wrap).getVisibility());
	}

	@Test
	public void withdrawRefusalsShowTheServersErrorAlert() throws Exception {
		server.setBalance(token, 500);
		WithdrawActivity screen = openWithdraw();
		ListView list = screen.findViewById(R.id.list_view_withdraw_payments_systems);

		// The text matches the server's refusal of a missing or bad system id;
		// withdraw/request.php is a typed call, so its error carries error_title Ошибка, the title
		// checked next.
		send(screen, "100"); // no system chosen
		TestSupport.await(() -> "Выберите способ вывода.".equals(TestSupport.dialogText(R.id.text)));
		assertEquals("Ошибка", TestSupport.dialogText(R.id.title));
		choose(list, 0);
		// 10 ₽ is under WebMoney's minimum of 50 ₽; the minimum is checked before the balance.
		send(screen, "10");
		TestSupport.await(() -> "Минимальная сумма для способа «WebMoney» — 50 ₽.".equals(TestSupport.dialogText(R.id.text)));
		// 600 ₽ passes the minimum but exceeds 500.00. No payout detail was saved here, yet that
		// check never runs, as the server makes it after these two.
		send(screen, "600");
		TestSupport.await(() -> "Недостаточно средств: на балансе 500.00 ₽.".equals(TestSupport.dialogText(R.id.text)));
		assertEquals("500.00", text(screen, R.id.balance));
	}

	@Test
	public void historyListsTheUsersRequests() throws Exception {
		WithdrawActivity screen = openWithdraw();
		WithdrawHistoryActivity history = openHistory(screen);
		TestSupport.await(() -> history.findViewById(R.id.content_empty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, history.findViewById(R.id.content).getVisibility());

		server.setBalance(token, 500);
		// Form field qiwi fills the purse of server system 3, QIWI, chosen below at row 2.
		savePurse("qiwi", "+79001234567");
		WithdrawActivity again = openWithdraw();
		choose(again.findViewById(R.id.list_view_withdraw_payments_systems), 2); // QIWI
		// 120.5 is read as 12050 kopecks and comes back in the history as 120.50 ₽.
		send(again, "120.5");
		TestSupport.await(() -> "Заявка принята".equals(TestSupport.dialogText(R.id.title)));
		// Word 1 is #N, so the expected row title reads Заявка #N.
		String id = TestSupport.dialogText(R.id.text).split(" ")[1]; // "Заявка #N на вывод ..."

		WithdrawHistoryActivity filled = openHistory(again);
		TestSupport.await(() -> filled.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		View row = ((ListView) filled.findViewById(R.id.list_view_withdraw_history)).getChildAt(0);
		assertEquals("Заявка " + id, text(row, R.id.title));
		assertEquals("QIWI", text(row, R.id.payment_system_title));
		assertEquals(R.drawable.icon_qiwi, shadowOf(((ImageView) row.findViewById(R.id.payment_system_icon)).getDrawable()).getCreatedFromResId());
		assertEquals("+79001234567", text(row, R.id.purse));
		assertEquals("120.50 ₽", text(row, R.id.amount));
		assertTrue(text(row, R.id.created_time_text).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
		// A new request keeps status 0, whose title and waiting icon are checked here.
		assertEquals("Ожидает выплаты", text(row, R.id.status_title));
		assertEquals(R.drawable.icon_waiting_rounded, shadowOf(((ImageView) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void gamesBalanceIsWithdrawn() throws Exception {
		server.setGamesBalance(token, 2500);
		OtherBalanceWithdrawActivity screen = openOtherBalance();
		assertEquals("2500", text(screen, R.id.balance));
		assertTrue(text(screen, R.id.description).startsWith("Мандарины из игр можно обменять на рубли основного баланса: 100 мандаринов = 1 ₽."));

		((EditText) screen.findViewById(R.id.amount)).setText("1500");
		screen.findViewById(R.id.submit_button).performClick();
		TestSupport.await(() -> "Готово".equals(TestSupport.dialogText(R.id.title)));
		// 1500 mandarins at 100 per ruble make 1500 kopecks, 15.00 ₽; 2500 − 1500 leaves 1000, and
		// the amount field is cleared.
		assertEquals("Обменяно: 1500 мандаринов на 15.00 ₽ — они уже на основном балансе.", TestSupport.dialogText(R.id.text));
		assertEquals("1000", text(screen, R.id.balance));
		assertEquals("", text(screen, R.id.amount));
	}

	@Test
	public void gamesBalanceRefusalShowsTheServersErrorAlert() throws Exception {
		server.setGamesBalance(token, 2500);
		OtherBalanceWithdrawActivity screen = openOtherBalance();
		((EditText) screen.findViewById(R.id.amount)).setText("999");
		// 999 is below the 1000 minimum, so both the balance and the typed amount stay.
		screen.findViewById(R.id.submit_button).performClick();
		TestSupport.await(() -> "Минимум для обмена — 1000 мандаринов.".equals(TestSupport.dialogText(R.id.text)));
		assertEquals("Ошибка", TestSupport.dialogText(R.id.title));
		assertEquals("2500", text(screen, R.id.balance));
		assertEquals("999", text(screen, R.id.amount));
	}

	@Test
	public void withdrawFailuresLeaveTheScreenUsable() {
		WithdrawActivity screen = openOffline("payments/info.php", WithdrawActivity.class);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.content).getVisibility());
		// The first error dialog still shows the same network_error text; without dismissing it
		// the next awaitNetworkError would pass at once.
		ShadowDialog.getLatestDialog().dismiss();
		ApiServer.down.add("withdraw/request.php");
		send(screen, "100");
		awaitNetworkError();
		assertTrue(screen.findViewById(R.id.submit_button).isEnabled());

		// no token stored: the tap is still sent, and the button comes back
		ApiServer.down.clear();
		// Without access_token the server refuses the call as a bad token; the test only requires
		// the button to become enabled again.
		RuntimeEnvironment.getApplication().getSharedPreferences("users_data", Context.MODE_PRIVATE).edit().remove("access_token").commit();
		send(screen, "100");
		TestSupport.await(() -> screen.findViewById(R.id.submit_button).isEnabled());
	}

	@Test
	public void totalStopsPollingWhenTheScreenCloses() throws Exception {
		// The controller is kept so the test can pause, stop and destroy the screen itself.
		ActivityController<WithdrawActivity> controller = Robolectric.buildActivity(WithdrawActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WithdrawActivity.class)).setup();
		WithdrawActivity screen = controller.get();
		TestSupport.await(() -> text(screen, R.id.balance).length() > 0);
		ListView list = screen.findViewById(R.id.list_view_withdraw_payments_systems);
		choose(list, 3); // bank card, 2 %
		for (String typed : new String[] {"1", "10", "100"}) ((EditText) screen.findViewById(R.id.amount)).setText(typed);
		TestSupport.await(() -> { // replies to the keystrokes may come in any order; the next poll sets the total
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return "98.00 ₽".equals(text(screen, R.id.total_amount));
		});
		controller.pause().stop().destroy();
		choose(list, 4); // mobile phone, 5 %: a poll still running would bring 95.00
		// Five seconds of looper time, with short real sleeps so a reply still in flight on
		// OkHttp's threads can reach the main queue before the check.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Any total but 95.00 ₽ passes, so the 98.00 ₽ shown before the destroy passes too.
		assertFalse("95.00 ₽".equals(text(screen, R.id.total_amount)));
	}

	@Test
	public void historyNetworkFailureShowsTheError() {
		openOffline("withdraw/my_requests_list.php", WithdrawHistoryActivity.class);
	}

	@Test
	public void gamesBalanceNetworkFailureShowsTheError() {
		OtherBalanceWithdrawActivity screen = openOffline("other_balance/info.php", OtherBalanceWithdrawActivity.class);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.content).getVisibility());
	}

	/** Opens the screen with the call unreachable; the loader must go and the network error show. */
	private static <T extends Activity> T openOffline(String path, Class<T> screen) {
		// The path stays down until tearDown clears it, so later calls of the same screen fail as
		// well.
		ApiServer.down.add(path);
		T opened = TestSupport.open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
		awaitNetworkError();
		assertEquals(View.GONE, opened.findViewById(R.id.content_loader).getVisibility());
		return opened;
	}

	private static void awaitNetworkError() {
		String error = RuntimeEnvironment.getApplication().getString(R.string.network_error);
		TestSupport.await(() -> error.equals(TestSupport.dialogText(R.id.text)));
	}

	private WithdrawActivity openWithdraw() {
		// An empty intent is enough here: newUser has already stored the token in users_data.
		MainActivity main = TestSupport.open(MainActivity.class, new Intent());
		TestSupport.await(() -> main.findViewById(R.id.content).getVisibility() == View.VISIBLE); // the button shows with the content
		click(main, "Вывести");
		Intent intent = TestSupport.nextStarted();
		assertEquals(WithdrawActivity.class.getName(), intent.getComponent().getClassName());
		WithdrawActivity screen = TestSupport.open(WithdrawActivity.class, intent);
		TestSupport.await(() -> screen.findViewById(R.id.content).getVisibility() == View.VISIBLE && text(screen, R.id.balance).length() > 0);
		return screen;
	}

	/** Saves one payout detail through settings/update_payments.php, as PaymentsSettingsActivity sends the form. */
	private void savePurse(String field, String value) throws Exception {
		// Every form field is sent because the server's need() refuses a missing one;
		// updatePayments skips blank values, and a saved field is locked against later changes.
		FormBody.Builder form = new FormBody.Builder().add("access_token", token);
		for (String name : new String[] {"webmoney", "yandex_money", "qiwi", "telephone_number", "bank_card", "sbp_bank_name", "sbp_telephone_number"})
			form.add(name, name.equals(field) ? value : "");
		String url = RuntimeEnvironment.getApplication().getString(R.string.api_url) + "/settings/update_payments.php";
		new OkHttpClient().newCall(new Request.Builder().url(url).post(form.build()).build()).execute().close();
	}

	private static WithdrawHistoryActivity openHistory(WithdrawActivity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.withdraw_history_button).performClick();
		Intent intent = TestSupport.nextStarted();
		assertEquals(WithdrawHistoryActivity.class.getName(), intent.getComponent().getClassName());
		return TestSupport.open(WithdrawHistoryActivity.class, intent);
	}

	private OtherBalanceWithdrawActivity openOtherBalance() {
		click(TestSupport.open(GamesActivity.class, new Intent()), "Вывести");
		Intent intent = TestSupport.nextStarted();
		assertEquals(OtherBalanceWithdrawActivity.class.getName(), intent.getComponent().getClassName());
		OtherBalanceWithdrawActivity screen = TestSupport.open(OtherBalanceWithdrawActivity.class, intent);
		TestSupport.await(() -> text(screen, R.id.balance).length() > 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.content).getVisibility());
		return screen;
	}

	private static void send(WithdrawActivity screen, String amount) {
		((EditText) screen.findViewById(R.id.amount)).setText(amount);
		screen.findViewById(R.id.submit_button).performClick();
	}

	/**
	 * Rows are picked by position in the laid-out list; the first test maps these positions to the
	 * server's system ids.
	 */
	private static void choose(ListView list, int row) {
		list.getChildAt(row).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the list redraws its rows
	}



}
