package com.ixlazo.android;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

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
