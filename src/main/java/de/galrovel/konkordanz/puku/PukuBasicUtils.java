/*
 * Static helpers that convert between pixels and dp using the system display density, and show a
 * titled message dialog with a single close button.
 */
package de.galrovel.konkordanz.puku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;

import de.galrovel.konkordanz.R;

public class PukuBasicUtils {

	public static int pxToDp(int px) {
		// Rounded to the nearest integer: at density 2.0, 45 px gives 23 dp.
		return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
	}

	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static void showSimpleDialog(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.Button_Close, null)
				.show();
	}

}
