/*
 * These Robolectric tests run the games section against the ApiServer that TestSupport starts for
 * each test, acting as the user made in setUp. Outcomes are steered in three ways.
 * ApiServer.random is replaced with seeded or throwing generators, and same-seed twins predict the
 * draws. Paths listed in ApiServer.down fail. InterstitialAd.noFill makes ads fail. These three
 * are static, so unseed resets them after every test. Screens are reached by clicking through the
 * app and opening the intent it started. Animated games run with a paused Choreographer, whose
 * frames play as the looper clock moves.
 */
package com.ixlazo.android;

import static com.ixlazo.android.TestSupport.click;
import static com.ixlazo.android.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import com.yandex.mobile.ads.interstitial.InterstitialAd;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
	/**
	 * Menu titles in menu order. openGame(n) counts from 1, so n = 4 clicks GAMES[3], "Колесо
	 * фортуны".
	 */
	static final String[] GAMES = {"Угадай число", "Орёл или решка", "Сундуки", "Колесо фортуны", "Новогодняя ёлка"};
	/**
	 * The text the server returns when no access token is sent.
	 */
	static final String NO_TOKEN = "Неверный access_token. Войдите в приложение заново.";
	ApiServer server;
	String token;

	@Before
	public void setUp() throws Exception {
		TestSupport.startProviders();
		server = TestSupport.startServer();
		token = TestSupport.newUser("Игрок");
	}

	@After
	public void unseed() {
		// A fresh unseeded Random, so a seed or a throwing generator from one test cannot shape
		// the next.
		ApiServer.random = new Random();
		InterstitialAd.noFill = false;
		ApiServer.down.clear();
	}

	@Test
	public void gamesMenuShowsTheBalanceOpensEachGameAndWithdraws() {
		// The withdrawal below takes 1000 of these 1500, leaving the 500 checked at the end.
		server.setGamesBalance(token, 1500);
		MainActivity main = TestSupport.open(MainActivity.class, new Intent());
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_games, 0);
		GamesActivity games = open(GamesActivity.class);
		awaitText(games, R.id.games_balance, "1500");

		Class<?>[] screens = {GameGuessNumberActivity.class, GameEagleOrTailsActivity.class, GameChestsActivity.class,
				GameWheelOfFortune.class, GameChristmasTreeActivity.class};
		// The loop relies on screens having the same order as GAMES.
		for (int i = 0; i < 5; i++) {
			click(games, GAMES[i]);
			assertEquals(screens[i].getName(), TestSupport.nextStarted().getComponent().getClassName());
		}

		click(games, "Вывести");
		OtherBalanceWithdrawActivity withdraw = open(OtherBalanceWithdrawActivity.class);
		awaitText(withdraw, R.id.balance, "1500");
		((EditText) withdraw.findViewById(R.id.amount)).setText("1000");
		withdraw.findViewById(R.id.submit_button).performClick();
		awaitText(withdraw, R.id.balance, "500");
		assertEquals("Готово", TestSupport.dialogText(R.id.title));
	}

	@Test
	public void guessNumberSentWithEnterWinsAndWithTheButtonLoses() {
		GameGuessNumberActivity game = openGame(1, GameGuessNumberActivity.class);
		ApiServer.random = new Random(5);
		Random twin = new Random(5); // the server draws 1 + nextInt(10) a game
		// The first value is the number drawn for the first game and the second is the number
		// drawn for the next game.
		int drawn = 1 + twin.nextInt(10), next = 1 + twin.nextInt(10);

		EditText number = game.findViewById(R.id.number);
		shadowOf(game).setCurrentFocus(number); // the user taps the field (Robolectric's getCurrentFocus reads this)
		number.setText(String.valueOf(drawn));
		number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// A correct guess pays 100, so the balance goes from 0 to 100.
		awaitText(game, R.id.games_balance, "100");
		assertShown(game, R.id.win_msg_wrap, "Вы угадали число " + drawn + "!");
		assertEquals("+100", text(game, R.id.win_amount));

		// next % 10 + 1 is always in 1..10 and never equals next: for example next = 10 gives 1,
		// and next = 3 gives 4. So this guess always loses.
		number.setText(String.valueOf(next % 10 + 1));
		game.findViewById(R.id.check_button).performClick();
		TestSupport.await(() -> game.findViewById(R.id.game_over_msg_wrap).getVisibility() == View.VISIBLE);
		assertShown(game, R.id.game_over_msg_wrap, "Не угадали: было загадано число " + next + ".");
		assertEquals("100", text(game, R.id.games_balance));
	}

	@Test
	public void guessNumberEmptyOrOutOfRangeShowsTheServersError() {
		GameGuessNumberActivity game = openGame(1, GameGuessNumberActivity.class);
		// An empty value and 11 are both refused by the server with its own message, and the
		// balance stays 0.
		for (String value : new String[] {"", "11"}) {
			((EditText) game.findViewById(R.id.number)).setText(value);
			game.findViewById(R.id.check_button).performClick();
			// The button is enabled again once the reply has been handled, which is when the
			// panels are final.
			TestSupport.await(() -> game.findViewById(R.id.check_button).isEnabled());
			assertShown(game, R.id.game_over_msg_wrap, "Введите число от 1 до 10.");
			assertEquals("0", text(game, R.id.games_balance));
		}
	}

	@Test
	public void guessNumberWithoutTokenOrNetworkFreesTheButton() {
		GameGuessNumberActivity game = openGame(1, GameGuessNumberActivity.class);
		View check = game.findViewById(R.id.check_button);
		((EditText) game.findViewById(R.id.number)).setText("5");
		// With no stored token the request goes out without one, and the server's refusal text is
		// shown.
		forgetToken(game);
		check.performClick(); // the server refuses the missing token
		TestSupport.await(() -> check.isEnabled());
		assertShown(game, R.id.game_over_msg_wrap, NO_TOKEN);

		ApiServer.down.add("games/guess_number.php");
		check.performClick();
		awaitError(game, R.string.network_error);
		assertTrue(check.isEnabled());
		// Alpha 1 shows the button has its normal look again, not just its enabled state.
		assertEquals(1f, check.getAlpha(), 0f);
	}

	@Test
	public void eagleOrTailsUnlocksTheRoundWhenTheCallFails() {
		GameEagleOrTailsActivity game = openGame(2, GameEagleOrTailsActivity.class);
		View tails = game.findViewById(R.id.tails_button), eagle = game.findViewById(R.id.eagle_button);
		ApiServer.down.add("games/eagle_or_tails.php");
		tails.performClick();
		awaitError(game, R.string.network_error);
		// The coin count stays "0" and the chosen button's alpha returns to 1, so a new round can
		// start.
		assertEquals("0", text(game, R.id.number));
		assertEquals(1f, tails.getAlpha(), 0f);

		ApiServer.down.clear();
		ApiServer.random = new Random() { // the server fails inside and replies 500 with no body
			@Override
			public int nextInt(int bound) { throw new IllegalStateException("server fault"); }
		};
		eagle.performClick();
		// A 500 reply with no body shows server_error, not network_error.
		awaitError(game, R.string.server_error);
		assertEquals("0", text(game, R.id.number));
		assertEquals(1f, eagle.getAlpha(), 0f);
	}

	@Test
	public void eagleOrTailsLocksTheRoundAndLandsOnTheServersSide() {
		GameEagleOrTailsActivity game = openGame(2, GameEagleOrTailsActivity.class);
		ShadowChoreographer.setPaused(true); // animation frames come only as the clock moves
		ApiServer.random = new Random(1); // the server's coin, 1 + nextInt(2), is then 2: tails
		View tails = game.findViewById(R.id.tails_button), eagle = game.findViewById(R.id.eagle_button);

		tails.performClick();
		eagle.performClick(); // the round is locked
		assertEquals(1f, eagle.getAlpha(), 0f);
		// The win text is filled in when the reply arrives, but its panel stays hidden until the
		// coin stops.
		awaitTicking(() -> text(game, R.id.win_msg).length() > 0);
		assertEquals(View.GONE, game.findViewById(R.id.win_msg_wrap).getVisibility()); // the coin still spins
		// Six seconds of frames finish the coin animation, which then reveals the result.
		playFrames(6);

		assertShown(game, R.id.win_msg_wrap, "Выпала решка — Вы угадали!");
		assertEquals("+10", text(game, R.id.win_amount));
		// A right call pays 10.
		assertEquals("10", text(game, R.id.games_balance));
		assertEquals(R.drawable.icon_game_tails, image(game, R.id.coin_image));
		assertEquals(1f, tails.getAlpha(), 0f);

		eagle.performClick(); // unlocked: a new round starts
		// Alpha 0.4 marks the chosen button of a round that is now locked.
		assertEquals(0.4f, eagle.getAlpha(), 0f);
		assertEquals(View.GONE, game.findViewById(R.id.win_msg_wrap).getVisibility());
	}

	@Test
	public void chestOpensAsTheServerDecidedAndNewGameClosesIt() {
		GameChestsActivity game = openGame(3, GameChestsActivity.class);
		ApiServer.random = new Random(2); // the server's chest with the coins, 1 + nextInt(3), is then 2

		((View) game.findViewById(R.id.chest2).getParent()).performClick();
		// The new-game button appears once the server's answer has been shown.
		TestSupport.await(() -> game.findViewById(R.id.new_game_button).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, game.findViewById(R.id.chest2_open_coins).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.chest2_open_empty).getVisibility());
		assertShown(game, R.id.win_msg_wrap, "В сундуке оказались мандарины!");
		// The chest with the mandarins pays 30.
		assertEquals("30", text(game, R.id.games_balance));

		game.findViewById(R.id.new_game_button).performClick();
		// A new game shows all three chests closed again and hides the opened one.
		for (int id : new int[] {R.id.chest1, R.id.chest2, R.id.chest3})
			assertEquals(View.VISIBLE, game.findViewById(id).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.chest2_open_coins).getVisibility());
	}

	@Test
	public void chestCanBePickedAgainAfterAMissingTokenOrNetwork() {
		GameChestsActivity game = openGame(3, GameChestsActivity.class);
		ImageView chest1 = game.findViewById(R.id.chest1);
		forgetToken(game);
		((View) chest1.getParent()).performClick();
		// The count stays "0" and the refusal appears in the game-over panel.
		TestSupport.await(() -> "0".equals(text(game, R.id.number)));
		assertShown(game, R.id.game_over_msg_wrap, NO_TOKEN);

		ApiServer.down.add("games/chests.php");
		((View) chest1.getParent()).performClick();
		awaitError(game, R.string.network_error);
		assertEquals("0", text(game, R.id.number));
		// Alpha 255 shows chest 1 has its normal look again and can be picked.
		assertEquals(255, chest1.getImageAlpha());
	}

	@Test
	public void wheelWithoutTokenOrNetworkFreesTheButton() {
		GameWheelOfFortune game = openGame(4, GameWheelOfFortune.class);
		View check = game.findViewById(R.id.check_button);
		forgetToken(game);
		check.performClick();
		TestSupport.await(() -> check.isEnabled());
		assertEquals(NO_TOKEN, text(game, R.id.game_over_msg));

		ApiServer.down.add("games/wheel_of_fortune_new.php");
		check.performClick();
		awaitError(game, R.string.network_error);
		assertTrue(check.isEnabled());
	}

	@Test
	public void wheelTurnsToTheServersAngleOrOpensTheTicketsScreen() {
		server.setTickets(token, 1);
		GameWheelOfFortune game = openGame(4, GameWheelOfFortune.class);
		awaitText(game, R.id.tickets_count, "1");
		ShadowChoreographer.setPaused(true);
		ApiServer.random = new Random(987654321); // the server's sector, nextInt(8), is then 2: 50 mandarins at 90°

		game.findViewById(R.id.check_button).performClick();
		awaitTicking(() -> game.findViewById(R.id.wheel_of_fortune).getAnimation() != null);
		// The ticket count does not change while the wheel is still turning.
		assertEquals("1", text(game, R.id.tickets_count)); // still turning
		playFrames(6);
		// The wheel stops at the server's angle, and only then are the ticket and the winnings
		// booked.
		assertEquals(90f, game.findViewById(R.id.wheel_of_fortune).getRotation(), 0f);
		assertEquals("0", text(game, R.id.tickets_count));
		assertEquals("50", text(game, R.id.games_balance));

		game.findViewById(R.id.check_button).performClick(); // enabled again; no ticket left
		awaitTicking(() -> game.findViewById(R.id.check_button).isEnabled());
		// With no ticket left, the button opens the tickets screen instead of spinning.
		assertEquals(TicketsGetActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
	}

	@Test
	public void christmasTreeAdLeadsToTheServersGift() {
		// The gift is added to these 40, which makes the expected balance easy to compute.
		server.setGamesBalance(token, 40);
		GameChristmasTreeActivity tree = openGame(5, GameChristmasTreeActivity.class);
		awaitText(tree, R.id.games_balance, "40");

		click(tree, "Искать подарок");
		open(GameChristmasTreeAdsActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The first ad is closed, and the app opens the ad screen a second time.
		closeAd();
		open(GameChristmasTreeAdsActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Waits until the ad screen starts the tree screen, which shows the gift.
		TestSupport.await(() -> shadowOf(tree.getApplication()).peekNextStartedActivity() != null);
		GameChristmasTreeActivity after = open(GameChristmasTreeActivity.class);

		assertEquals("Нашли подарок!", TestSupport.dialogText(R.id.title));
		String msg = TestSupport.dialogText(R.id.text);
		assertTrue(msg, msg.startsWith("Под ёлкой нашлось: "));
		// The gift amount is taken from the digits of the message. For example, a message with 25
		// gives an expected balance of 65.
		awaitText(after, R.id.games_balance, String.valueOf(40 + Integer.parseInt(msg.replaceAll("\\D", ""))));
	}

	@Test
	public void christmasTreeFailedAdShowsNothingUnderTheTree() {
		// With no ad filled, the tree shows an empty gift and the balance stays 0.
		InterstitialAd.noFill = true;
		GameChristmasTreeActivity tree = openGame(5, GameChristmasTreeActivity.class);
		click(tree, "Искать подарок");
		open(GameChristmasTreeAdsActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		GameChristmasTreeActivity after = open(GameChristmasTreeActivity.class);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Под ёлкой ничего не оказалось :(", TestSupport.dialogText(R.id.text));
		awaitText(after, R.id.games_balance, "0");
	}

	@Test
	public void christmasTreeAdClosedLeadsOnceToTheTreeAndAFailedGiftShowsTheError() {
		GameChristmasTreeActivity tree = openGame(5, GameChristmasTreeActivity.class);
		click(tree, "Искать подарок");
		GameChristmasTreeAdsActivity ads = open(GameChristmasTreeAdsActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		closeAd();
		// the ad's timer and its 15 s jump to the tree end with the ad: only the refresh opens
		String seconds = text(ads, R.id.timer_seconds);
		// Fifteen seconds later the countdown has not moved, so the timer ended when the ad
		// closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(seconds, text(ads, R.id.timer_seconds));
		Intent refresh = TestSupport.nextStarted();
		assertEquals(GameChristmasTreeAdsActivity.class.getName(), refresh.getComponent().getClassName());
		// Only the refresh was started. The 15-second jump to the tree did not fire as well.
		assertNull(TestSupport.nextStarted());

		// The refreshed ad's gift call fails, so the tree screen shows the network error.
		ApiServer.down.add("games/christmas_tree.php");
		TestSupport.open(GameChristmasTreeAdsActivity.class, refresh);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		TestSupport.await(() -> shadowOf(tree.getApplication()).peekNextStartedActivity() != null);
		open(GameChristmasTreeActivity.class);
		assertEquals(tree.getString(R.string.network_error), TestSupport.dialogText(R.id.text));
	}

	@Test
	public void ticketsScreenOfflineShowsTheErrorAndFreesTheButtons() {
		// All three ticket paths fail: loading, getting a part after the ad, and buying.
		ApiServer.down.add("tickets/fill_info.php");
		ApiServer.down.add("tickets/get_ticket.php");
		ApiServer.down.add("tickets/buy_ticket.php");
		click(openGame(4, GameWheelOfFortune.class), "Получить билеты");
		TicketsGetActivity tickets = open(TicketsGetActivity.class);
		String offline = tickets.getString(R.string.network_error);
		// Once loading fails, the content is shown and the loader is hidden, with the error on
		// top.
		TestSupport.await(() -> tickets.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, tickets.findViewById(R.id.content_loader).getVisibility());
		assertEquals(offline, TestSupport.dialogText(R.id.text));

		tickets.findViewById(R.id.submit_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		closeAd();
		// Waits until the submit button is usable again after the failed call.
		TestSupport.await(() -> tickets.findViewById(R.id.submit_button).isEnabled());
		assertEquals(offline, TestSupport.dialogText(R.id.text));

		buyConfirmed(tickets);
		assertEquals(offline, TestSupport.dialogText(R.id.text));
	}

	@Test
	public void ticketPartComesAfterTheAdAndTheWaitCountsDown() {
		TicketsGetActivity tickets = openTickets();
		// A new user has no ticket parts, shown as "0 из 10" with the empty picture.
		assertEquals("0 из 10", text(tickets, R.id.progress));
		assertEquals(R.drawable.icon_fill_ticket_0, image(tickets, R.id.fill_ticket));

		tickets.findViewById(R.id.submit_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		closeAd();
		awaitText(tickets, R.id.progress, "1 из 10");
		assertEquals(R.drawable.icon_fill_ticket_1, image(tickets, R.id.fill_ticket));
		// After a part is earned the button shows a 60-second wait and is disabled. One second
		// later it reads 59.
		assertEquals("60 сек.", text(tickets, R.id.submit_button));
		assertFalse(tickets.findViewById(R.id.submit_button).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("59 сек.", text(tickets, R.id.submit_button));
	}

	@Test
	public void buyingATicketTakesMandarinsOrShowsTheShortage() {
		server.setGamesBalance(token, 150);
		TicketsGetActivity tickets = openTickets();
		awaitText(tickets, R.id.games_balance, "150");
		// A ticket costs 100: 150 − 100 leaves 50, and the ticket count becomes 1.
		buyConfirmed(tickets);
		assertEquals("50", text(tickets, R.id.games_balance));
		assertEquals("1", text(tickets, R.id.tickets_count));

		buyConfirmed(tickets);
		assertEquals("Ошибка", TestSupport.dialogText(R.id.title));
		// With 50 left, the second purchase fails and the count stays at 1.
		assertEquals("Билет стоит 100 мандаринов, у Вас 50.", TestSupport.dialogText(R.id.text));
		assertEquals("1", text(tickets, R.id.tickets_count));
	}

	private static void buyConfirmed(TicketsGetActivity tickets) {
		// The buy button asks for confirmation first. The helper then waits until the button is
		// enabled again, which marks the reply as handled.
		tickets.findViewById(R.id.buy_ticket_button).performClick();
		assertEquals("Купить билет", TestSupport.dialogText(R.id.title));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.await(() -> tickets.findViewById(R.id.buy_ticket_button).isEnabled());
	}

	private static <T extends Activity> T openGame(int n, Class<T> screen) {
		click(TestSupport.open(GamesActivity.class, new Intent()), GAMES[n - 1]);
		T game = open(screen);
		// "..." is the balance's text until it loads, so tests start only after the first load.
		TestSupport.await(() -> !"...".equals(text(game, R.id.games_balance)));
		return game;
	}

	private static TicketsGetActivity openTickets() {
		click(openGame(4, GameWheelOfFortune.class), "Получить билеты");
		TicketsGetActivity tickets = open(TicketsGetActivity.class);
		// The tickets screen is ready only when both the progress and the balance have loaded.
		TestSupport.await(() -> text(tickets, R.id.progress).length() > 0 && !"...".equals(text(tickets, R.id.games_balance)));
		return tickets;
	}

	/** Opens the screen the app asked to start, checking which it is. */
	private static <T extends Activity> T open(Class<T> screen) {
		// Takes the next intent the app started, so each call must follow the click that starts
		// the screen.
		Intent intent = TestSupport.nextStarted();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return TestSupport.open(screen, intent);
	}


	/** The user closes the ad that is showing. */
	private static void closeAd() {
		// The ad is the latest dialog and must still be showing. Idling afterwards runs the app's
		// code for the ad being closed.
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		ad.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** TestSupport.await with a paused Choreographer: its frame barrier holds the looper until the clock moves. */
	private static void awaitTicking(BooleanSupplier condition) {
		// Moves the clock 10 ms per try so the paused Choreographer's barrier passes and queued
		// work runs.
		TestSupport.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			return condition.getAsBoolean();
		});
	}

	/** Plays the paused Choreographer's frames for this long. */
	private static void playFrames(int seconds) {
		// Steps of one frame delay until the time is covered. For example, 6 seconds with a 16 ms
		// delay is 375 steps.
		for (long t = 0; t < seconds * 1000L; t += ShadowChoreographer.getFrameDelay().toMillis())
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
	}

	/** No access token is stored, as after a logout. */
	private static void forgetToken(Activity screen) {
		// commit writes synchronously, so the token is gone before the next click reads it.
		screen.getSharedPreferences("users_data", Context.MODE_PRIVATE).edit().remove("access_token").commit();
	}

	/** The error alert shows the text. */
	private static void awaitError(Activity screen, int text) {
		// The error dialog's title is always "Ошибка", and its text is the given string resource.
		TestSupport.await(() -> screen.getString(text).equals(TestSupport.dialogText(R.id.text)));
		assertEquals("Ошибка", TestSupport.dialogText(R.id.title));
	}

	private static void awaitText(Activity screen, int id, String expected) {
		TestSupport.await(() -> expected.equals(text(screen, id)));
	}

	/** The win or game-over panel shows the message, and the other panel is hidden. */
	private static void assertShown(Activity screen, int panel, String msg) {
		// Any panel other than the win panel is treated as the game-over panel.
		boolean win = panel == R.id.win_msg_wrap;
		assertEquals(View.VISIBLE, screen.findViewById(panel).getVisibility());
		assertEquals(View.GONE, screen.findViewById(win ? R.id.game_over_msg_wrap : R.id.win_msg_wrap).getVisibility());
		assertEquals(msg, text(screen, win ? R.id.win_msg : R.id.game_over_msg));
	}


	private static int image(Activity screen, int id) {
		// Gives the resource id the drawable was made from, to compare with R.drawable values.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
