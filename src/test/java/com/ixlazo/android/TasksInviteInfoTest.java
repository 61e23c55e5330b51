/*
 * Checks three flows against the in-process ApiServer: sending a task field, the invite code from
 * sharing through registration, and the info page. Five of the six tests first register a fresh
 * user with TestSupport.newUser, which stores the token the screens send. Screens are opened from
 * intents, often the very intent a tap produced, and controls are tapped by their label. Replies
 * arrive on OkHttp threads, so every check of a result waits in TestSupport.await, which idles the
 * main looper for up to 10 seconds.
 */
package com.ixlazo.android;

import static com.ixlazo.android.TestSupport.click;
import static com.ixlazo.android.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;


@RunWith(RobolectricTestRunner.class)
public class TasksInviteInfoTest {
	@Before
	public void setUp() {
		TestSupport.startProviders();
	}



	/**
	 * Resets ShadowToast first so a toast left by an earlier step cannot satisfy the wait, then
	 * returns the text of the latest toast once one exists.
	 */
	private static String toastAfter(Runnable action) {
		ShadowToast.reset();
		action.run();
		TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static MainActivity main() {
		return TestSupport.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	/** Taps a drawer item of the main screen; returns the intent it started. */
	private static Intent fromDrawer(int item) {
		((NavigationView) main().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
		return TestSupport.nextStarted();
	}

	private static TaskInfoActivity openTask(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskInfoActivity.class)
				.putExtra("id", id).putExtra("field_title", "Ссылка на ваш отзыв");
		return TestSupport.open(TaskInfoActivity.class, intent);
	}

	/** Opens the registration form as the launcher does, fills it and taps reg_button. */
	private static RegActivity register(String invite) {
		// System.nanoTime varies the number, so a registration is unlikely to reuse a phone the
		// server already holds and be refused as registered.
		RegActivity reg = TestSupport.open(RegActivity.class, new Intent(Intent.ACTION_MAIN));
		((EditText) reg.findViewById(R.id.name)).setText("Друг");
		((EditText) reg.findViewById(R.id.telephone_number)).setText("+7911" + System.nanoTime() % 10000000);
		((EditText) reg.findViewById(R.id.password)).setText("secret1");
		((EditText) reg.findViewById(R.id.invite_code)).setText(invite);
		reg.findViewById(R.id.reg_button).performClick();
		return reg;
	}

	@Test
	public void taskFieldSentShowsTheServersSuccess() throws Exception {
		TestSupport.newUser("Ирина");
		TaskInfoActivity task = openTask("7");
		assertEquals("Ссылка на ваш отзыв", text(task, R.id.field_title));

		((EditText) task.findViewById(R.id.field_value)).setText("https://example.org/review/1");
		click(task, "Отправить");
		TestSupport.await(() -> "Успешно!".equals(TestSupport.dialogText(R.id.title)));
		// N is the server's running count of task requests, shared by every test in the JVM, so
		// only its digits are checked.
		assertTrue(TestSupport.dialogText(R.id.text).matches("Заявка #\\d+ отправлена на проверку\\."));
	}

	@Test
	public void taskFieldRefusedByTheServerShowsItsMessage() throws Exception {
		TestSupport.newUser("Олег");
		TaskInfoActivity task = openTask("8");
		assertEquals("Заполните поле.", toastAfter(() -> click(task, "Отправить")));

		((EditText) task.findViewById(R.id.field_value)).setText("готово");
		click(task, "Отправить");
		TestSupport.await(() -> "Успешно!".equals(TestSupport.dialogText(R.id.title)));
		// Sending task 8 again for the same user fails because the server keeps a set of task ids
		// per user.
		assertEquals("Заявка по этому заданию уже отправлена.", toastAfter(() -> click(task, "Отправить")));
	}

	@Test
	public void taskSentWithoutNetworkClosesTheLoaderAndSaysSo() throws Exception {
		TestSupport.newUser("Пётр");
		TaskInfoActivity task = openTask("9");
		((EditText) task.findViewById(R.id.field_value)).setText("готово");
		// The server closes the exchange for this path without a reply; down is static, so the
		// finally block clears it for the tests that follow.
		ApiServer.down.add("tasks/request.php");
		try {
			assertEquals(task.getString(R.string.network_error), toastAfter(() -> click(task, "Отправить")));
			assertNull(TestSupport.dialogText(R.id.text));
		} finally {
			ApiServer.down.clear();
		}
	}

	@Test
	public void inviteCodeIsSharedAndAcceptedOnRegistration() throws Exception {
		TestSupport.newUser("Пётр");
		Intent fromDrawer = fromDrawer(R.id.nav_invite);
		assertEquals(InviteActivity.class.getName(), fromDrawer.getComponent().getClassName());

		ListView tasks = main().findViewById(R.id.list_view_tasks);
		tasks.getChildAt(0).findViewById(R.id.go_button).performClick();
		Intent fromTask = TestSupport.nextStarted();
		assertEquals(InviteActivity.class.getName(), fromTask.getComponent().getClassName());

		InviteActivity invite = TestSupport.open(InviteActivity.class, fromTask);
		TestSupport.await(() -> invite.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, invite.findViewById(R.id.content_loader).getVisibility());
		String code = text(invite, R.id.invite_code);
		assertTrue(code, code.matches("[A-Z2-9]{6}"));

		click(invite, "Поделиться кодом");
		Intent chooser = TestSupport.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(code));

		register(code);
		// nextStarted takes the intent off the queue, so the lambda keeps what it polled in this
		// one-slot array instead of asking again.
		Intent[] next = new Intent[1];
		TestSupport.await(() -> (next[0] = TestSupport.nextStarted()) != null);
		assertEquals(PaymentsSettingsActivity.class.getName(), next[0].getComponent().getClassName());
	}

	@Test
	public void madeUpInviteCodeIsRefused() {
		TestSupport.startServer();
		// The server's code alphabet has no digit 1, so ABC111 can match no user's invite.
		assertEquals("Неверный код приглашения.", toastAfter(() -> register("ABC111")));
		assertNull(TestSupport.nextStarted());
	}

	@Test
	public void infoPageShowsTheServersText() throws Exception {
		TestSupport.newUser("Вера");
		InfoActivity info = TestSupport.open(InfoActivity.class, fromDrawer(R.id.nav_info));
		TestSupport.await(() -> info.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		String text = text(info, R.id.text);
		// The page arrives as HTML: its br tags show up here as line breaks and the b tags leave
		// plain text. The 1% and the bank card's 100 ₽ and 2% come from the server's constants.
		assertTrue(text, text.startsWith("Кэшбэк за чеки\nСканируйте QR-код кассового чека — на баланс вернётся 1% его суммы."));
		assertTrue(text, text.contains("Банковская карта: от 100 ₽, комиссия 2%"));
	}
}
