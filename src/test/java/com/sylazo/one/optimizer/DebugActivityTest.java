/*
 * Builds DebugActivity with a two-line trace in the "error" extra and checks that the text
 * gathered by TestDevice.screenText keeps it, including the newline and the tab.
 */
package com.sylazo.one.optimizer;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

	@Test
	public void crashReportShowsTheTrace() {
		Intent intent = new Intent(TestDevice.context(), DebugActivity.class).putExtra("error", "java.lang.IllegalStateException: boom\n\tat Main.run(Main.java:1)");
		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
		assertTrue(TestDevice.screenText(debug.getWindow().getDecorView()).contains("IllegalStateException: boom\n\tat Main.run"));
	}
}
