/*
 * Runs MainActivity in Robolectric on the phone TestDevice.setUpPhone sets up, with storage
 * already granted, and checks its views, toasts and shadows. Helpers open the screen and wait for
 * its first RAM figure, select and leave an app, turn High mode on, and read which package was
 * sent to the background or launched. The activity's timers run in real time, so waits go through
 * TestDevice.waitFor, and tearDown cancels the timer of the last screen opened.
 */
package com.sylazo.one.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> screen;
	private MainActivity main;

	@Before
	public void setUp() {
		TestDevice.setUpPhone();
		// Granted before any activity is built, so no test has to answer a permission request.
		shadowOf(TestDevice.context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		// Restores 35 after the tests that lower SDK_INT to 29.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		TestDevice.stopTimer(main);
	}

	private void open(boolean licensed) {
		if (licensed) {
			// Recording the Play Store as installer is what these tests treat as licensed;
			// open(false) leaves no installer and gives the restricted mode that shows "Not
			// available in Restricted version".
			TestDevice.context().getPackageManager().setInstallerPackageName(TestDevice.context().getPackageName(), "com.android.vending");
		}
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		main = screen.get();
		// A non-empty RAM text is taken as the sign that the screen has its first figures; it
		// fails the test after 3 s.
		assertTrue(TestDevice.waitFor(() -> text(AppResources.ViewIds.t_ram).length() > 0, 3000));
	}

	private <T extends View> T view(int id) {
		return main.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private ListView list() {
		return view(AppResources.ViewIds.listapp);
	}

	private String listed(int position) {
		// Adapter rows are maps, and the package name sits under the key "packageApp".
		return ((HashMap<?, ?>) list().getAdapter().getItem(position)).get("packageApp").toString();
	}

	/** Taps the app at position and waits for launch mode. */
	private void select(int position) {
		list().performItemClick(null, position, position);
		assertTrue(TestDevice.waitFor(() -> text(AppResources.ViewIds.t_mode).equals("Launch"), 3000));
	}

	private void back() {
		main.onBackPressed();
		assertTrue(TestDevice.waitFor(() -> text(AppResources.ViewIds.t_launch).equals("Optimize All • "), 3000));
	}

	/** Turns High mode on and waits for the end of the climb, when the switch is enabled again. */
	private Switch highMode() {
		Switch high = view(AppResources.ViewIds.s_highmode);
		high.setChecked(true);
		// Disabled right after turning on shows that the climb started; the climb then gets up to
		// 15 s to finish.
		assertFalse(high.isEnabled());
		assertTrue(TestDevice.waitFor(high::isEnabled, 15000));
		return high;
	}

	/** The exact performance figure shown. */
	private double figure() {
		// Keeps only digits and dots, so a text like "101.25%" gives 101.25.
		return Double.parseDouble(text(AppResources.ViewIds.t_paccurate).replaceAll("[^0-9.]", ""));
	}

	private String killed() {
		// The shadow keeps the last package passed to killBackgroundProcesses, or null when none
		// was.
		return shadowOf((ActivityManager) TestDevice.context().getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
	}

	private String launched() {
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Takes the intent off the queue, so a second call gives the next one or null; the package
		// is read from the intent when set, otherwise from its component.
		return intent == null ? null : intent.getPackage() != null ? intent.getPackage() : intent.getComponent().getPackageName();
	}

	private static File file(String path) throws IOException {
		// Creates an empty file, with its folders, under external storage for the cache tests.
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	@Test
	public void mainScreenShowsMessageWarningUserAppsAndFigures() {
		open(false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, view(AppResources.ViewIds.t_warn).getVisibility());
		assertEquals(3, list().getAdapter().getCount());
		assertEquals("com.example.notes", listed(0));
		assertEquals("com.example.weather", listed(2));
		// 1024 of 4096 MB free and half charge give 25% and performance 12; raising only the
		// battery to 100 gives 50.
		assertEquals(" [1024MB 25%]", text(AppResources.ViewIds.t_ram));
		assertEquals(" [50%]", text(AppResources.ViewIds.t_battery));
		assertEquals("12", text(AppResources.ViewIds.t_performance));
		TestDevice.setBattery(100);
		// The battery text follows within 2.5 s, so it is read again while the screen is open.
		assertTrue(TestDevice.waitFor(() -> text(AppResources.ViewIds.t_battery).equals(" [100%]"), 2500));
		assertEquals("50", text(AppResources.ViewIds.t_performance));
	}

	@Test
	public void optimizeAllKillsBackgroundAppsOnlyWhenMemoryIsLow() {
		open(false);
		view(AppResources.ViewIds.b_launch).performClick();
		// With a quarter of memory free, Optimize All kills background processes and toasts
		// "Optimized".
		assertEquals("Optimized", ShadowToast.getTextOfLatestToast());
		assertNotNull(killed());

		TestDevice.setMemory(4096, 3072);
		assertTrue(TestDevice.waitFor(() -> text(AppResources.ViewIds.t_ram).equals(" [3072MB 76%]"), 2500));
		view(AppResources.ViewIds.b_launch).performClick();
		// Once 3072 MB are free, the toast reports the phone as already optimized.
		assertEquals("Your Phone is Optimized", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gameFilterSwitchesBetweenGamesAndUserApps() {
		open(false);
		Switch filter = view(AppResources.ViewIds.s_gamefilter);
		filter.setChecked(true);
		// The wait takes the switch being enabled again as the end of the list reload.
		assertTrue(TestDevice.waitFor(() -> filter.isEnabled(), 3000));
		assertEquals("Game Mode", text(AppResources.ViewIds.t_mode));
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("com.example.racer", listed(0));

		filter.setChecked(false);
		assertTrue(TestDevice.waitFor(() -> filter.isEnabled(), 3000));
		assertEquals("Fast Mode", text(AppResources.ViewIds.t_mode));
		assertEquals(3, list().getAdapter().getCount());
	}

	@Test
	public void gameModeWithoutGamesShowsAnEmptyList() {
		shadowOf(TestDevice.context().getPackageManager()).removePackage("com.example.racer");
		open(false);
		((Switch) view(AppResources.ViewIds.s_gamefilter)).setChecked(true);
		assertTrue(TestDevice.waitFor(() -> view(AppResources.ViewIds.s_gamefilter).isEnabled(), 3000));
		// ListView.getCount gives 0 even when no adapter is set, which the adapter's count could
		// not.
		assertEquals(0, list().getCount());
	}

	@Test
	public void selectingAnAppNeedsAPlayStoreInstall() {
		open(false);
		list().performItemClick(null, 0, 0);
		assertEquals("Not available in Restricted version", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view(AppResources.ViewIds.l_bottom).getVisibility());

		// The first screen's timer is cancelled here because tearDown only stops the one held in
		// main, which open replaces.
		TestDevice.stopTimer(main);
		open(true);
		assertEquals(View.GONE, view(AppResources.ViewIds.t_warn).getVisibility());
		select(0);
		assertEquals(View.VISIBLE, view(AppResources.ViewIds.ls_more).getVisibility());
		assertEquals("Notes", text(AppResources.ViewIds.t_selectedName));
		assertEquals("com.example.notes", text(AppResources.ViewIds.t_selectedPkg));
		assertEquals("Notes • ", text(AppResources.ViewIds.t_launch));
	}

	@Test
	public void appSwitchesAreSavedPerPackageAndRestored() {
		open(true);
		select(0);
		((Switch) view(AppResources.ViewIds.s_doptimizer)).setChecked(true);
		((Switch) view(AppResources.ViewIds.s_netimizer)).setChecked(true);
		back();
		select(2);
		// Switches turned on for notes at position 0 are off for weather at position 2.
		assertFalse(((Switch) view(AppResources.ViewIds.s_doptimizer)).isChecked());
		assertFalse(((Switch) view(AppResources.ViewIds.s_netimizer)).isChecked());
		back();
		select(0);
		// Back on notes they are on again, so the state is kept per package.
		assertTrue(((Switch) view(AppResources.ViewIds.s_doptimizer)).isChecked());
		assertTrue(((Switch) view(AppResources.ViewIds.s_netimizer)).isChecked());
	}

	@Test
	public void highModeClimbsThenFallsToTheThresholdAndTurnsOff() {
		open(true);
		select(0);
		Switch high = highMode();
		double top = figure();
		assertTrue(top >= 100.75 && top < 102);
		// After the top, the figure must fall within 2.5 s.
		assertTrue(TestDevice.waitFor(() -> figure() < top, 2500));

		// The threshold climbs above the figure: the boost ends and the figure follows it again.
		TestDevice.setMemory(4096, 4096);
		TestDevice.setBattery(100);
		assertTrue(TestDevice.waitFor(() -> !high.isChecked(), 3000));
		// With all 4096 MB free and a full battery the figure settles at 200.
		assertTrue(TestDevice.waitFor(() -> text(AppResources.ViewIds.t_performance).equals("200"), 2500));
	}

	@Test
	public void highModeEndsItsClimbWhenTheThresholdIsAlreadyAt100() {
		// Half of memory free and a full battery are set before the screen opens, so the threshold
		// is already at 100 when the climb starts.
		TestDevice.setMemory(4096, 2048);
		TestDevice.setBattery(100);
		open(true);
		select(0);
		highMode();
		assertTrue(figure() >= 100.75);
	}

	@Test
	public void closingTheMainScreenStopsItsMonitor() {
		open(false);
		// After destroy, a memory change within 2.5 s must not reach the RAM text, which shows
		// that the monitor stopped with the activity.
		screen.destroy();
		TestDevice.setMemory(4096, 2048);
		TestDevice.pass(2500);
		assertEquals(" [1024MB 25%]", text(AppResources.ViewIds.t_ram));
	}

	@Test
	public void launchWithDOptimizerCleansEveryCacheKillsThenStartsTheApp() throws IOException {
		// Caches of apps sorted before, at and after the selected package, so the check covers
		// every folder under Android/data and not only the selected one.
		File[] caches = {file("Android/data/com.example.alpha/cache/a.tmp"), file("Android/data/com.example.notes/cache/n.tmp"),
			file("Android/data/com.example.zulu/cache/z.tmp")};
		File kept = file("Android/data/com.example.notes/files/keep.txt");
		open(true);
		select(0);
		((Switch) view(AppResources.ViewIds.s_doptimizer)).setChecked(true);
		// Each launch test lowers SDK_INT to 29 before tapping Launch; tearDown sets it back.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
		view(AppResources.ViewIds.b_launch).performClick();
		for (File cache : caches) {
			// Whole cache folders go, not only their files, while the files folder of the same app
			// stays.
			assertFalse(cache.getParentFile().exists());
		}
		assertTrue(kept.exists());
		assertTrue(ShadowToast.showedToast("Cleaned"));
		// The selected app is not killed, and it is not started at once: its launch comes with the
		// later "Optimized" toast within 2 s.
		assertNotEquals("com.example.notes", killed());
		assertNull(launched());
		assertTrue(TestDevice.waitFor(() -> "Optimized".equals(ShadowToast.getTextOfLatestToast()), 2000));
		assertEquals("com.example.notes", launched());
	}

	@Test
	public void launchDuringABoostKeepsTheSelectedAppsCache() throws IOException {
		File other = file("Android/data/com.example.alpha/cache/a.tmp");
		File own = file("Android/data/com.example.notes/cache/n.tmp");
		TestDevice.setMemory(4096, 3072);
		open(true);
		select(0);
		highMode();
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
		view(AppResources.ViewIds.b_launch).performClick();
		// During a boost the other apps' caches are cleaned but the selected app's cache stays;
		// the app starts at once and the toast reports the phone as already optimized since 3072
		// MB are free.
		assertFalse(other.exists());
		assertTrue(own.exists());
		assertEquals("com.example.notes", launched());
		assertEquals("Your Phone is Optimized", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launchWithNoAppDataFolderStillStartsTheApp() {
		TestDevice.setMemory(4096, 3072);
		open(true);
		select(0);
		((Switch) view(AppResources.ViewIds.s_doptimizer)).setChecked(true);
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
		view(AppResources.ViewIds.b_launch).performClick();
		assertEquals("com.example.notes", launched());
	}

	@Test
	public void longPressKillsBackgroundAppsThenLaunchesASecondLater() {
		open(false);
		// The listener must return true to consume the long press; row 2 is weather, which is
		// spared while another background app is killed, and its launch follows within 2 s.
		assertTrue(list().getOnItemLongClickListener().onItemLongClick(list(), null, 2, 2));
		assertNotEquals("com.example.weather", killed());
		assertNotNull(killed());
		assertNull(launched());
		assertTrue(TestDevice.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 2000));
		assertEquals("com.example.weather", launched());
	}

	@Test
	public void backClosesThePanelThenSendsTheTaskBack() {
		open(true);
		select(0);
		main.onBackPressed();
		// The first back only closes the panel and brings the list back in Fast Mode without
		// leaving the screen.
		assertEquals(View.GONE, view(AppResources.ViewIds.ls_more).getVisibility());
		assertFalse(shadowOf(main).isTaskMovedToBack());
		assertTrue(TestDevice.waitFor(() -> text(AppResources.ViewIds.t_mode).equals("Fast Mode"), 3000));
		assertEquals("Optimize All • ", text(AppResources.ViewIds.t_launch));
		assertEquals(View.GONE, view(AppResources.ViewIds.l_bottom).getVisibility());
		assertTrue(list().isEnabled());

		// With the panel closed, back moves the task to the back instead of finishing.
		main.onBackPressed();
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}
}
