/*
 * Resolves the app's launcher activity through the package manager as a home screen would, builds
 * and starts that class from the launcher intent, and checks that it is the registration screen.
 * Its name, phone, password and invite-code fields and its register button must all be visible,
 * and the button enabled.
 */
package com.ixlazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void launcherOpensTheRegistrationForm() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// setPackage limits resolution to this app's own activities, so another launcher activity
		// on the device cannot be picked.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

		assertEquals(RegActivity.class, activity.getClass());
		for (int id : new int[] {R.id.name, R.id.telephone_number, R.id.password, R.id.invite_code, R.id.reg_button}) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertTrue(activity.findViewById(R.id.reg_button).isEnabled());
	}
}
