/*
 * These Robolectric tests drive SupportActivity and ChatActivity against the ApiServer that
 * TestSupport starts for each test. Users come from TestSupport.newUser, which returns a token,
 * and the last user made is the one the app acts as, as the expected rows show. post() uses a
 * returned token to act as another user. ApiServer.down is a static set of paths whose calls fail,
 * so each test that fills it clears it in a finally block. Chat polling is driven by moving the
 * main looper's clock in 3-second steps. Screen state is read back through row(), which renders a
 * list row as text.
 */
package com.ixlazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import apiserver.ApiServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class ChatSupportTest {
	/**
	 * A new server is made in setUp for each test, so balances, users and messages do not carry
	 * over between tests.
	 */
	ApiServer server;

	@Before
	public void setUp() {
		TestSupport.startProviders();
		server = TestSupport.startServer();
	}

	@Test
	public void supportShowsTheConversationAndAddsTheServersCopyOfASentMessage() throws Exception {
		// Seeds one support reply before the screen loads, so the first load returns exactly one
		// row.
		server.supportReply(TestSupport.newUser("Ольга"), "Чем помочь?");
		SupportActivity support = fromDrawer(R.id.nav_support, SupportActivity.class);
		ListView list = support.findViewById(R.id.list_view_support_messages);
		TestSupport.await(() -> list.getCount() == 1);
		// A support row has no icon_personal view, so row() gives three fields. Here they are the
		// name, the verified mark and the message.
		assertEquals("Служба поддержки|verified|Чем помочь?", row(list, 0));

		((EditText) support.findViewById(R.id.field_message)).setText("Где мой кэшбэк?");
		((View) support.findViewById(R.id.send_message_button).getParent()).performClick();
		// The second row appears only when the server's copy of the sent message comes back. After
		// that the field is expected to be empty.
		TestSupport.await(() -> list.getCount() == 2);
		// Ольга is not verified, so the middle field is empty.
		assertEquals("Ольга||Где мой кэшбэк?", row(list, 1));
		assertEquals("", ((EditText) support.findViewById(R.id.field_message)).getText().toString());
	}

	@Test
	public void supportDoesNotSendABlankMessage() throws Exception {
		TestSupport.newUser("Пётр");
		SupportActivity support = fromDrawer(R.id.nav_support, SupportActivity.class);
		EditText field = support.findViewById(R.id.field_message);
		field.setText("   ");
		((View) support.findViewById(R.id.send_message_button).getParent()).performClick();
		// A send dims the button until the reply; a blank message only refocuses the field.
		assertEquals(255, ((ImageView) support.findViewById(R.id.send_message_button)).getImageAlpha());
		// The focus check, together with the full alpha, shows that nothing was sent.
		assertTrue(field.hasFocus());
	}

	@Test
	public void chatShowsMessagesPollsOthersSendsAndShowsRules() throws Exception {
		String other = TestSupport.newUser("Анна");
		server.setVerified(other, true);
		server.setGamesBalance(other, 100);
		// Anna spends her 100 on icon 1, which the insufficient-funds test shows costs 100, so her
		// rows carry the icon mark. System.nanoTime makes each unique_key different.
		post(other, "chat/shop/icon_personal_buy.php", "id", "1", "unique_key", "k" + System.nanoTime());
		post(other, "chat/send_message.php", "message", "Привет всем");
		TestSupport.newUser("Борис");
		ChatActivity chat = fromDrawer(R.id.nav_chat, ChatActivity.class);
		ListView list = chat.findViewById(R.id.list_view_chat_messages);
		// Anna is both verified and owns an icon, so all four fields are filled.
		TestSupport.await(() -> last(list).equals("Анна|verified|icon|Привет всем"));

		post(other, "chat/send_message.php", "message", "Кто здесь?");
		// Each try moves the clock 3 seconds so the screen runs a poll. Without moving the clock,
		// Anna's second message would never be fetched.
		TestSupport.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			return last(list).equals("Анна|verified|icon|Кто здесь?");
		});

		((EditText) chat.findViewById(R.id.field_message)).setText("Я здесь");
		((View) chat.findViewById(R.id.send_message_button).getParent()).performClick();
		// The app user's own row has no verified mark and no icon, giving "Борис|||Я здесь".
		TestSupport.await(() -> last(list).equals("Борис|||Я здесь"));
		// Tapping the quick-text "❄ Снежок" sends "❄❄❄" as a message.
		clickText(chat.findViewById(R.id.content), "❄ Снежок");
		TestSupport.await(() -> last(list).equals("Борис|||❄❄❄"));

		// The rules open from the options item, fed through the menu() helper, and load into a
		// dialog read by view id.
		chat.onOptionsItemSelected(menu(chat).findItem(R.id.chat_rules_button));
		TestSupport.await(() -> "Правила в чате".equals(TestSupport.dialogText(R.id.title)));
		assertTrue(TestSupport.dialogText(R.id.text).contains("не длиннее 500 знаков"));
	}

	@Test
	public void shopSellsAnIconThatTheChatThenShowsByTheName() throws Exception {
		// Вера has 250, enough for the 200 icon at grid index 1, which leaves 50 as checked below.
		server.setGamesBalance(TestSupport.newUser("Вера"), 250);
		ChatActivity chat = fromDrawer(R.id.nav_chat, ChatActivity.class);
		ListView list = chat.findViewById(R.id.list_view_chat_messages);
		((EditText) chat.findViewById(R.id.field_message)).setText("Хочу иконку");
		((View) chat.findViewById(R.id.send_message_button).getParent()).performClick();
		TestSupport.await(() -> last(list).equals("Вера|||Хочу иконку"));

		RecyclerView icons = openShop(chat);
		assertEquals(6, icons.getChildCount());
		// Items 0 and 3 share a top edge and item 4 sits lower, so the grid lays out four icons
		// per row at a width of 1000.
		assertEquals(icons.getChildAt(0).getTop(), icons.getChildAt(3).getTop());
		assertTrue(icons.getChildAt(4).getTop() > icons.getChildAt(3).getTop());
		assertEquals("200", price(icons, 1).getText().toString());
		icons.getChildAt(1).performClick();
		assertTrue(TestSupport.dialogText(R.id.text).contains("Стоимость — 200 мандаринов"));
		confirm();
		TestSupport.await(() -> "Иконка куплена".equals(TestSupport.dialogText(R.id.title)));
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.icon).getVisibility());
		// After the purchase, Vera's earlier message is expected to show her new icon in the list.
		TestSupport.await(() -> last(list).equals("Вера||icon|Хочу иконку"));

		icons = openShop(chat);
		assertEquals("Куплено", price(icons, 1).getText().toString());
		// 250 − 200 leaves 50 mandarins, which the reopened shop reports.
		assertTrue(TestSupport.dialogText(R.id.text).contains("У Вас 50 "));
	}

	@Test
	public void shopShowsTheErrorWhenMandarinsAreTooFewAndSetsAnOwnedIcon() throws Exception {
		String token = TestSupport.newUser("Глеб");
		server.setGamesBalance(token, 100);
		// Глеб spends all 100 on icon 1 through the API, so the 200 icon then fails with a balance
		// of 0.
		post(token, "chat/shop/icon_personal_buy.php", "id", "1", "unique_key", "k" + System.nanoTime());
		ChatActivity chat = fromDrawer(R.id.nav_chat, ChatActivity.class);

		openShop(chat).getChildAt(1).performClick();
		confirm();
		TestSupport.await(() -> "Ошибка".equals(TestSupport.dialogText(R.id.title)));
		assertEquals("Недостаточно мандаринов: иконка стоит 200, у Вас 0.", TestSupport.dialogText(R.id.text));

		RecyclerView icons = openShop(chat);
		// The owned icon 1 is at grid index 0 and shows "Куплено". Tapping it offers to set it
		// instead of buying it.
		assertEquals("Куплено", price(icons, 0).getText().toString());
		icons.getChildAt(0).performClick();
		assertTrue(TestSupport.dialogText(R.id.text).startsWith("Поставить эту персональную иконку"));
		confirm();
		TestSupport.await(() -> "Иконка установлена".equals(TestSupport.dialogText(R.id.title)));
	}

	@Test
	public void supportShowsANetworkErrorWhenLoadingOrSendingFails() throws Exception {
		TestSupport.newUser("Ирина");
		String error = RuntimeEnvironment.getApplication().getString(R.string.network_error);
		// Both support paths fail, so the load and the send each end in the network error.
		ApiServer.down.add("support/messages_list.php");
		ApiServer.down.add("support/send_message.php");
		try {
			SupportActivity support = fromDrawer(R.id.nav_support, SupportActivity.class);
			TestSupport.await(() -> error.equals(TestSupport.dialogText(R.id.text)));
			// The loader is hidden even when the load fails.
			assertEquals(View.GONE, support.findViewById(R.id.content_loader).getVisibility());
			// The load's error dialog is closed before the send, so the next dialog read is the
			// send's own error.
			ShadowDialog.getLatestDialog().dismiss();

			((EditText) support.findViewById(R.id.field_message)).setText("Алло");
			((View) support.findViewById(R.id.send_message_button).getParent()).performClick();
			TestSupport.await(() -> error.equals(TestSupport.dialogText(R.id.text)));
			// Alpha 255 means the send button has returned to its normal look after the failure.
			assertEquals(255, ((ImageView) support.findViewById(R.id.send_message_button)).getImageAlpha());
		} finally {
			ApiServer.down.clear();
		}
	}

	@Test
	public void chatShowsNetworkErrorsAndPollsOnAfterALostPoll() throws Exception {
		String other = TestSupport.newUser("Жанна");
		TestSupport.newUser("Зоя");
		post(other, "chat/send_message.php", "message", "Раз");
		String error = RuntimeEnvironment.getApplication().getString(R.string.network_error);
		ChatActivity chat = fromDrawer(R.id.nav_chat, ChatActivity.class);
		ListView list = chat.findViewById(R.id.list_view_chat_messages);
		TestSupport.await(() -> last(list).equals("Жанна|||Раз"));

		// The list, send, shop and rules paths all fail, so each action in this block ends in the
		// network error.
		for (String path : new String[] {"chat/messages_list.php", "chat/send_message.php", "chat/shop/icons_personal_list.php", "pages/chat_rules.php"}) ApiServer.down.add(path);
		try {
			// The next poll is lost too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			((EditText) chat.findViewById(R.id.field_message)).setText("Не дойдёт");
			((View) chat.findViewById(R.id.send_message_button).getParent()).performClick();
			TestSupport.await(() -> error.equals(TestSupport.dialogText(R.id.text)));
			assertEquals(255, ((ImageView) chat.findViewById(R.id.send_message_button)).getImageAlpha());

			// The rules and the shop each replace their loader with the error.
			for (int item : new int[] {R.id.chat_rules_button, R.id.chat_shop_button}) {
				chat.onOptionsItemSelected(menu(chat).findItem(item));
				// Each dialog shows the wait text first, and the error replaces it when the call
				// fails.
				assertEquals("Пожалуйста, подождите...", TestSupport.dialogText(R.id.text));
				TestSupport.await(() -> error.equals(TestSupport.dialogText(R.id.text)));
			}

			ShadowDialog.getLatestDialog().dismiss();
			// A chat opened while the list load fails shows the error and hides its loader.
			ChatActivity failed = fromDrawer(R.id.nav_chat, ChatActivity.class);
			TestSupport.await(() -> error.equals(TestSupport.dialogText(R.id.text)));
			assertEquals(View.GONE, failed.findViewById(R.id.content_loader).getVisibility());
		} finally {
			ApiServer.down.clear();
		}

		// This runs after the paths are restored. The first screen, still polling after the lost
		// poll, picks up "Два".
		post(other, "chat/send_message.php", "message", "Два");
		awaitPolled(list, "Жанна|||Два");
	}

	@Test
	public void chatReloadsAfterARotationPollsOnceAfterARebuildAndStopsWhenClosed() throws Exception {
		String other = TestSupport.newUser("Дина");
		String me = TestSupport.newUser("Егор");
		server.setGamesBalance(me, 250);
		post(other, "chat/send_message.php", "message", "Раз");
		post(me, "chat/send_message.php", "message", "Моё");
		// Built directly rather than from the drawer, so the test can control the lifecycle and
		// saved state.
		ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class).setup();
		ListView list = first.get().findViewById(R.id.list_view_chat_messages);
		TestSupport.await(() -> last(list).equals("Егор|||Моё"));
		// Kept to check later that this destroyed screen's list gets no new rows.
		int loaded = list.getCount();

		// A rotation with no new message: as on a device, the new screen's load answers after its
		// saved state is back.
		Bundle state = new Bundle();
		// Saving state and then destroying the screen mirrors what the platform does on a
		// rotation.
		first.saveInstanceState(state).pause().stop().destroy();
		ActivityController<ChatActivity> turned;
		synchronized (server) {
			turned = Robolectric.buildActivity(ChatActivity.class).setup(state);
		}
		ListView rotated = turned.get().findViewById(R.id.list_view_chat_messages);
		TestSupport.await(() -> last(rotated).equals("Егор|||Моё"));

		// Buying an icon rebuilds the list; a new message still arrives once.
		openShop(turned.get()).getChildAt(0).performClick();
		confirm();
		// Егор has 250 and icon 0 costs 100, so the purchase succeeds and the rebuilt list marks
		// his own row.
		TestSupport.await(() -> last(rotated).equals("Егор||icon|Моё"));
		polls(2);
		post(other, "chat/send_message.php", "message", "Два");
		awaitPolled(rotated, "Дина|||Два");
		polls(1);
		assertEquals("Дина|||Два", last(rotated));
		// "Два" shows once, with Егор's row just before it, so the rebuild did not duplicate rows.
		assertEquals("Егор||icon|Моё", row(rotated, rotated.getCount() - 2));

		// Closed screens poll no more: their lists (no longer on screen) get nothing new.
		int shown = rotated.getCount();
		// Once destroyed, the screen must stop polling. Two more poll intervals then add nothing
		// to either list.
		turned.pause().stop().destroy();
		post(other, "chat/send_message.php", "message", "Три");
		polls(2);
		assertEquals(loaded, list.getAdapter().getCount());
		assertEquals(shown, rotated.getAdapter().getCount());
	}

	/** Moves the clock by n polls of 3 seconds, letting each poll's reply reach the screen. */
	static void polls(int n) throws InterruptedException {
		// n × 5 steps: every fifth step moves the clock 3 seconds to fire a poll. Each step then
		// sleeps 100 ms so the server's reply can arrive and idles the looper to deliver it. For
		// example, polls(2) runs 10 steps, moves the clock 6 seconds and waits about 1 second of
		// real time.
		for (int i = 0; i < n * 5; i++) {
			if (i % 5 == 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the 3-second polls until the list ends with the row. */
	static void awaitPolled(ListView list, String row) {
		// Each try fires one more poll, so the wait lasts until the row arrives or
		// TestSupport.await gives up.
		TestSupport.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			return last(list).equals(row);
		});
	}

	/** Opens the screen as the main screen's drawer item does. */
	static <T extends Activity> T fromDrawer(int item, Class<T> screen) {
		Context context = RuntimeEnvironment.getApplication();
		// MainActivity is opened first so the drawer item is handled by its own code. The intent
		// it starts is then captured and opened.
		MainActivity main = TestSupport.open(MainActivity.class, new Intent(context, MainActivity.class));
		main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
		Intent intent = TestSupport.nextStarted();
		// Fails if the drawer item starts a different screen.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return TestSupport.open(screen, intent);
	}

	static Menu menu(Activity activity) {
		// onPrepareOptionsMenu also runs, so any item the activity changes there looks as it would
		// on screen.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** The shop dialog's grid, laid out as on screen. */
	static RecyclerView openShop(ChatActivity chat) {
		chat.onOptionsItemSelected(menu(chat).findItem(R.id.chat_shop_button));
		TestSupport.await(() -> "Персональные иконки".equals(TestSupport.dialogText(R.id.title)));
		RecyclerView icons = ShadowDialog.getLatestDialog().findViewById(R.id.icons);
		// A RecyclerView creates and places its children only when it is measured and laid out.
		// Without this step, getChildCount and getTop would find nothing. The width is exactly
		// 1000 and the height is at most 2000.
		icons.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		icons.layout(0, 0, 1000, icons.getMeasuredHeight());
		return icons;
	}

	static TextView price(RecyclerView icons, int i) {
		return icons.getChildAt(i).findViewById(R.id.price);
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** A row as the list shows it: name|verified mark|personal icon|message. */
	static String row(ListView list, int i) {
		// A null convertView makes the adapter inflate a fresh row, so the text reflects this item
		// alone.
		View v = list.getAdapter().getView(i, null, list);
		// Chat rows have an icon_personal view and give four fields. Support rows do not and give
		// three.
		return ((TextView) v.findViewById(R.id.name)).getText() + "|" + (v.findViewById(R.id.icon_verified).getVisibility() == View.VISIBLE ? "verified" : "")
				+ (v.findViewById(R.id.icon_personal) == null ? "" : "|" + (v.findViewById(R.id.icon_personal).getVisibility() == View.VISIBLE ? "icon" : ""))
				+ "|" + ((TextView) v.findViewById(R.id.message)).getText();
	}

	static String last(ListView list) {
		// Gives "" when the list has no adapter or no rows yet, so await conditions can run before
		// the first load.
		return list.getAdapter() == null || list.getCount() == 0 ? "" : row(list, list.getCount() - 1);
	}

	static void clickText(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Clicks the first match. If no view has the text, the get throws.
		found.get(0).performClick();
	}

	/** The app's own call, made for another user with its token. */
	static void post(String token, String path, String... form) throws Exception {
		// access_token goes first, then form is read as name/value pairs, so form must have an
		// even length.
		FormBody.Builder body = new FormBody.Builder().add("access_token", token);
		for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
		String url = RuntimeEnvironment.getApplication().getString(R.string.api_url) + "/" + path;
		// The call is synchronous, so the server has the message before the test goes on. The
		// response is closed straight away.
		new OkHttpClient().newCall(new Request.Builder().url(url).post(body.build()).build()).execute().close();
	}
}
