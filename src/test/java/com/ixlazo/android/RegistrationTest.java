/*
 * Walks the sign-up paths against the test ApiServer under Robolectric. These are the launcher's
 * registration form, the optional verification code, the payout settings that close registration,
 * login and setting a missing password. Each screen is also checked for how it behaves when the
 * server refuses a field or an endpoint is down. Screens are opened with TestSupport, and actions
 * are submitted by clicking and then waiting for the next started activity. The access token is
 * read from the "users_data" preferences, and the static ApiServer flags requireVerifyCode and
 * down are reset after each test so one test's settings do not reach the next.
 */
package com.ixlazo.android;

import static com.ixlazo.android.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	/**
	 * Test server; lastVerifyCode gives the code the app was sent.
	 */
	private ApiServer server;

	@Before
	public void setUp() {
		TestSupport.startProviders();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		ApiServer.requireVerifyCode = false;
		ApiServer.down.clear();
	}

	private static String newPhone() {
		// "79" plus nine zero-padded digits from the clock gives an 11-digit number; a remainder
		// of 42, for example, yields "79000000042". The remainder is below 10^9, so it never needs
		// more than nine digits.
		return String.format("79%09d", System.nanoTime() % 1000000000L);
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}



	private static String token() {
		// Returns null when no user is stored.
		return RuntimeEnvironment.getApplication().getSharedPreferences("users_data", Context.MODE_PRIVATE).getString("access_token", null);
	}

	/** The launcher's registration form, the phone typed after the "+" its focus puts in. */
	private static RegActivity fillRegistration(String name, String phoneDigits, String password) {
		// Opened with the launcher intent, as a home screen would start it.
		RegActivity reg = TestSupport.open(RegActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		EditText phone = reg.findViewById(R.id.telephone_number);
		phone.requestFocus();
		// Focusing the empty phone field inserts the "+", so only the digits are appended after
		// it.
		assertEquals("+", phone.getText().toString());
		phone.append(phoneDigits);
		type(reg, R.id.name, name);
		type(reg, R.id.password, password);
		return reg;
	}

	private static Intent submit(Activity screen, int button) {
		screen.findViewById(button).performClick();
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent whose start ended the wait.
		TestSupport.await(() -> (next[0] = TestSupport.nextStarted()) != null);
		return next[0];
	}

	private static MainActivity openMain(Intent intent) {
		MainActivity main = TestSupport.open(MainActivity.class, intent);
		// Unlike the main-screen tests' helper, this one does not set the class, so the intent
		// must already name MainActivity, as the app's own intents here do.
		TestSupport.await(() -> !"...".equals(text(main, R.id.balance)));
		return main;
	}

	private static String headerTitle(MainActivity main) {
		// The drawer's header is its first header view, index 0.
		return text(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0), R.id.nav_header_main_title);
	}

	@Test
	public void registrationEndsWithPayoutSettingsThenMain() {
		String phone = newPhone();
		RegActivity reg = fillRegistration("Анна", phone, "secret1");
		Intent next = submit(reg, R.id.reg_button);
		// A successful registration stores a 32-character access token.
		assertEquals(32, token().length());

		assertEquals(PaymentsSettingsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("finish_reg"));
		PaymentsSettingsActivity payouts = TestSupport.open(PaymentsSettingsActivity.class, next);
		// During registration no up arrow is shown; opened from the drawer it is, as
		// payoutSettingsFromDrawerSaveAndLock checks.
		assertEquals(0, payouts.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		TestSupport.await(() -> payouts.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		// One bank card is enough to save and go on to main.
		type(payouts, R.id.bank_card, "4276000011112222");
		next = submit(payouts, R.id.save_button);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = openMain(next);
		assertEquals("Анна", headerTitle(main));
		// The header subtitle shows the phone with the "+" that focus put in at registration.
		assertEquals("+" + phone, text(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0), R.id.nav_header_main_subtitle));
	}

	@Test
	public void refusedFieldShowsServerMessageAndFormStays() {
		// An empty name is refused by the server with a toast.
		RegActivity reg = fillRegistration("", newPhone(), "secret1");
		reg.findViewById(R.id.reg_button).performClick();
		TestSupport.await(() -> "Введите имя.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(TestSupport.nextStarted());
		// The form stays open and usable, with the typed password kept, so the user can correct it
		// and send again.
		assertFalse(reg.isFinishing());
		assertTrue(reg.findViewById(R.id.reg_button).isEnabled());
		assertEquals("secret1", text(reg, R.id.password));
	}

	@Test
	public void registrationCodeFromServerLetsUserGoOn() {
		ApiServer.requireVerifyCode = true;
		Intent next = submit(fillRegistration("Борис", newPhone(), "secret1"), R.id.reg_button);
		assertEquals(AuthVerifyCodeActivity.class.getName(), next.getComponent().getClassName());
		AuthVerifyCodeActivity verify = TestSupport.open(AuthVerifyCodeActivity.class, next);
		String code = server.lastVerifyCode();

		// Picks a code that is sure to differ: "1111" if the real code is "0000", otherwise
		// "0000".
		type(verify, R.id.code, code.equals("0000") ? "1111" : "0000");
		verify.findViewById(R.id.verify_button).performClick();
		TestSupport.await(() -> "Неверный код.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(TestSupport.nextStarted());

		type(verify, R.id.code, code);
		next = submit(verify, R.id.verify_button);
		assertEquals(PaymentsSettingsActivity.class.getName(), next.getComponent().getClassName());
		// After verification the user goes on to payout setup with the same finish_reg flag as a
		// registration without a code.
		assertEquals("1", next.getStringExtra("finish_reg"));
	}

	@Test
	public void registrationAndPasswordSentWithoutNetworkCanBeSentAgain() throws Exception {
		String network_error = RuntimeEnvironment.getApplication().getString(R.string.network_error);
		// With both endpoints failing, each form shows the network error and re-enables its
		// button.
		ApiServer.down.add("users/reg.php");
		ApiServer.down.add("settings/set_password.php");
		try {
			RegActivity reg = fillRegistration("Ева", newPhone(), "secret1");
			reg.findViewById(R.id.reg_button).performClick();
			TestSupport.await(() -> network_error.equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(reg.findViewById(R.id.reg_button).isEnabled());

			// Reset so that the first toast, which has the same network-error text, cannot satisfy
			// the second wait.
			ShadowToast.reset();
			ApiServer.down.remove("users/reg.php");
			// With the registration endpoint back, newUser can create the user whose password is
			// then sent.
			TestSupport.newUser("Ева");
			SetPasswordActivity set = TestSupport.open(SetPasswordActivity.class, new Intent(reg, SetPasswordActivity.class));
			type(set, R.id.password, "secret1");
			type(set, R.id.repeat_password, "secret1");
			set.findViewById(R.id.save_button).performClick();
			TestSupport.await(() -> network_error.equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(set.findViewById(R.id.save_button).isEnabled());
		} finally {
			// Cleared here as well as in tearDown.
			ApiServer.down.clear();
		}
	}

	@Test
	public void loginFromRegistrationScreenOpensMainWithUsersData() {
		String phone = newPhone();
		RegActivity reg = fillRegistration("Вера", phone, "secret1");
		submit(reg, R.id.reg_button);
		// Wiping the stored token logs the app out, so the main data must come from this login.
		RuntimeEnvironment.getApplication().getSharedPreferences("users_data", Context.MODE_PRIVATE).edit().clear().commit();

		ArrayList<View> found = new ArrayList<>();
		// The login link is found by its text, and the first match is clicked.
		reg.getWindow().getDecorView().findViewsWithText(found, "Войти", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		LoginActivity login = TestSupport.open(LoginActivity.class, TestSupport.nextStarted());
		EditText phoneField = login.findViewById(R.id.telephone_number);
		phoneField.requestFocus();
		// As on the registration form, focus puts in the "+" before the digits.
		phoneField.append(phone);

		type(login, R.id.password, "wrong12");
		login.findViewById(R.id.login_button).performClick();
		// A wrong password only shows a toast, and no screen starts.
		TestSupport.await(() -> "Неверный номер телефона или пароль.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(TestSupport.nextStarted());

		type(login, R.id.password, "secret1");
		Intent next = submit(login, R.id.login_button);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Вера", headerTitle(openMain(next)));
	}

	@Test
	public void userWithoutPasswordIsSentToSetOne() {
		// Registering with an empty password leaves the user without one.
		submit(fillRegistration("Глеб", newPhone(), ""), R.id.reg_button);
		openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		// Main sends such a user on to set a password.
		Intent next = TestSupport.nextStarted();
		assertEquals(SetPasswordActivity.class.getName(), next.getComponent().getClassName());
		SetPasswordActivity set = TestSupport.open(SetPasswordActivity.class, next);

		type(set, R.id.password, "secret1");
		type(set, R.id.repeat_password, "secret2");
		set.findViewById(R.id.save_button).performClick();
		// Mismatched fields are refused before anything is started.
		TestSupport.await(() -> "Пароли не совпадают.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(TestSupport.nextStarted());

		type(set, R.id.repeat_password, "secret1");
		next = submit(set, R.id.save_button);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Глеб", headerTitle(openMain(next)));
		// Once the password is set, main no longer redirects.
		assertNull(TestSupport.nextStarted());
	}

	@Test
	public void payoutSettingsFromDrawerSaveAndLock() throws Exception {
		TestSupport.newUser("Дина");
		MainActivity main = openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		// The drawer item is selected by calling onNavigationItemSelected directly rather than by
		// a tap.
		main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_payments_settings));
		Intent intent = TestSupport.nextStarted();
		PaymentsSettingsActivity payouts = TestSupport.open(PaymentsSettingsActivity.class, intent);
		// Opened from the drawer, payout settings show the up arrow, unlike during registration.
		assertNotEquals(0, payouts.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		TestSupport.await(() -> payouts.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		assertTrue(text(payouts, R.id.description).startsWith("Укажите реквизиты"));

		type(payouts, R.id.qiwi, "+79001112233");
		payouts.findViewById(R.id.save_button).performClick();
		TestSupport.await(() -> "Сохранено".equals(TestSupport.dialogText(R.id.title)));
		// The dialog counts the saved payout details, here one.
		assertTrue(TestSupport.dialogText(R.id.text).startsWith("Сохранено реквизитов: 1."));
		// A saved detail gets its lock icon and has its field disabled, while untouched methods
		// stay editable.
		assertEquals(View.VISIBLE, payouts.findViewById(R.id.icon_lock_qiwi).getVisibility());
		assertFalse(payouts.findViewById(R.id.qiwi).isEnabled());
		assertEquals(View.GONE, payouts.findViewById(R.id.icon_lock_webmoney).getVisibility());

		// Reopening with the same intent reloads the saved value from the server, still locked.
		PaymentsSettingsActivity again = TestSupport.open(PaymentsSettingsActivity.class, intent);
		TestSupport.await(() -> again.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		assertEquals("+79001112233", text(again, R.id.qiwi));
		assertEquals(View.VISIBLE, again.findViewById(R.id.icon_lock_qiwi).getVisibility());
		assertFalse(again.findViewById(R.id.qiwi).isEnabled());
		assertTrue(again.findViewById(R.id.webmoney).isEnabled());
	}

	@Test
	public void payoutSettingsNetworkFailuresShowTheError() throws Exception {
		TestSupport.newUser("Ева");
		String error = RuntimeEnvironment.getApplication().getString(R.string.network_error);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentsSettingsActivity.class);
		// With the payout info endpoint down, the screen shows the error and hides its loader.
		ApiServer.down.add("settings/payments_info.php");
		PaymentsSettingsActivity offline = TestSupport.open(PaymentsSettingsActivity.class, intent);
		TestSupport.await(() -> error.equals(TestSupport.dialogText(R.id.text)));
		assertEquals(View.GONE, offline.findViewById(R.id.content_loader).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();

		ApiServer.down.clear();
		PaymentsSettingsActivity payouts = TestSupport.open(PaymentsSettingsActivity.class, intent);
		TestSupport.await(() -> payouts.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		// Loading succeeded this time, so only the save fails, and the button is enabled again for
		// a retry.
		ApiServer.down.add("settings/update_payments.php");
		payouts.findViewById(R.id.save_button).performClick();
		TestSupport.await(() -> error.equals(TestSupport.dialogText(R.id.text)));
		assertTrue(payouts.findViewById(R.id.save_button).isEnabled());
	}
}
