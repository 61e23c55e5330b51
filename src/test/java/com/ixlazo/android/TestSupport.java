package com.ixlazo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** What the Android host does for the tests: the manifest's providers and the server at api_url. */
final class TestSupport {
	static void startProviders() {
		Robolectric.setupContentProvider(PicassoProvider.class, "com.ixlazo.android.com.squareup.picasso");
	}

	/** Starts the stand-in server at the port api_url names (once per JVM). */
	static ApiServer startServer() {
		String apiUrl = RuntimeEnvironment.getApplication().getString(R.string.api_url);
		return ApiServer.start(Uri.parse(apiUrl).getPort());
	}

	private static int phones = 0;

	/**
	 * Registers a new user with a password through users/reg.php, as RegActivity does, and keeps
	 * its token in `users_data` as the app does after registration. Returns the token.
	 */
	static String newUser(String name) throws Exception {
		startServer();
		Context context = RuntimeEnvironment.getApplication();
		Request request = new Request.Builder().url(context.getString(R.string.api_url) + "/users/reg.php")
				.post(new FormBody.Builder().add("name", name).add("telephone_number", "+7900" + String.format("%06d", System.nanoTime() % 1000000) + (phones++))
						.add("password", "secret1").add("invite_code", "").add("v", "1.0").build()).build();
		String body = new OkHttpClient().newCall(request).execute().body().string();
		String token = ((JSONObject) ((JSONObject) new JSONParser().parse(body)).get("response")).get("access_token").toString();
		context.getSharedPreferences("users_data", Context.MODE_PRIVATE).edit().putString("access_token", token).commit();
		return token;
	}

	/** Opens a screen the way Android does for an intent (created, started, resumed, visible). */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The next activity the app asked Android to start, or null. */
	static Intent nextStarted() {
		return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps the one control on the screen that shows the label, as a user does. */
	static void click(Activity screen, String label) {
		ArrayList<View> found = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(label, 1, found.size());
		found.get(0).performClick();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of a view in the dialog that is showing now (a CustomAlert, say), or null. */
	static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) return null;
		TextView view = dialog.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	/** Runs the main looper until the condition holds (the server answers on OkHttp's threads). */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}
}
