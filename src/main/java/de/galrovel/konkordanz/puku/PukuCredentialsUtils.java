/*
 * Keeps a username and a password string in the app's private "preferences" SharedPreferences
 * file, with a getter, a setter and a clearer for each. Getters return an empty string when
 * nothing is stored. Clearers write an empty string instead of removing the key, so a cleared
 * value and a never-set value read back the same.
 */
package de.galrovel.konkordanz.puku;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PukuCredentialsUtils {

	/**
	 * Keys must stay unchanged, or values already saved under the old key are no longer read.
	 */
	private static final String PREF_USERNAME_STRING = "PukuCredentialsUtils_Username";
	private static final String PREF_PASSWORD_STRING = "PukuCredentialsUtils_Password";

	public static String username(Activity context) {
		SharedPreferences settings = context.getSharedPreferences("preferences",
				Context.MODE_PRIVATE);

		return settings.getString(PREF_USERNAME_STRING, "");
	}

	public static void setUsername(Activity context, String username) {
		SharedPreferences settings = context.getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		editor = settings.edit();
		editor.putString(PREF_USERNAME_STRING, username);
		// apply updates the in-memory preferences at once, so a following username() call sees the
		// new value before the disk write finishes.
		editor.apply();
	}

	public static void clearUsername(Activity context) {
		SharedPreferences settings = context.getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		editor = settings.edit();
		editor.putString(PREF_USERNAME_STRING, "");
		editor.apply();
	}

	public static String password(Activity context) {
		SharedPreferences settings = context.getSharedPreferences("preferences",
				Context.MODE_PRIVATE);

		return settings.getString(PREF_PASSWORD_STRING, "");
	}

	public static void setPassword(Activity context, String password) {
		SharedPreferences settings = context.getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		editor = settings.edit();
		editor.putString(PREF_PASSWORD_STRING, password);
		editor.apply();
	}

	public static void clearPassword(Activity context) {
		SharedPreferences settings = context.getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		editor = settings.edit();
		editor.putString(PREF_PASSWORD_STRING, "");
		editor.apply();
	}

}
