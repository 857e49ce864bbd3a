/*
 * Launch screen that checks a remote JSON file for a newer app version before moving on to
 * MainActivity. onCreate inflates the splash layout and wires the views; on Android M and later it
 * then waits for the storage permission answer before setupUi sends the first GET to UPDATE_URL.
 * Replies arrive through requestCallback. A plain response schedules another attempt one second
 * later on the shared Timer. A response with data is parsed one second later by
 * handleUpdateResponse, which either shows the update dialog or goes on to MainActivity. Timer
 * tasks run off the UI thread, so each one goes back through runOnUiThread before touching views
 * or sending a request.
 */
package com.sylazo.one.optimizer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity  {
	
	/**
	 * Where the update info is fetched from; the system property update.url points it elsewhere.
	 */
	private static final String UPDATE_URL = System.getProperty("update.url", "https://app-updates.example/optimizer/updateInfo.json");
	
	private Timer timer = new Timer();
	private boolean hasUpdate = false;
	
	private HashMap<String, Object> updateInfo = new HashMap<>();
	/**
	 * Counts retries of the update request; onResponse compares it with 3 to decide when to stop
	 * waiting.
	 */
	private double waitSeconds = 0;
	private Vibrator vibrator;
	/**
	 * Target of the update button's ACTION_VIEW intent; it stays empty until handleUpdateResponse
	 * copies upLink into it.
	 */
	private String updateLink = "";
	
	private LinearLayout layoutBg;
	private LinearLayout layoutDialog;
	private LinearLayout layoutTitle;
	private TextView textSubtitle;
	private LinearLayout layoutButton;
	private TextView textTitle;
	private TextView textInfoTitle;
	private TextView buttonSkip;
	private TextView buttonUpdate;
	
	private Intent mainIntent = new Intent();
	private Intent updateIntent = new Intent();
	
	private TimerTask updateTask;
	private RequestHelper requestHelper;
	private RequestHelper.RequestCallback requestCallback;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutIds.splash);
		initViews(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Both permissions are requested together when either one is denied;
			// onRequestPermissionsResult matches on the request code 1000.
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
			}
			else {
				setupUi();
			}
		}
		else {
			setupUi();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// setupUi runs for this code whatever grantResults say, so the update check goes ahead
			// even when the user refuses.
			case 1000:
				setupUi();
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initViews(final Bundle savedInstanceState) {
		layoutBg = findViewById(AppResources.ViewIds.l_bg);
		layoutDialog = findViewById(AppResources.ViewIds.l_dialog);
		layoutTitle = findViewById(AppResources.ViewIds.lt_title);
		textSubtitle = findViewById(AppResources.ViewIds.t_subtitle);
		layoutButton = findViewById(AppResources.ViewIds.l_button);
		textTitle = findViewById(AppResources.ViewIds.t_title);
		textInfoTitle = findViewById(AppResources.ViewIds.t_ititle);
		buttonSkip = findViewById(AppResources.ViewIds.b_skip);
		buttonUpdate = findViewById(AppResources.ViewIds.b_update);
		requestHelper = new RequestHelper(this);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		buttonSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vibrator.vibrate(100);
				mainIntent.setClass(getApplicationContext(), MainActivity.class);
				// NEW_TASK with CLEAR_TASK takes the splash off the back stack, so pressing back
				// in MainActivity does not return here.
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(mainIntent);
			}
		});
		
		buttonUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vibrator.vibrate(100);
				updateIntent.setAction(Intent.ACTION_VIEW);
				updateIntent.setData(Uri.parse(updateLink));
				startActivity(updateIntent);
			}
		});
		
		requestCallback = new RequestHelper.RequestCallback() {
			@Override
			public void onResponse(String tag, String message) {
				// Retry every second, giving up and opening the main screen after a few attempts
				if (waitSeconds > 3) {
					mainIntent.setClass(getApplicationContext(), MainActivity.class);
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(mainIntent);
				}
				else {
					// Trace: setupUi's request goes out with waitSeconds at 0, and each plain
					// response schedules a retry that adds one. Once the retries bring it to 4,
					// the fifth onResponse sees 4 > 3 and opens MainActivity, five requests in
					// all.
					updateTask = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									requestHelper.request("GET", UPDATE_URL, "", requestCallback);
									waitSeconds++;
								}
							});
						}
					};
					timer.schedule(updateTask, 1000);
				}
			}
			
			@Override
			public void onResponseWithData(final String tag, final String message, HashMap<String, Object> data) {
				// The message is parsed one second later, on the UI thread, because
				// handleUpdateResponse changes views.
				updateTask = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								handleUpdateResponse(message);
							}
						});
					}
				};
				timer.schedule(updateTask, 1000);
			}
		};
	}
	
	private void setupUi() {
		requestHelper.request("GET", UPDATE_URL, "", requestCallback);
		// The ColorStateList's single empty state set matches every state, so one ripple color is
		// used throughout. style_layout is the resting content, and with a null mask the ripple is
		// bounded by that content.
		RippleDrawable rippleButtonSkip = new RippleDrawable(
			new ColorStateList(
				new int[][]{new int[]{}},
				new int[]{Color.parseColor("#80D5D5D5")}
			),
			getResources().getDrawable(AppResources.DrawableIds.style_layout),
			null
		);
		
		buttonSkip.setBackground(rippleButtonSkip);
		
		RippleDrawable rippleButtonUpdate = new RippleDrawable(
			new ColorStateList(
				new int[][]{new int[]{}},
				new int[]{Color.parseColor("#80D5D5D5")}
			),
			getResources().getDrawable(AppResources.DrawableIds.style_layout),
			null
		);
		
		buttonUpdate.setBackground(rippleButtonUpdate);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setNavigationBarColor(Color.parseColor("#FFE2E2E2"));
		}
		applyFonts();
	}
	
	public void applyFonts() {
		// Each call loads the font file from assets again; createFromAsset throws if the path does
		// not exist under assets/fonts.
		textTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/sfbold.ttf"), Typeface.NORMAL);
		textInfoTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/sfregular.ttf"), Typeface.NORMAL);
		textSubtitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/sfregular.ttf"), Typeface.NORMAL);
		buttonSkip.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/sfbold.ttf"), Typeface.NORMAL);
		buttonUpdate.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/sfbold.ttf"), Typeface.NORMAL);
	}
	
	/**
	 * view must be a LinearLayout or the cast throws. Layout changes made after this call are
	 * animated over duration milliseconds.
	 */
	public void animateLayout(View view, final double duration) {
		LinearLayout layout = (LinearLayout) view;
		AutoTransition autoTransition = new AutoTransition();
		autoTransition.setDuration((long)(duration));
		autoTransition.setInterpolator(new DecelerateInterpolator());
		TransitionManager.beginDelayedTransition(layout, autoTransition);
	}
	
	/**
	 * Expects a JSON object that holds all of newVersion, newVcode, dialogTitle, dialogSubtitle,
	 * visibleButton, textButton, upLink and forceUpdate. A missing key makes get return null and
	 * toString throw. That, or any parse failure, reaches the outer catch, which shows the
	 * exception as a toast and leaves the splash on screen.
	 */
	public void handleUpdateResponse(String response) {
		try {
			hasUpdate = false;
			Gson gson = new Gson();
			// Gson maps JSON numbers to Double in an Object-valued map, so a version written as 2
			// comes back from toString as 2.0, which Double.valueOf still reads.
			updateInfo = gson.fromJson(response, new TypeToken<HashMap<String, Object>>(){}.getType());
			// An empty object skips everything, so neither the dialog nor MainActivity is shown.
			if (!updateInfo.isEmpty()) {
				String newVersion = updateInfo.get("newVersion").toString();
				String newVcode = updateInfo.get("newVcode").toString();
				String dialogTitle = updateInfo.get("dialogTitle").toString();
				String dialogSubtitle = updateInfo.get("dialogSubtitle").toString();
				String visibleButton = updateInfo.get("visibleButton").toString();
				String textButton = updateInfo.get("textButton").toString();
				String upLink = updateInfo.get("upLink").toString();
				String forceUpdate = updateInfo.get("forceUpdate").toString();
				String currentVersion = null;
				String currentVcode = null;
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					currentVersion = pInfo.versionName;
					currentVcode = String.valueOf(pInfo.versionCode);
					// Both sides are read as decimals. versionName 1.2 against newVersion 1.3
					// offers the update even if the codes are equal, while a name such as 1.2.3
					// throws NumberFormatException and lands in the outer catch.
					if (Double.valueOf(newVersion) > Double.valueOf(currentVersion) || Double.valueOf(newVcode) > Double.valueOf(currentVcode)) {
						updateLink = upLink;
						textInfoTitle.setText(" • ".concat(dialogTitle));
						textSubtitle.setText(dialogSubtitle);
						// Compared as text, so a JSON boolean true and the string "true" both
						// match; any other value leaves the button row untouched, and no code here
						// leaves this screen.
						if (visibleButton.equals("true")) {
							animateLayout(layoutDialog, 500);
							layoutButton.setVisibility(View.VISIBLE);
							buttonUpdate.setText(textButton);
							// With forceUpdate the skip button is removed, leaving update as the
							// only button.
							if (forceUpdate.equals("true")) {
								buttonSkip.setVisibility(View.GONE);
							}
						}
					}
					else {
						mainIntent.setClass(getApplicationContext(), MainActivity.class);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(mainIntent);
					}
				}
				catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			AppUtils.showToast(getApplicationContext(), e.toString());
		}
	}
}
