/*
 * Drives one full start-up in Robolectric: the splash is built from a launcher intent, storage is
 * granted when asked, and the test waits up to 15 s for either a started activity or the update
 * buttons, tapping Skip in the second case. TestDevice.follow then opens the started activity,
 * whose dialog and screen are printed. Both activities' timers are cancelled at the end so that
 * the test can finish.
 */
package com.sylazo.one.optimizer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as its launcher icon does and prints what each screen shows. Robolectric is the
 * host here; the user's taps are printed where they happen. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() {
		TestDevice.setUpPhone();

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(TestDevice.context(), SplashActivity.class);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		System.out.println("== Splash (application: " + splash.getApplication().getClass().getSimpleName() + ", crash handler: "
			+ Thread.getDefaultUncaughtExceptionHandler().getClass().getName() + ")");
		answerPermissions(splash);
		// Either outcome ends the wait: a started activity means the splash went on by itself,
		// visible buttons mean a newer version is offered.
		TestDevice.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null || splash.findViewById(AppResources.ViewIds.l_button).getVisibility() == View.VISIBLE, 15000);
		System.out.println("   " + TestDevice.screenText(splash.getWindow().getDecorView()));
		if (shadowOf(splash).peekNextStartedActivity() == null) {
			System.out.println("   (the user taps Skip)");
			splash.findViewById(AppResources.ViewIds.b_skip).performClick();
		}

		Activity main = TestDevice.follow(splash);
		System.out.println("== " + main.getClass().getSimpleName());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("   dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText() + " [OK]");
		answerPermissions(main);
		dialog.dismiss();
		System.out.println("   (the user taps OK)");
		TestDevice.pass(2500);
		System.out.println("   " + TestDevice.screenText(main.getWindow().getDecorView()));
		TestDevice.stopTimer(main);
		TestDevice.stopTimer(splash);
	}

	private static void answerPermissions(Activity activity) {
		// Acts only if the activity asked for a permission. The request's own intent is taken off
		// the queue first, so that the later peek and follow see the activity the app starts; then
		// both permissions are granted and reported with request code 1000.
		if (shadowOf(activity).getLastRequestedPermission() != null) {
			String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			System.out.println("   permission dialog: storage (the user allows it)");
			shadowOf(activity).getNextStartedActivity();
			shadowOf(activity.getApplication()).grantPermissions(permissions);
			activity.onRequestPermissionsResult(1000, permissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		}
	}
}
