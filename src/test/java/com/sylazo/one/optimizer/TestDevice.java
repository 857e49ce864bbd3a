/*
 * Sets up and drives the device side of the tests. setUpPhone writes memory, battery and three
 * apps into Robolectric's shadow services, which the app then reads. waitFor and pass advance the
 * main looper and also sleep for real, because the app's timers run on their own threads by the
 * wall clock and post to the main thread. follow turns a recorded start into a running activity,
 * stopTimer cancels an activity's timer, and screenText flattens visible text for printing and
 * assertions.
 */
package com.sylazo.one.optimizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Android does on a phone: the device's memory, battery and installed
 * apps, opening the activities that the app starts, and time for the app's real timers.
 */
final class TestDevice {

	static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A phone with 4 GiB, a quarter of it free, half charged, with three user apps, one a game. */
	static void setUpPhone() {
		setMemory(4096, 1024);
		setBattery(50);
		installApp("com.example.weather", "Weather", false);
		installApp("com.example.racer", "Racer", true);
		installApp("com.example.notes", "Notes", false);
	}

	static void setMemory(long totalMb, long availMb) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// MB to bytes: 1048576 is 1024 × 1024, so 4096 MB is 4294967296 bytes; the long parameters
		// keep this from overflowing int.
		info.totalMem = totalMb * 1048576L;
		info.availMem = availMb * 1048576L;
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
	}

	static void setBattery(int level) {
		shadowOf((BatteryManager) context().getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
	}

	/** Installs a user app with a launcher activity. */
	static void installApp(String packageName, String label, boolean game) {
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = packageName;
		packageInfo.applicationInfo.nonLocalizedLabel = label;
		// Only the category marks an app as a game here; racer is the one game among the three.
		packageInfo.applicationInfo.category = game ? ApplicationInfo.CATEGORY_GAME : ApplicationInfo.CATEGORY_UNDEFINED;
		ShadowPackageManager packageManager = shadowOf(context().getPackageManager());
		packageManager.installPackage(packageInfo);
		packageManager.setApplicationIcon(packageName, new ColorDrawable(game ? Color.RED : Color.BLUE));
		ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
		// A launcher activity with a MAIN/LAUNCHER filter gives the package something to start
		// when the tests launch it.
		packageManager.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(launcher, filter);
	}

	/** Lets real time pass in steps, running what the app's timers post to the main thread, until done. */
	static boolean waitFor(BooleanSupplier done, long millis) {
		// Each step idles the looper for 20 ms and then sleeps 20 ms of real time so that timer
		// threads can post before the next idle; the condition is checked after each idle. With
		// millis 3000 there are at most 150 steps, so at least 3 s of real sleep pass before it
		// returns false.
		for (long waited = 0; waited < millis; waited += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return false;
	}

	static void pass(long millis) {
		// A condition that is never true makes waitFor run its full time.
		waitFor(() -> false, millis);
	}

	/** Opens the activity that from started last, as Android would; null when it started none. */
	static Activity follow(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			// Only explicit intents work: an intent without a component fails here, and a class
			// that is not an Activity makes asSubclass throw.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Stops the activity's timer, which Android ends with the process. */
	static void stopTimer(Activity activity) {
		((Timer) ReflectionHelpers.getField(activity, "timer")).cancel();
	}

	/** The texts of the shown TextViews, in screen order. */
	static String screenText(View view) {
		// A hidden view and everything under it add nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Empty texts are skipped; the others end with " | " as a separator.
			return text.length() == 0 ? "" : text + " | ";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Rows are built from the adapter with a null convertView, so every row is listed,
				// even those off screen, each on its own line.
				text.append("\n     row: ").append(screenText(list.getAdapter().getView(i, null, list)));
			}
			return text.append("\n   ").toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(screenText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}
}
