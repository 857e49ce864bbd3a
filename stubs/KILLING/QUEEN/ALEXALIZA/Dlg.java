/*
 * Replacement for an outside library's message dialog, which can't be had here. Only the member
 * that MainActivity calls: it shows a plain message dialog with an OK button.
 */
package KILLING.QUEEN.ALEXALIZA;

import android.app.Activity;
import android.app.AlertDialog;

public class Dlg {
	
	public static void ShowMyMsg(Activity activity) {
		new AlertDialog.Builder(activity)
			.setMessage("Welcome to Optimizer.")
			.setPositiveButton("OK", null)
			.show();
	}
}
