/*
 * MainActivity is the one screen of a booster app: it lists installed apps, kills other apps'
 * background processes, deletes per-app cache folders under shared storage, and shows memory,
 * battery and a derived performance figure. One java.util.Timer runs every delayed step, and each
 * task posts its work back to the UI thread with runOnUiThread. A memory monitor ticks each second
 * and turns memory and battery readings into threshold, which the boost animation climbs away from
 * and then falls back to. Selecting an app opens a per-app panel whose switches persist under keys
 * built from the package name. launchMode and isBusy decide what the launch button, list taps and
 * Back do.
 */
package com.sylazo.one.optimizer;

import KILLING.QUEEN.ALEXALIZA.Dlg;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	
	private ImageView fastIcon;
	private ImageView filterIcon;
	private ImageView netimizerIcon;
	private ImageView selectedIcon;
	private ImageView dOptimizerIcon;
	private ImageView highModeIcon;

	private ListView appList;
	
	private LinearLayout launchButton;
	private LinearLayout topLayout;
	private LinearLayout bottomLayout;
	private LinearLayout warnLayout;
	private LinearLayout spaceLayout;
	private LinearLayout gameFilterLayout;
	private LinearLayout performLayout;
	private LinearLayout moreLayout;
	private LinearLayout moreListLayout;
	private LinearLayout selectedLayout;
	private LinearLayout selectedInfoLayout;
	private LinearLayout netimizerLayout;
	private LinearLayout netimizerInfoLayout;
	private LinearLayout dOptimizerLayout;
	private LinearLayout dOptimizerInfoLayout;
	private LinearLayout highModeLayout;
	private LinearLayout highModeInfoLayout;
	
	private RelativeLayout mainLayout;
	private RelativeLayout titleLayout;
	
	private TextView launchText;
	private TextView modeText;
	private TextView warnText;
	private TextView titleText;
	private TextView performanceText;
	private TextView accurateText;
	private TextView ramText;
	private TextView batteryText;
	private TextView netimizerText;
	private TextView netimizerDescText;
	private TextView dOptimizerText;
	private TextView dOptimizerDescText;
	private TextView highModeText;
	private TextView highModeDescText;
	private TextView selectedNameText;
	private TextView selectedPkgText;
	
	private Switch gameFilterSwitch;
	private Switch netimizerSwitch;
	private Switch dOptimizerSwitch;
	private Switch highModeSwitch;
	
	private Vibrator vibrator;
	/**
	 * Shared by every delayed step and by both repeating tasks, all on its single background
	 * thread; onDestroy cancels it, and a cancelled Timer takes no further schedules.
	 */
	private Timer timer = new Timer();
	/**
	 * Each chained step overwrites this field before scheduling, so it only refers to the most
	 * recently created one-shot step.
	 */
	private TimerTask pendingTask = null;
	/**
	 * Repeating monitor task; startMemoryMonitor cancels the old one before making a new one, so
	 * at most one monitor instance ticks through this field.
	 */
	private TimerTask memoryTask = null;
	/**
	 * Repeating climb task for the boost animation; it cancels itself once currentPercent reaches
	 * 100.75.
	 */
	private TimerTask progressTask = null;
	private SharedPreferences prefs;

	private boolean pendingFlag = false;
	/**
	 * True while the per-app panel is open; it turns the launch button into "launch selected app",
	 * blocks list taps and makes Back close the panel instead of backgrounding the task.
	 */
	private boolean launchMode = false;
	/**
	 * True during the fall-back phase after a boost climb; it makes the monitor decrement
	 * currentPercent instead of resetting it, and makes cleanCache spare the selected app's
	 * folders.
	 */
	private boolean isBoosting;
	/**
	 * True from the moment the high-mode switch is checked until the climb finishes; the launch
	 * button and Back ignore input while it is set.
	 */
	private boolean isBusy;
	private boolean isLicensed;
	
	private HashMap<String, Object> extras = new HashMap<String, Object>();
	/**
	 * Rows for the list, each map holding "nameApp" (label) and "packageApp" (package name); the
	 * adapter keeps a reference to this same list, so loadApps clearing it also empties the bound
	 * adapter.
	 */
	private ArrayList<HashMap<String, Object>> appEntries = new ArrayList<HashMap<String, Object>>();
	/**
	 * Empty until an app is picked; it is the prefix of the per-app preference keys and the name
	 * spared by killBackgroundApps and the boosted cache walk.
	 */
	private String selectedPackage = "";
	private String selectedAppName = "";
	/**
	 * Available memory as a whole percent of total, refreshed each monitor tick; below 45 the
	 * launch button kills background processes first.
	 */
	private double memoryPercent = 0;
	/**
	 * Derived in the monitor as 2 × battery² × availMB / totalMB / 100; the climb starts from it
	 * and the fall-back stops at it.
	 */
	private double threshold = 0;
	private double batteryLevel = 0;
	/**
	 * Shown performance value; outside a boost the monitor sets it to threshold each tick, the
	 * climb adds 0.1 per step and the fall-back subtracts.
	 */
	private double currentPercent = 0;
	/**
	 * Milliseconds per 0.1 step so the climb from threshold to 100 spans about 5000 ms.
	 */
	private double stepDelay = 0;
	/**
	 * Guards the end of the climb so its completion work (re-enabling controls, entering the
	 * fall-back) runs once even if another step fires after cancel.
	 */
	private boolean isRising = false;
	/**
	 * Cursor of the recursive cache walk; cleanCache sets it to -1 before each walk.
	 */
	private int index = 0;
	/**
	 * Cursor of the recursive delete pass over cacheTargets.
	 */
	private int deleteIndex = 0;
	/**
	 * Directories found under Android/data for the current clean; cleared at the start and end of
	 * each clean.
	 */
	private ArrayList<String> cacheDirs = new ArrayList<String>();
	/**
	 * Cache folders chosen for deletion, each being an entry of cacheDirs plus "/cache".
	 */
	private ArrayList<String> cacheTargets = new ArrayList<String>();
	private String lastMsg = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Dlg.ShowMyMsg(this);

		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutIds.main);
		initViews(savedInstanceState);

		// Runtime storage permissions exist only from API 23; on older systems they are granted at
		// install, so setupUi runs directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// request permission
			if ((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == 
				PackageManager.PERMISSION_DENIED) || (
					checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == 
					PackageManager.PERMISSION_DENIED)) {
				requestPermissions(
					new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, 1000);
				
				// Setup is deferred to onRequestPermissionsResult, so the list and monitor start
				// only after the dialog closes.
				return;
			}
		}
		setupUi();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Setup runs for this request whatever the user chose; the grant results are not checked.
		if (requestCode == 1000) {
			setupUi();
		}
	}
	
	/**
	 * Binds every view field and attaches all listeners; it must run before setupUi, which reads
	 * these fields, and savedInstanceState is not used.
	 */
	private void initViews(Bundle savedInstanceState) {
		mainLayout = findViewById(AppResources.ViewIds.main);
		launchButton = findViewById(AppResources.ViewIds.b_launch);
		topLayout = findViewById(AppResources.ViewIds.l_top);
		bottomLayout = findViewById(AppResources.ViewIds.l_bottom);
		launchText = findViewById(AppResources.ViewIds.t_launch);
		modeText = findViewById(AppResources.ViewIds.t_mode);
		titleLayout = findViewById(AppResources.ViewIds.l_title);
		appList = findViewById(AppResources.ViewIds.listapp);
		warnLayout = findViewById(AppResources.ViewIds.l_warn);
		gameFilterLayout = findViewById(AppResources.ViewIds.l_gamefilter);
		titleText = findViewById(AppResources.ViewIds.t_title);
		warnText = findViewById(AppResources.ViewIds.t_warn);
		filterIcon = findViewById(AppResources.ViewIds.i_filter);
		spaceLayout = findViewById(AppResources.ViewIds.l_space);
		gameFilterSwitch = findViewById(AppResources.ViewIds.s_gamefilter);
		performLayout = findViewById(AppResources.ViewIds.l_perform);
		moreLayout = findViewById(AppResources.ViewIds.l_more);
		accurateText = findViewById(AppResources.ViewIds.t_paccurate);
		ramText = findViewById(AppResources.ViewIds.t_ram);
		batteryText = findViewById(AppResources.ViewIds.t_battery);
		moreListLayout = findViewById(AppResources.ViewIds.ls_more);
		selectedLayout = findViewById(AppResources.ViewIds.l_selected);
		highModeLayout = findViewById(AppResources.ViewIds.l_highmode);
		dOptimizerLayout = findViewById(AppResources.ViewIds.l_doptimizer);
		netimizerLayout = findViewById(AppResources.ViewIds.l_netimizer);
		selectedIcon = findViewById(AppResources.ViewIds.i_selectedIcon);
		selectedInfoLayout  = findViewById(AppResources.ViewIds.lt_selected);
		performanceText = findViewById(AppResources.ViewIds.t_performance);
		fastIcon = findViewById(AppResources.ViewIds.i_fast);
		selectedNameText = findViewById(AppResources.ViewIds.t_selectedName);
		selectedPkgText = findViewById(AppResources.ViewIds.t_selectedPkg);
		highModeIcon = findViewById(AppResources.ViewIds.i_highmode);
		highModeInfoLayout = findViewById(AppResources.ViewIds.lt_highmode);
		highModeSwitch = findViewById(AppResources.ViewIds.s_highmode);
		highModeText = findViewById(AppResources.ViewIds.t_highmode);
		highModeDescText = findViewById(AppResources.ViewIds.t_ihighmode);
		dOptimizerIcon = findViewById(AppResources.ViewIds.i_doptimizer);
		dOptimizerInfoLayout = findViewById(AppResources.ViewIds.lt_doptimizer);
		dOptimizerSwitch = findViewById(AppResources.ViewIds.s_doptimizer);
		dOptimizerText = findViewById(AppResources.ViewIds.t_doptimizer);
		dOptimizerDescText = findViewById(AppResources.ViewIds.t_idoptimizer);
		netimizerIcon = findViewById(AppResources.ViewIds.i_netimizer);
		netimizerInfoLayout = findViewById(AppResources.ViewIds.lt_netimizer);
		netimizerSwitch = findViewById(AppResources.ViewIds.s_netimizer);
		netimizerText = findViewById(AppResources.ViewIds.t_netimizer);
		netimizerDescText = findViewById(AppResources.ViewIds.t_inetimizer);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Holds the per-app flags under "<package>.doptimizer" and "<package>.netimizer", with "1"
		// meaning on and "" meaning off.
		prefs = getSharedPreferences("settings", Activity.MODE_PRIVATE);
		
		
		/**
		 * optimizes the phone, or launches the selected app after optimizing
		 */
			launchButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					// With the panel open the button launches the selected app; otherwise it only
					// optimizes.
					if (launchMode) {
						// Input is ignored while a boost climb is running.
						if (isBusy) {
							
						} else {
							vibrator.vibrate(100);

							// Cache is cleaned when the selected app's flag is "1" or a fall-back
							// phase is active; both checks use the package chosen when the panel
							// opened.
							if (prefs.getString(selectedPackage.concat(".doptimizer"), "").equals("1") || isBoosting) {
								cleanCache();

								AppUtils.showToast(
								getApplicationContext(),
								"Cleaned");
							}
							// memoryPercent is the free share, so under 45 percent free the button
							// kills processes and waits 1 s before launching; at 45 or more it
							// launches at once.
							if (memoryPercent < 45) {
								killBackgroundApps();
								// The 1 s delay lets the kills land before the chosen app starts;
								// a package with no launch intent is skipped and only the toast
								// shows.
								pendingTask = new TimerTask(){
									@Override
									public void run() {
										runOnUiThread(new Runnable(){
											@Override
											public void run() {
												Intent launchAppIntent = getPackageManager().getLaunchIntentForPackage(selectedPackage);
												if (launchAppIntent != null) {
													startActivity(launchAppIntent);
												}

												AppUtils.showToast(
													getApplicationContext(),
													"Optimized");
											}});
									}};
								timer.schedule(pendingTask, 1000);
							} else {
								Intent launchAppIntent = getPackageManager().getLaunchIntentForPackage(selectedPackage);
								if (launchAppIntent != null) {
									startActivity(launchAppIntent);
								}

								AppUtils.showToast(
									getApplicationContext(),
									"Your Phone is Optimized");
							}

						}

					} else {
						// Outside launch mode there is no selected-app launch; the same 45 percent
						// rule decides whether processes are killed.
						vibrator.vibrate(100);
						if (memoryPercent < 45) {
							killBackgroundApps();

							AppUtils.showToast(
								getApplicationContext(),
								"Optimized");
						} else {
							AppUtils.showToast(
								getApplicationContext(),
								"Your Phone is Optimized");
						}
					}
				}});
		
		/**
		 * selects an app and shows its options panel
		 */
		appList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				// Opening the panel needs a licensed install; otherwise the tap only vibrates and
				// toasts.
				if (isLicensedInstall()) {
					if (launchMode) {

					} else {
						vibrator.vibrate(100);
						// If the package is gone by now, the tap does nothing.
						try {
							final PackageManager apkManager = getPackageManager();
							// The icon lookup comes first, so if the package was removed since
							// listing, selection and panel are left unchanged.
							Drawable icon = apkManager.getApplicationIcon(appEntries.get(position).get("packageApp").toString());
							selectedIcon.setImageDrawable(icon);
							selectedPackage = appEntries.get(position).get("packageApp").toString();
							selectedAppName = appEntries.get(position).get("nameApp").toString();
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
							return;
						}
						// Called after selectedPackage is updated, so the switch listeners it may
						// fire write to the new package's keys, and they write back the values
						// just read.
						loadSwitchStates();
						selectedNameText.setText(selectedAppName);
						selectedPkgText.setText(selectedPackage);
						// Both inputs stay disabled until Back closes the panel, which stops a
						// second selection while the steps below run.
						gameFilterSwitch.setEnabled(false);
						appList.setEnabled(false);

						animateLayout(mainLayout, 500);
						bottomLayout.setVisibility(View.VISIBLE);
						// Opens the panel in three steps 500 ms apart: bottom area now, option
						// list after 500 ms, launch label and launchMode after 1000 ms; until the
						// last step Back still backgrounds the task.
						pendingTask = new TimerTask(){@Override public void run() { runOnUiThread(new Runnable(){ 
																				@Override
																				public void run() {
																					animateLayout(moreLayout, 500);
																					moreListLayout.setVisibility(View.VISIBLE);
																					pendingTask = new TimerTask(){@Override public void run() { runOnUiThread(new Runnable(){
																							@Override
																							public void run() {
																								animateLayout(launchButton, 500);
																								launchText.setText(selectedAppName.concat(" • "));
																								modeText.setText("Launch");
																								launchMode = true;
																							}});
											}};
										timer.schedule(pendingTask, 500);
								}
							});
						}};
						timer.schedule(pendingTask, 500);
					}
				} else {
					// Unlicensed installs get this toast instead of the panel.
					vibrator.vibrate(100);

					AppUtils.showToast(
						getApplicationContext(),
						"Not available in Restricted version");
				}
			}
		});

		/**
		 * to launch selected app after killing background processes
		 * */
		appList.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
				// Long press is ignored while the panel is open; unlike a tap it does not check
				// the license.
				if (launchMode) {

				} else {
					vibrator.vibrate(100);
					try {
						final PackageManager apkManager = getPackageManager();
						Drawable icon = apkManager.getApplicationIcon(appEntries.get(position).get("packageApp").toString());
						selectedIcon.setImageDrawable(icon);
						selectedPackage = appEntries.get(position).get("packageApp").toString();
						selectedAppName = appEntries.get(position).get("nameApp").toString();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}	
					loadSwitchStates();
					// Kills here regardless of the launch button's rule; killBackgroundApps still
					// checks the 45 percent limit itself.
					killBackgroundApps();
					// Launches after 1 s so the kills complete first; no panel opens and
					// launchMode stays false.
					pendingTask = new TimerTask(){@Override
																									 public void run() { runOnUiThread(new Runnable(){
													@Override
													public void run() {
														Intent launchAppIntent = getPackageManager().getLaunchIntentForPackage(selectedPackage);
														if (launchAppIntent != null) {
															startActivity(launchAppIntent);
														}
													}});
									}};
								timer.schedule(pendingTask, 1000);
				}
				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
		});

		/**
		 * to detect user input for filter game mode and fast mode
		 * */
		gameFilterSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Both branches do the same three steps and differ only in icon and mode label:
				// hide the list, set the label after 500 ms, reload and show after 1000 ms; the
				// switch stays disabled meanwhile so toggles cannot overlap.
				if (checked) {
					gameFilterSwitch.setEnabled(false);
					animateLayout(topLayout, 500);
					appList.setVisibility(View.INVISIBLE);
					filterIcon.setImageResource(AppResources.DrawableIds.ic_game);
					pendingTask = new TimerTask(){@Override public void run() { runOnUiThread(new Runnable(){
																				@Override
																				public void run() {
																					animateLayout(launchButton, 500);
																					modeText.setText("Game Mode");
																					pendingTask = new TimerTask(){@Override public void run() { runOnUiThread(new Runnable(){
																							@Override
																							public void run() {
																								// loadApps reads the switch state itself, so the
																								// reload picks game or user apps from the new
																								// position.
																								loadApps();

																								gameFilterSwitch.setEnabled(true);
																								animateLayout(topLayout, 500);
																								appList.setVisibility(View.VISIBLE);
																							}});
											}};
										timer.schedule(pendingTask, 500);
								}
							});
						}};
						timer.schedule(pendingTask, 500);
				} else {
					gameFilterSwitch.setEnabled(false);
					
					animateLayout(topLayout, 500);
					appList.setVisibility(View.INVISIBLE);
					filterIcon.setImageResource(AppResources.DrawableIds.ic_app);
					pendingTask = new TimerTask(){@Override public void run() { runOnUiThread(new Runnable(){
																				@Override
																				public void run() {
																					animateLayout(launchButton, 500);
																					modeText.setText("Fast Mode");
																					pendingTask = new TimerTask(){@Override public void run() { runOnUiThread(new Runnable(){
																							@Override
																							public void run() {
																								loadApps();

																								gameFilterSwitch.setEnabled(true);
																								animateLayout(topLayout, 500);
																								appList.setVisibility(View.VISIBLE);
																							}});
											}};
										timer.schedule(pendingTask, 500);
								}
							});
						}};
						timer.schedule(pendingTask, 500);
				}
			}
		});

		highModeSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (checked) {
					// Marks busy and disables both controls before the climb, so the launch button
					// and Back ignore input until the climb ends.
					isBusy = true;
					highModeSwitch.setEnabled(false);
					launchButton.setEnabled(false);

					startBoostAnimation();
				} else {
					// Fires both on user uncheck and when the monitor unchecks the switch after
					// the fall-back, ending any fall-back in progress.
					isBoosting  = false;
				}
			}
		});
		dOptimizerSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					if (checked) {
						// commit() writes synchronously, so a launch right after toggling sees the
						// new value.
						prefs.edit().putString(selectedPackage.concat(".doptimizer"), "1").commit();
					} else {
						prefs.edit().putString(selectedPackage.concat(".doptimizer"), "").commit();
					}
				}
			});
		netimizerSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					if (checked) {
						prefs.edit().putString(selectedPackage.concat(".netimizer"), "1").commit(); 
					
					} else { 
						prefs.edit().putString(selectedPackage.concat(".netimizer"), "").commit();
					}
				}
			});
	}
	
	/**
	 * Styles the views, shows the warning for non-licensed installs, then fills the list, starts
	 * the monitor and applies fonts; it needs initViews to have run.
	 */
	private void setupUi() {
		final GradientDrawable warnBackground = new GradientDrawable();
			warnBackground.setCornerRadius(90);
			warnBackground.setColor(0xFFFF8A65);
			warnText.setBackground(warnBackground);
			
		// Resetting the cached flag makes the check below ask the package manager.
		isLicensed = false;
		if (isLicensedInstall()) {
		    warnText.setVisibility(View.GONE);
		} else {
		warnText.setVisibility(View.VISIBLE);
		}

		selectedIcon.setClipToOutline(true);
		highModeLayout.setClipToOutline(true);
		dOptimizerLayout.setClipToOutline(true);
		netimizerLayout.setClipToOutline(true);

		// A ripple in a fixed half-transparent grey over the button's own drawable; the empty
		// state set applies that colour in every state.
		RippleDrawable rippleMain =
		new RippleDrawable(
						new ColorStateList(
							new int[][] { new int[] { } }, new int[] {
							Color.parseColor("#80D5D5D5"),
						}
							),
						getResources().getDrawable(
							AppResources.DrawableIds.style_lboost),
						null
		);
		launchButton.setBackground(rippleMain);

		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setNavigationBarColor(Color.parseColor("#FFFFFFFF"));
		}
		// Order matters: the monitor is started here, and startBoostAnimation cancels memoryTask,
		// so the monitor must exist before the high-mode switch is used.
		loadApps();
		startMemoryMonitor();
		applyFonts();
	}
	
	/**
	 * Rebuilds appEntries from installed packages, keeping games when the filter switch is checked
	 * and otherwise non-system apps other than this one.
	 */
	public void loadApps() {
		appEntries.clear();
		final PackageManager packageManager = getPackageManager();

		List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(
            PackageManager.GET_META_DATA);

		Iterator<ApplicationInfo> iterator = installedApps.iterator();

        while (iterator.hasNext()) {

            ApplicationInfo app = iterator.next();
			// The filter is read per package, so every package in one reload is judged by the same
			// switch state.
			if (gameFilterSwitch.isChecked()) {
				if (isGameApp(app.packageName)) {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("nameApp", packageManager.getApplicationLabel(app).toString());
					data.put("packageApp", app.packageName);
					appEntries.add(data);

					// The list is re-sorted and a new adapter bound after every match, so the rows
					// stay sorted by label at each step.
					AppUtils.sortByKey(appEntries, "nameApp", false, true);

					MainActivity.this.appList.setAdapter(new AppListAdapter(appEntries));
					((BaseAdapter) MainActivity.this.appList.getAdapter()).notifyDataSetChanged();
				}
			} else {
	
				if (isUserApp(app.packageName)) {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("nameApp", packageManager.getApplicationLabel(app).toString());
					data.put("packageApp", app.packageName);
					appEntries.add(data);

					AppUtils.sortByKey(appEntries, "nameApp", false, true);

					MainActivity.this.appList.setAdapter(new AppListAdapter(appEntries));
					((BaseAdapter) MainActivity.this.appList.getAdapter()).notifyDataSetChanged();
				}
			}
        }
		// Rebound after the loop too, so a reload without any match shows the emptied list.
		MainActivity.this.appList.setAdapter(new AppListAdapter(appEntries));
	}
	
	/**
	 * Starts an AutoTransition on the given container so its next layout changes animate; duration
	 * is in milliseconds, e.g. 500 becomes 500L.
	 */
	public void animateLayout(View view, double duration) {
		
		try {
			// view must be a LinearLayout or a RelativeLayout. A ClassCastException on the first cast
			// selects the second, and any other view type throws from the catch.
			final LinearLayout linearLayout = (LinearLayout) view;
			AutoTransition autoTransition = new AutoTransition();
			// The transition applies to changes made after this call in the same frame, so callers
			// change visibility or text right after calling.
			autoTransition.setDuration((long) duration);
			autoTransition.setInterpolator(new DecelerateInterpolator());
			TransitionManager.beginDelayedTransition(linearLayout, autoTransition);
		} catch (Exception e) {
			final RelativeLayout relativeLayout = (RelativeLayout) view;
			AutoTransition autoTransition = new AutoTransition();
			autoTransition.setDuration((long) duration);
			autoTransition.setInterpolator(new DecelerateInterpolator());
			TransitionManager.beginDelayedTransition(relativeLayout, autoTransition);
		}
	}
	
	/**
	 * Adapter over a shared list of app maps; each row shows icon, label and package name with a
	 * ripple background.
	 */
	public class AppListAdapter extends BaseAdapter {
		/**
		 * Same list object as appEntries, not a copy.
		 */
		ArrayList<HashMap<String, Object>> entries;
		public AppListAdapter(ArrayList<HashMap<String, Object>> entries) {
			this.entries = entries;
		}
		
		public HashMap<String, Object> getEntry(int i) {
			return entries.get(i);
		}

		@Override
		public int getCount() {
			return entries.size();
		}
		
		@Override
		public Object getItem(int position) {
			return getEntry(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, since rows have no stable key.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inf = (LayoutInflater) MainActivity.this.getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row is reused as-is and only its content is reset below.
			if (convertView == null) { convertView = inf.inflate(AppResources.LayoutIds.l_list, null); }
			final LinearLayout l_info = convertView.findViewById(AppResources.ViewIds.l_info);
			final ImageView i_apk  = convertView.findViewById(AppResources.ViewIds.i_apk);
			final LinearLayout lt_info  = convertView.findViewById(AppResources.ViewIds.lt_info);
			final TextView t_name  = convertView.findViewById(AppResources.ViewIds.t_name);
			final TextView t_pkg  = convertView.findViewById(AppResources.ViewIds.t_pkg);

				// The fonts are loaded from assets again on every bind.
				t_name.setTypeface(
					Typeface.createFromAsset(
						getAssets(),
						"fonts/sfbold.ttf"), Typeface.NORMAL);
			
				t_pkg.setTypeface(
					Typeface.createFromAsset(
						getAssets(),
						"fonts/sfregular.ttf"), Typeface.NORMAL);
			
			RippleDrawable rippleInfo =
					new RippleDrawable(
						new ColorStateList(
							new int[][] { new int[] { } }, new int[] {
								Color.parseColor("#802196F3"),
							}
						),
						getResources().getDrawable(
							AppResources.DrawableIds.style_layout),
						null
					);
			l_info.setBackground(rippleInfo);
			l_info.setClipToOutline(true);
			i_apk.setClipToOutline(true);
			// Icon, label and package text are set together only when the icon lookup succeeds; on
			// a missing package the row keeps whatever it showed before.
			try {

			final PackageManager apkManager = getPackageManager();
					Drawable icon = apkManager.getApplicationIcon(entries.get(position).get("packageApp").toString());
					i_apk.setImageDrawable(icon);
					t_name.setText(entries.get(position).get("nameApp").toString());
					t_pkg.setText(entries.get(position).get("packageApp").toString());

			
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
	
	/**
	 * Returns true for games, using the category field from API 26 and the older game flag below
	 * that; an unknown package gives false.
	 */
	public boolean isGameApp(String packageName) {
        final PackageManager pm = getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(packageName, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return appInfo.category == ApplicationInfo.CATEGORY_GAME;
            } else {
				return (appInfo.flags & ApplicationInfo.FLAG_IS_GAME) ==
                    ApplicationInfo.FLAG_IS_GAME;
			}
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Util", "Package info not found for name: " + packageName, e);
			
            return false;
        }
    }

	/**
	 * Starts a 1 s repeating task that reads memory and battery, updates the labels, and either
	 * sets currentPercent to threshold or, during a fall-back, lowers it.
	 */
	public void startMemoryMonitor() {
		// Cancelling first keeps two monitors from ticking at once when this is called again after
		// a boost.
		if (memoryTask != null) {
			memoryTask.cancel();
		}

	memoryTask = new TimerTask() {
    @Override
    public void run() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Retrieve Device Memory Info
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

                ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(mi);

                // Both sizes are whole MiB by integer division, e.g. 4,194,304,000 bytes total
                // gives 4000.
                Long totalMemMB = mi.totalMem / 1048576L;
                Long availMemMB = mi.availMem / 1048576L;
                // Total bytes divided by 100 MiB gives one percent of total in MiB, e.g. 4000 MiB
                // total gives 40.
                long onePercentMB = (mi.totalMem / 104857600L);
                // Integer division truncates, e.g. 1000 MiB free over 40 gives 25.
                Long availMemPct = availMemMB / onePercentMB;

				memoryPercent = availMemPct;

                ramText.setText(" [".
					concat(String.valueOf(availMemMB.intValue()).
						concat("MB ".concat(String.valueOf(availMemPct).
											concat("%]")))));

                BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
                // Battery charge in percent, 0 to 100.
                batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                
				// With 4000 MiB total and battery 50, baseVal = 4000 / 100 = 40; totalMemMB is a
				// Long, so the division runs in double.
				Double baseVal = (totalMemMB/(batteryLevel * 2));
				// Continuing the example with 1000 MiB free: 1000 × 50 / 40 = 1250.
				Double ghighVal = availMemMB * batteryLevel / baseVal; 
				
				// 1250 / 100 gives a threshold of 12.5, which equals 2 × 50² × 1000 / 4000 / 100.
				threshold = (ghighVal/100);
				
                batteryText.setText(" [".concat(String.valueOf((long) batteryLevel).concat("%]")));

				animateLayout(selectedLayout, 500);
				// The subtracted step reduces to 1 / batteryLevel per tick: at battery 50, 200/50
				// = 4, /0.02 = 200, /100 = 2, ×50 = 100, ×50 = 5000, 100/5000 = 0.02, so one point
				// takes 50 s.
				if (isBoosting) {
					// while boosting, the shown performance falls back towards the threshold
					currentPercent -= 100/(batteryLevel * (batteryLevel *(((200/batteryLevel)/0.02) / 100)));
					 performanceText.setText(String.valueOf((long)currentPercent));

					 accurateText.setText(" [".concat(String.valueOf(currentPercent).concat("%]")));
					 
					 if (currentPercent <= threshold) {
						 isBoosting = false;

						 // The monitor stops itself here and is restarted 1 s later, after the
						 // switch is unchecked, so the restart begins with isBoosting false.
						 memoryTask.cancel();

						 pendingTask = new TimerTask(){@Override public void run() { runOnUiThread(new Runnable(){
							 @Override
							 public void run() {
								// This uncheck fires the switch listener's else branch, which
								// clears isBoosting again.
								highModeSwitch.setChecked(false);

								startMemoryMonitor();

							 }});
						 }};
						 timer.schedule(pendingTask, 1000);
						 
					 }
				} else {

					// Outside a boost the shown value follows threshold each second, so a later
					// climb starts from the current threshold.
					currentPercent = threshold;

				 performanceText.setText(String.valueOf((long)currentPercent));

				 accurateText.setText(" [".concat(String.valueOf(currentPercent).concat("%]")));
				}
            }});
    }};
    // Runs at once and then every 1000 ms.
    timer.scheduleAtFixedRate(memoryTask, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the monitor and any pending step with the screen.
		timer.cancel();
	}

	@Override
	public void onBackPressed() {
		// With the panel open Back closes it unless a boost climb is running; with it closed the
		// task goes to the background.
		if (launchMode) {
			if (isBusy) {

			} else {
				// Reverses the opening steps: option list now, bottom area after 1000 ms, labels
				// and launchMode after 1500 ms; list and filter stay disabled until the last step.
				animateLayout(moreLayout, 500);
				moreListLayout.setVisibility(View.GONE);
				pendingTask = new TimerTask(){@Override public void run() { runOnUiThread(new Runnable(){
																			@Override
																			public void run() {
																				animateLayout(mainLayout, 500);
																				bottomLayout.setVisibility(View.GONE);
																				pendingTask = new TimerTask(){
																					@Override
																					public void run() { runOnUiThread(new Runnable(){
																								@Override
																								public void run() {
																									animateLayout(launchButton, 500);
																									launchText.setText("Optimize All • ");

																									// The label is rebuilt from the filter switch, since
																									// the panel replaced it with "Launch".
																									if (gameFilterSwitch.isChecked()) {
																										modeText.setText("Game Mode");
																									} else {
																										modeText.setText("Fast Mode");
																									}

																									launchMode = false;
																									gameFilterSwitch.setEnabled(true);
																									appList.setEnabled(true);
																								}});
																				}};
																			timer.schedule(pendingTask, 500);

												}
											});
							}};
					timer.schedule(pendingTask, 1000);

			}
		} else {
			// Moves the whole task back instead of finishing, so the activity, its timer and
			// monitor keep running.
			moveTaskToBack(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Sets each label's typeface from the two bundled font assets; it needs initViews to have run.
	 */
	public void applyFonts() {
		titleText.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfbold.ttf"), Typeface.NORMAL);
		selectedNameText.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfbold.ttf"), Typeface.NORMAL);
		selectedPkgText.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfregular.ttf"), Typeface.NORMAL);
		highModeText.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfbold.ttf"), Typeface.NORMAL);
		highModeDescText.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfregular.ttf"), Typeface.NORMAL);
		dOptimizerText.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfbold.ttf"), Typeface.NORMAL);
		dOptimizerDescText.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfregular.ttf"), Typeface.NORMAL);
		netimizerText.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfbold.ttf"), Typeface.NORMAL);
		netimizerDescText.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfregular.ttf"), Typeface.NORMAL);
		gameFilterSwitch.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfbold.ttf"), Typeface.NORMAL);
		launchText.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfbold.ttf"), Typeface.NORMAL);
		modeText.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfregular.ttf"), Typeface.NORMAL);
		performanceText.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfbold.ttf"), Typeface.NORMAL);
		accurateText.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfregular.ttf"), Typeface.NORMAL);
		ramText.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfregular.ttf"), Typeface.NORMAL);
		batteryText.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfregular.ttf"), Typeface.NORMAL);
		warnText.setTypeface(
			Typeface.createFromAsset(
				getAssets(),
				"fonts/sfbold.ttf"), Typeface.NORMAL);
	}

	/**
	 * Kills background processes of every installed non-system package except this app and the
	 * selected one, and only while free memory is under 45 percent; any exception is shown as a
	 * toast.
	 */
	public void killBackgroundApps() {
		try {
			if (memoryPercent < 45) {
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			
			// Flags 0 asks for the basic ApplicationInfo, which already carries the system flag
			// checked below.
			for (ApplicationInfo packageInfo: getPackageManager().getInstalledApplications(0)) {
				if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					// Own package is matched by substring, so any package containing this app's
					// name is skipped too.
					if (packageInfo.packageName.contains("com.sylazo.one.optimizer")) {

					} else {
						// The match is by substring, so any package whose name contains the
						// selected one is spared too. With no app selected, none is spared.
						if (!selectedPackage.isEmpty() && packageInfo.packageName.contains(selectedPackage)) {

						} else {
							activityManager.killBackgroundProcesses(packageInfo.packageName);
						}
					}
				}
			}
			}
		} catch (Exception e) {
			// Failures are reported as a toast of the exception text instead of ending the loop's
			// caller.
			AppUtils.showToast(
				getApplicationContext(),
				e.toString());
		}
	}
	
	/**
	 * Cancels the monitor and climbs currentPercent from its current value by 0.1 per step to
	 * 100.75, then enters the fall-back phase by restarting the monitor with isBoosting set.
	 */
	public void startBoostAnimation() {
		isRising = true;
		 // E.g. threshold 12.5 gives 5000 / (87.5 × 10) = 5000 / 875 ≈ 5.71 ms, i.e. about 875
		 // steps of 0.1 in 5 s; the long cast below makes it 5 ms, so the climb runs slightly
		 // faster.
		 stepDelay = (5000/((100 - threshold) * 10));
		// Stopping the monitor keeps it from resetting currentPercent to threshold during the
		// climb.
		memoryTask.cancel();
		progressTask = new TimerTask(){
			@Override
			public void run() { runOnUiThread(new Runnable(){
				@Override
				public void run() {
					currentPercent += 0.1;

					performanceText.setText(String.valueOf((long)currentPercent));

					accurateText.setText("[".concat(String.valueOf(currentPercent).concat("%]")));

					// 100.75 is past 100, so the shown whole number reaches 100 before the climb
					// stops.
					if (currentPercent >= 100.75) {
						progressTask.cancel();

						performanceText.setText(String.valueOf((long)currentPercent));

						accurateText.setText("[".concat(String.valueOf(currentPercent).concat("%")));

						// After this block isBusy is false and isBoosting true, so the restarted
						// monitor takes its decrement branch.
						if (isRising) {
							highModeSwitch.setEnabled(true);
							launchButton.setEnabled(true);
							isRising = false;

							isBoosting = true;
							isBusy = false;

							startMemoryMonitor();
						}
					}
				}});
	}};
		// Timer requires a positive period, so a step takes at least 1 ms. From a threshold of 100
		// up there is nothing to climb, and stepDelay is infinite or negative, so steps take 1 ms.
		// The first step comes after 1 s.
		timer.scheduleAtFixedRate(progressTask, 1000, threshold < 100 ? Math.max(1, (long) stepDelay) : 1);
	}

	/**
	 * Sets both switches from the stored flags of selectedPackage; a missing key reads as "" and
	 * leaves the switch off.
	 */
	public void loadSwitchStates() {

		if (prefs.getString(selectedPackage.concat(".doptimizer"), "").equals("1")) {
			dOptimizerSwitch.setChecked(true);
		} else {
			dOptimizerSwitch.setChecked(false);
		}
		
		if (prefs.getString(selectedPackage.concat(".netimizer"), "").equals("1")) {
			netimizerSwitch.setChecked(true);
		} else {
			netimizerSwitch.setChecked(false);
		}
	}
	
	/**
	 * True for packages without the system flag, other than any whose name contains this app's
	 * package; an unknown package gives false.
	 */
	public boolean isUserApp(String packageName) {
	final PackageManager pm = getPackageManager();
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
			return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM && !packageName.contains("com.sylazo.one.optimizer"));
		} catch (PackageManager.NameNotFoundException e) {
            Log.e("Util", "Package info not found for name: " + packageName, e);

            return false;
        }


	}

	/**
	 * Checks whether the installing package matches one fixed installer name; the result is not
	 * stored in isLicensed, so each call asks the package manager unless that flag is already
	 * true.
	 */
	public boolean isLicensedInstall() {
		if (this.isLicensed) { return true; }
		boolean state = false;
		// A null installer name, such as for a side-loaded install, fails the equals test and
		// gives false.
		if ("com.android.vending".equals(getPackageManager().getInstallerPackageName(getPackageName()))) {
			state = true;
		} else {
			state = false;
		}
		return state;
	}

	/**
	 * Only on API 29 and below; on newer systems the call does nothing.
	 */
	public void cleanCache() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
			index = -1;
			deleteIndex = 0;
			cacheDirs.clear();
			cacheTargets.clear();
			// cacheDirs is passed to CacheUtils.listSubDirs with the Android/data path under the
			// storage root, and the walk below reads whatever that call leaves in it.
			CacheUtils.listSubDirs(CacheUtils.getStorageRoot().concat("/Android/data/"), cacheDirs);

			// Walking and deleting both run synchronously on the caller's thread, here the UI
			// thread of the launch button.
			collectCacheDirs();
		}
	}

	// Walks the app data dirs and records their cache folders, then deletes them
	public void collectCacheDirs() {
		// Makes one recursive call per collected directory, so stack depth grows with that count.
		// index starts at -1 and is incremented before each lookup, so the first is at 0.
		if (index != cacheDirs.size() - 1) {
			// E.g. with three entries, index goes 0, 1, 2, and when it equals size - 1 = 2 the
			// walk turns to deleting; an empty list gives size - 1 = -1, which equals the starting
			// index, so nothing is collected.
			index++;
			// During a fall-back any folder whose path contains the selected package is spared;
			// outside it every folder that has a cache subfolder is taken.
			if (isBoosting) {
				if (CacheUtils.hasCacheDir(cacheDirs.get(index).concat("/cache"))) {
					if (!cacheDirs.get(index).contains(selectedPackage)) {
						cacheTargets.add(cacheDirs.get(index).concat("/cache"));
					}
				}
			} else {
			if (CacheUtils.hasCacheDir(cacheDirs.get(index).concat("/cache"))) {
				cacheTargets.add(cacheDirs.get(index).concat("/cache"));
			}
			}
			collectCacheDirs();
		} else {
			deleteCacheDirs();
		}
	}

	/**
	 * Deletes the collected folders one per recursive call from deleteIndex, then resets all walk
	 * state.
	 */
	public void deleteCacheDirs() {
		// An empty cacheTargets goes straight to the reset.
		if (deleteIndex < cacheTargets.size()) {
			CacheUtils.deleteDir(cacheTargets.get(deleteIndex));
			deleteIndex++;
			deleteCacheDirs();
		} else {
			// cleanCache sets index back to -1 before its next walk, so this 0 is never used as a
			// starting point.
			index = 0;
			deleteIndex = 0;
			cacheDirs.clear();
			cacheTargets.clear();
		}
	}

}
