/*
 * Launches the app as a device would and saves its first screen. Under Robolectric with native
 * graphics and a fixed 360×640 dp xhdpi screen, the one test finds the activity through the
 * package manager, draws the settled window into a bitmap and lets printTexts walk the view tree
 * depth-first.
 */
package com.ixlazo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): plays the Android host. It starts the stand-in server, launches the
 * activity that the manifest marks MAIN/LAUNCHER, lets it settle, renders its window to
 * target/screens/start.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		TestSupport.startProviders();
		TestSupport.startServer();
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// resolveActivity gives null when no activity of this package answers MAIN/LAUNCHER, and
		// the next line then fails with a NullPointerException.
		ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(context, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		// Runs the main-thread work queued so far, such as posted callbacks, before the window is
		// drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// The qualifier's 360×640 dp at xhdpi, 2 px per dp, gives a 720×1280 px screen; a zero
		// width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screens/start.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Started " + info.activityInfo.name + ", window saved to " + out);
		printTexts(root);
	}

	private static void printTexts(View view) {
		// An INVISIBLE or GONE view is skipped with all its children, since this return comes
		// before the recursion.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) System.out.println("  " + shown);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
