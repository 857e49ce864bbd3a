/*
 * Builds its screen in code: a padded, selectable TextView with the passed trace, inside a
 * ScrollView so that a long trace can be scrolled and copied.
 */
package com.sylazo.one.optimizer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the stack trace that SketchApplication's crash handler passes in the extra "error".
 */
public class DebugActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView errorText = new TextView(this);
		// A missing extra gives null, which the TextView shows as empty text.
		errorText.setText(getIntent().getStringExtra("error"));
		errorText.setTextIsSelectable(true);
		errorText.setPadding(24, 24, 24, 24);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(errorText);
		setContentView(scrollView);
	}
}
