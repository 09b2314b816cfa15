/*
 * Keeps the purchases of the logged-in shop account and answers which modules and years the app
 * may show. A login sends the credentials in a background POST. On success it stores three string
 * sets in the preferences and saves the credentials through PukuCredentialsUtils; logout removes
 * both. The query methods compare module ids and the first four characters of artifact or row ids
 * against those sets. getInstance must be called before any other method, because it binds the
 * preferences and server URL that every method uses.
 */
package de.galrovel.konkordanz.commons;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import de.galrovel.konkordanz.AuthFragment;
import de.galrovel.konkordanz.R;
import de.galrovel.konkordanz.StartFragment;
import de.galrovel.konkordanz.puku.PukuCredentialsUtils;

// Singleton
public class AuthDataManager {

	/**
	 * The purchases of the logged-in account, as the shop's login server sent them, are kept in the
	 * preferences file under these keys.
	 */
	private static final String PREF_AUTH_MODULES_SET = "authModules";
	private static final String PREF_AUTH_JAHRGAENGE_LEITGEDANKEN_SET = "authJahrgaengeLeitgedanken";
	private static final String PREF_AUTH_JAHRGAENGE_UNSEREFAMILIE_SET = "authJahrgaengeUnsereFamilie";

	/**
	 * Passed from doInBackground to onPostExecute to pick which notification is sent.
	 */
	private static final int LOGIN_RESULT_SUCCESS = 0;
	private static final int LOGIN_RESULT_USER_UNKNOWN = 1;
	private static final int LOGIN_RESULT_GENERAL_ERROR = 2;

	/**
	 * Created eagerly and shared by all callers. Its two fields are reassigned on each getInstance
	 * call.
	 */
	private static final AuthDataManager mOurInstance = new AuthDataManager();

	private SharedPreferences mPreferences;
	private String mServerUrl;

	/**
	 * Every call binds the preferences of the given context's application, so the purchases are
	 * always read from the file that the login wrote.
	 */
	public static AuthDataManager getInstance(Context context) {

		mOurInstance.mPreferences = context.getApplicationContext().getSharedPreferences(Constants.FILE_NAME_PREFERENCES, Context.MODE_PRIVATE);
		mOurInstance.mServerUrl = context.getString(R.string.auth_server_url);

		return mOurInstance;
	}

	public void login(Activity activity, AuthFragment authFragment, String username, String password) {

		// Returns at once. The result reaches authFragment through its notification methods; no
		// StartFragment is told.
		new LoginAsyncTask(activity, authFragment, null).execute(username, password);

	}

	public void logout(Activity activity, AuthFragment authFragment) {

		// Clears the data only on the device; the server is not contacted.
		clearCredentialsAndPurchases(activity);
		authFragment.notificationAuthLogoutSuccessful();

	}

	/**
	 * Logs in again with the stored credentials, without dialogs. No connection keeps what is
	 * stored; an unknown user is logged out.
	 */
	public void loginAutomatically(Activity activity, StartFragment startFragment) {

		// Does nothing without stored credentials. With no AuthFragment, a general error stays
		// silent.
		if (isLoggedIn(activity)) {
			new LoginAsyncTask(activity, null, startFragment).execute(loggedInUsername(activity), loggedInPassword(activity));
		}

	}

	public boolean isLoggedIn(Activity activity) {

		// Being logged in depends only on a stored username, not on any stored purchases.
		return PukuCredentialsUtils.username(activity).length() > 0;

	}

	public String loggedInUsername(Activity activity) {

		return PukuCredentialsUtils.username(activity);

	}

	public String loggedInPassword(Activity activity) {

		return PukuCredentialsUtils.password(activity);

	}

	public String authViewFirstInfo(Activity activity) {

		if (!isLoggedIn(activity)) {
			return "Sie sind nicht angemeldet. Ohne Anmeldung können Sie das Modul " + Constants.MODULE_TITLES[0] + " nutzen.";
		}

		ArrayList<String> moduleTitles = new ArrayList<>();
		// Starts at 1, so the free module at index 0 is not listed. If no purchase matches, the
		// text reads "keine".
		for (int i = 1; i < Constants.MODULES_COUNT; i++) {
			if (enabledModuleForModuleIndex(i)) {
				moduleTitles.add(Constants.MODULE_TITLES[i]);
			}
		}
		String modules = moduleTitles.isEmpty() ? "keine" : TextUtils.join(", ", moduleTitles);

		return "Sie sind mit dem Benutzerkonto " + loggedInUsername(activity) + " angemeldet. Freigeschaltete Module: " + modules + ".";
	}

	public String authViewSecondInfo(Activity activity) {

		if (!isLoggedIn(activity)) {
			return "Weitere Module und Jahrgänge erwerben Sie im Shop. Melden Sie sich danach hier mit den Anmeldedaten Ihres Shop-Kontos an.";
		}

		// Both year lists are sorted in descending string order, so "2021" comes before "2014".
		return "Freigeschaltete Jahrgänge " + Constants.MODULE_TITLE_LEITGEDANKEN + ": " + jahrgaengeText(PREF_AUTH_JAHRGAENGE_LEITGEDANKEN_SET)
				+ "\nFreigeschaltete Jahrgänge " + Constants.MODULE_TITLE_UNSERE_FAMILIE + ": " + jahrgaengeText(PREF_AUTH_JAHRGAENGE_UNSEREFAMILIE_SET);
	}

	/**
	 * Katechismus (index 0) is free; every other module needs a purchase.
	 */
	public boolean enabledModuleForModuleIndex(int moduleIndex) {

		// Index 0 is always enabled. Any other module needs its id in the stored set; with no set
		// stored, the empty default makes it disabled.
		return moduleIndex == 0 || storedSet(PREF_AUTH_MODULES_SET).contains(Constants.MODULE_IDS[moduleIndex]);

	}

	public boolean enabledModuleLeitgedanken() {

		// Fixed indices, which must match the order of Constants.MODULE_IDS.
		return enabledModuleForModuleIndex(5);

	}

	public boolean enabledModuleUnsereFamilie() {

		return enabledModuleForModuleIndex(6);

	}

	/**
	 * For list rows: year lists ("GEN_2021"), issue lists ("GEN_202101") and artifact ids that
	 * begin with the year. Rows with no year are not locked.
	 */
	public boolean checkIdStringIfDisabledJahrgangLeitgedanken(String rowId) {

		return checkIdStringIfDisabledJahrgang(rowId, PREF_AUTH_JAHRGAENGE_LEITGEDANKEN_SET);

	}

	public boolean checkIdStringIfDisabledJahrgangUnsereFamilie(String rowId) {

		return checkIdStringIfDisabledJahrgang(rowId, PREF_AUTH_JAHRGAENGE_UNSEREFAMILIE_SET);

	}

	/**
	 * The year is the first four characters of the artifact id.
	 */
	public boolean checkIdPrefixIfDisabledJahrgangLeitgedanken(String artifactId) {

		// True means locked. For example, "2014_..." is checked as "2014". Unlike the row check,
		// there is no digit test, so any four characters are looked up.
		return !storedSet(PREF_AUTH_JAHRGAENGE_LEITGEDANKEN_SET).contains(artifactId.substring(0, 4));

	}

	public boolean checkIdPrefixIfDisabledJahrgangUnsereFamilie(String artifactId) {

		return !storedSet(PREF_AUTH_JAHRGAENGE_UNSEREFAMILIE_SET).contains(artifactId.substring(0, 4));

	}

	private boolean checkIdStringIfDisabledJahrgang(String rowId, String jahrgaengeKey) {

		// For example, "GEN_202101" gives "202101" and is checked as "2021". "GEN_all" gives
		// "all", which is shorter than four characters, so the row is not locked.
		String id = rowId.startsWith("GEN_") ? rowId.substring(4) : rowId;
		if (id.length() < 4 || !TextUtils.isDigitsOnly(id.substring(0, 4))) {
			return false;
		}

		return !storedSet(jahrgaengeKey).contains(id.substring(0, 4));
	}

	private Set<String> storedSet(String key) {

		return mPreferences.getStringSet(key, Collections.<String>emptySet());

	}

	private String jahrgaengeText(String key) {

		// Sorting works on a copy, so the set from the preferences is not modified.
		ArrayList<String> jahrgaenge = new ArrayList<>(storedSet(key));
		Collections.sort(jahrgaenge, Collections.reverseOrder());

		return jahrgaenge.isEmpty() ? "keine" : TextUtils.join(", ", jahrgaenge);
	}

	private void clearCredentialsAndPurchases(Activity activity) {

		// Credentials and all three purchase sets go together, so nothing of a previous account is
		// left behind.
		PukuCredentialsUtils.clearUsername(activity);
		PukuCredentialsUtils.clearPassword(activity);
		mPreferences.edit()
				.remove(PREF_AUTH_MODULES_SET)
				.remove(PREF_AUTH_JAHRGAENGE_LEITGEDANKEN_SET)
				.remove(PREF_AUTH_JAHRGAENGE_UNSEREFAMILIE_SET)
				.apply();

	}

	private static Set<String> setFromJSONArray(JSONArray jsonArray) throws JSONException {

		// Duplicate entries in the array collapse into one set element.
		Set<String> set = new HashSet<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			set.add(jsonArray.getString(i));
		}

		return set;
	}

	/**
	 * Sends username and password as a form to the login server. 200 answers the purchases as JSON
	 * ({"modules": [...], "jahrgaengeLeitgedanken": [...], "jahrgaengeUnsereFamilie": [...]}), 401
	 * an unknown user; anything else, or no connection, is a general error.
	 */
	private class LoginAsyncTask extends AsyncTask<String, Void, Integer> {

		private final Activity activity;
		private final AuthFragment authFragment;
		private final StartFragment startFragment;
		private String username;
		private String password;
		private Set<String> modules;
		private Set<String> jahrgaengeLeitgedanken;
		private Set<String> jahrgaengeUnsereFamilie;

		LoginAsyncTask(Activity activity, AuthFragment authFragment, StartFragment startFragment) {
			this.activity = activity;
			this.authFragment = authFragment;
			this.startFragment = startFragment;
		}

		@Override
		protected Integer doInBackground(String... credentials) {
			// Kept in fields so that onPostExecute on the main thread can store them only after a
			// successful answer.
			username = credentials[0];
			password = credentials[1];
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(mServerUrl).openConnection();
				// A timeout of 10 seconds either way raises an IOException, which becomes a
				// general error.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// Both values are URL-encoded, so for example "a b&c" is sent as "a+b%26c".
				String form = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
				OutputStream os = connection.getOutputStream();
				os.write(form.getBytes("UTF-8"));
				os.close();

				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					return LOGIN_RESULT_USER_UNKNOWN;
				} else if (responseCode != HttpURLConnection.HTTP_OK) {
					return LOGIN_RESULT_GENERAL_ERROR;
				}

				StringBuilder answer = new StringBuilder();
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					answer.append(line);
				}
				in.close();
				JSONObject purchases = new JSONObject(answer.toString());
				// If any of the three keys is missing, a JSONException makes the result a general
				// error, and nothing is stored.
				modules = setFromJSONArray(purchases.getJSONArray("modules"));
				jahrgaengeLeitgedanken = setFromJSONArray(purchases.getJSONArray("jahrgaengeLeitgedanken"));
				jahrgaengeUnsereFamilie = setFromJSONArray(purchases.getJSONArray("jahrgaengeUnsereFamilie"));
				return LOGIN_RESULT_SUCCESS;
			} catch (IOException | JSONException e) {
				return LOGIN_RESULT_GENERAL_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The purchases are stored before the credentials, and both before either fragment is
			// told, so listeners read the new state.
			if (result == LOGIN_RESULT_SUCCESS) {
				mPreferences.edit()
						.putStringSet(PREF_AUTH_MODULES_SET, modules)
						.putStringSet(PREF_AUTH_JAHRGAENGE_LEITGEDANKEN_SET, jahrgaengeLeitgedanken)
						.putStringSet(PREF_AUTH_JAHRGAENGE_UNSEREFAMILIE_SET, jahrgaengeUnsereFamilie)
						.apply();
				PukuCredentialsUtils.setUsername(activity, username);
				PukuCredentialsUtils.setPassword(activity, password);
				if (authFragment != null) authFragment.notificationAuthLoginSuccessful();
				if (startFragment != null) startFragment.notificationAuthLoginSuccessful();
			} else if (authFragment != null) {
				if (result == LOGIN_RESULT_USER_UNKNOWN) authFragment.notificationAuthLoginUserUnknown();
				else authFragment.notificationAuthLoginGeneralError();
			} else if (result == LOGIN_RESULT_USER_UNKNOWN) {
				clearCredentialsAndPurchases(activity);
				if (startFragment != null) startFragment.notificationAuthLoginSuccessful();
			}
		}
	}

}
