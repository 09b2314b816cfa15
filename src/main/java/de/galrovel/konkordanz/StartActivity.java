/*
 * Hosts the app's fragment navigation: every fragment listener interface is implemented here, and
 * each show method builds an argument Bundle and swaps a fragment into one of up to three
 * containers. onCreate picks the layout from a stored preference, and isTablet then records
 * whether that layout holds the two detail containers. Artifact, notes and favorites-refresh
 * handling all branch on that flag. Module lists, search, favorites, filters, auth and licence
 * always replace fragment_container1 with a back stack entry, while on a two-pane layout artifacts
 * and notes fill containers 2 and 3.
 */
package de.galrovel.konkordanz;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import de.galrovel.konkordanz.commons.AuthDataManager;
import de.galrovel.konkordanz.commons.Constants;
import de.galrovel.konkordanz.commons.KonkordanzFileUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class StartActivity extends AppCompatActivity implements StartFragment.StartFragmentListener, ModuleListFragment.ModuleListFragmentListener, SearchFragment.SearchFragmentListener, FilterSortFragment.FilterSortFragmentListener, FavoritesFragment.FavoritesFragmentListener, ArtifactFragment.ArtifactFragmentListener, NotesFragment.NotesFragmentListener {
	/**
	 * True only when the inflated layout contains both fragment_container2 and
	 * fragment_container3; it comes from the view tree, not the device size, so the preference
	 * that selects the layout also decides it.
	 */
	protected boolean isTablet;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The preference defaults to true when nothing is stored, so activity_start is used until
    	// it is saved as false; it is read only here, so a change takes effect on the next
    	// onCreate, for example through refreshActivity.
    	SharedPreferences prefs = getSharedPreferences(Constants.FILE_NAME_PREFERENCES, MODE_PRIVATE);
		boolean prefShowNotesOnPadBool = prefs.getBoolean(Constants.PREF_SHOWNOTESONPAD_BOOL, true);
    	if (prefShowNotesOnPadBool == true) setContentView(R.layout.activity_start); else setContentView(R.layout.activity_start2);

    	// When this activity is not the root of its task but was started by a launcher MAIN
    	// intent, the app is already running in that task, so this instance finishes instead of
    	// stacking a second start screen; the return skips all further setup, including the file
    	// copy.
    	if (!isTaskRoot()) {
    		Intent intent = getIntent();
    		String action = intent.getAction();
    		if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
    			finish();
    			return;
    		}
    	}

    	// Must run after setContentView, since findViewById searches the layout chosen above.
    	isTablet = (findViewById(R.id.fragment_container2) != null) && (findViewById(R.id.fragment_container3) != null);

    	// Only on a fresh start: after recreation the FragmentManager restores the fragments it
    	// held, and adding them again would put a second fragment into each container.
    	if(savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.fragment_container1, new StartFragment()).commit();
			if (isTablet == true) {
				getFragmentManager().beginTransaction().add(R.id.fragment_container2, new ArtifactFragment()).commit();
				getFragmentManager().beginTransaction().add(R.id.fragment_container3, new NotesFragment()).commit();
			}
		}
		
    	// Kopiere Files bei erstem Aufruf der KONKORDANZ Android APP
		KonkordanzFileUtils.copyAndUnzipLeitgedankenAndUnsereFamilieDataFromAssetsToFilesDirAtFirstStartOfApp(this);
    }

	@Override
	protected void onResume() {
		super.onResume();

		// Container1 holds a StartFragment only while nothing has replaced it; otherwise null is
		// passed, so the automatic login is attempted on every resume, with a StartFragment
		// reference only when one is showing.
		Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container1);
		StartFragment startFragment = (fragment instanceof StartFragment) ? (StartFragment) fragment : null;

		// Automatischer Login
		AuthDataManager.getInstance(this).loginAutomatically(this, startFragment);
	}

	/**
	 * Restarts the activity with its own intent; finish comes first so the old instance leaves the
	 * stack, overridePendingTransition(0, 0) turns off the transition animation, and the new
	 * onCreate re-reads the layout preference.
	 */
	public void refreshActivity() {
		finish();
		startActivity(getIntent());
		overridePendingTransition(0, 0);
	}

	/**
	 * Sets or clears the window's keep-screen-on flag, which holds only while this activity's
	 * window is shown.
	 */
	public void keepScreenOn(boolean doShow) {
		if (doShow == true) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

    /**
     * The show methods follow one pattern: replace whatever is in fragment_container1, tag the new
     * fragment, and name the back stack entry so Back returns to the previous screen.
     */
    @Override
	public void showSearchFragment() {
		SearchFragment searchFragment = new SearchFragment();

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container1, searchFragment, "searchFragment");
		fragmentTransaction.addToBackStack("SearchFragment");
		fragmentTransaction.commit();
	}

	@Override
	public void showSearchFragmentFromModuleList(String moduleId, String listId) {
		// The ids travel in the arguments Bundle under the explicit module and list keys, so they
		// survive fragment recreation.
		Bundle args = new Bundle();
		args.putString(Constants.INTENT_EXPLICIT_MODULE_ID_STRING, moduleId);
		args.putString(Constants.INTENT_EXPLICIT_LIST_ID_STRING, listId);

		SearchFragment searchFragment = new SearchFragment();
		searchFragment.setArguments(args);

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container1, searchFragment, "searchFragment");
		fragmentTransaction.addToBackStack("SearchFragmentFromModuleList");
		fragmentTransaction.commit();
	}

	@Override
	public void showSearchFragmentFromSearch(final ArrayList<HashMap<String, Object>> searchResultItemsToShow, ArrayList<String> searchTermsStringArrayList) {
		// The search terms and the second-page flag go through the Bundle, but the result list
		// does not; it is handed to the new instance by a direct call after the transaction.
		Bundle args = new Bundle();
		args.putStringArrayList(Constants.INTENT_SEARCHTERMS_STRINGARRAYLIST, searchTermsStringArrayList);
		args.putBoolean(Constants.INTENT_SEARCH_SECONDPAGE_BOOL, true);

		// Setze NEUES SearchFragment
		final SearchFragment searchFragment = new SearchFragment();
		searchFragment.setArguments(args);

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container1, searchFragment, "searchFragment");
		fragmentTransaction.addToBackStack("SearchFragmentFromSearch");
		fragmentTransaction.commit();

		// Handler sorgt dafür, dass showSecondPage erst nach Beenden onCreate von SearchFragment aufgerufen wird
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				searchFragment.showSecondPage(searchResultItemsToShow);
			}
		}, 100);
	}

	@Override
	public void showFavoritesFragment() {
		FavoritesFragment favoritesFragment = new FavoritesFragment();

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container1, favoritesFragment, "favoritesFragment");
		fragmentTransaction.addToBackStack("FavoritesFragment");
		fragmentTransaction.commit();
	}
	
	@Override
	public void showAuth() {
		AuthFragment authFragment = new AuthFragment();

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container1, authFragment, "authFragment");
		fragmentTransaction.addToBackStack("AuthFragment");
		fragmentTransaction.commit();
	}
	
	@Override
	public void showLicence() {
		LicenceFragment licenceFragment = new LicenceFragment();

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container1, licenceFragment, "licenceFragment");
		fragmentTransaction.addToBackStack("LicenceFragment");
		fragmentTransaction.commit();
	}
	
	@Override
	public void showLicenceFromModuleList(String moduleId) {
		// moduleId must not be null, since equalsIgnoreCase is called on it; MODULE_ID_KATECHISMUS
		// in any letter case goes to showLicence with no arguments, every other id is passed on in
		// the LicenceFragment arguments.
		if (moduleId.equalsIgnoreCase(Constants.MODULE_ID_KATECHISMUS)) {
			showLicence();
		} else {
			Bundle args = new Bundle();
			args.putString(Constants.INTENT_MODULE_ID_STRING, moduleId);

			LicenceFragment licenceFragment = new LicenceFragment();
			licenceFragment.setArguments(args);

			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container1, licenceFragment, "licenceFragment");
			fragmentTransaction.addToBackStack("LicenceFragment");
			fragmentTransaction.commit();
		}
	}
	
	@Override
	public void showFilterSortFragment(SearchFragment searchFragment, String moduleId) {
		// With a null moduleId the Bundle stays empty. Otherwise the loop stores the index of the
		// matching MODULE_IDS entry, compared ignoring case: if MODULE_IDS[2] matches, the index
		// key holds 2; with no match the key is absent, and with several matches the last one
		// wins.
		Bundle args = new Bundle();
		if (moduleId != null) {
			args.putString(Constants.INTENT_EXPLICIT_MODULE_ID_STRING, moduleId);
			for (int i=0; i<Constants.MODULES_COUNT; i++) {
				if (moduleId.equalsIgnoreCase(Constants.MODULE_IDS[i])) args.putInt(Constants.INTENT_EXPLICIT_MODULE_INDEX_INT, i);
			}
		}
		
		FilterSortFragment filterSortFragment = new FilterSortFragment();
		filterSortFragment.setArguments(args);
		// Request code 1 links the filter screen to the search fragment that opened it, reachable
		// there through getTargetFragment.
		filterSortFragment.setTargetFragment(searchFragment, 1);

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container1, filterSortFragment, "filterSortFragment");
		fragmentTransaction.addToBackStack("FilterSortFragment");
		fragmentTransaction.commit();
	}

	@Override
	public void showModuleListFragment(final String moduleId, String listId, String listTitle) {
		// StartFragment calls this with Constants.TOP_LIST_ID and the module title to open a
		// module at its top level.
		Bundle args = new Bundle();
		args.putString(Constants.INTENT_MODULE_ID_STRING, moduleId);
		args.putString(Constants.INTENT_LIST_ID_STRING, listId);
		args.putString(Constants.INTENT_LIST_TITLE_STRING, listTitle);

		ModuleListFragment moduleListFragment = new ModuleListFragment();
		moduleListFragment.setArguments(args);

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container1, moduleListFragment, "moduleListFragment");
		fragmentTransaction.addToBackStack("ModuleListFragment");
		fragmentTransaction.commit();
	}

	@Override
	public void showArtifactFragment(String moduleId, String artifactId, String artifactTitle) {
		// The four showArtifact methods differ only in Bundle contents, back stack name, target
		// fragment and whether a two-pane layout records a back stack entry; all transaction work
		// happens in showArtifactInternal.
		Bundle args = new Bundle();
		args.putString(Constants.INTENT_MODULE_ID_STRING, moduleId);
		args.putString(Constants.INTENT_ARTIFACT_ID_STRING, artifactId);
		args.putString(Constants.INTENT_ARTIFACT_TITLE_STRING, artifactTitle);

		showArtifactInternal(args, null, "ArtifactFragment", false);
	}

	@Override
	public void showArtifactFragmentFromArtifact(String newModuleId, String newArtifactId, String newArtifactTitle) {
		Bundle args = new Bundle();
		args.putString(Constants.INTENT_MODULE_ID_STRING, newModuleId);
		args.putString(Constants.INTENT_ARTIFACT_ID_STRING, newArtifactId);
		args.putString(Constants.INTENT_ARTIFACT_TITLE_STRING, newArtifactTitle);

		showArtifactInternal(args, null, "ArtifactFragment", true);
	}
	
	@Override
	public void showArtifactFragmentFromSearch(String moduleId, String artifactId, String artifactTitle, ArrayList<String> searchTermsStringArrayList, boolean caseSensitiveBool) {
		Bundle args = new Bundle();
		args.putString(Constants.INTENT_MODULE_ID_STRING, moduleId);
		args.putString(Constants.INTENT_ARTIFACT_ID_STRING, artifactId);
		args.putString(Constants.INTENT_ARTIFACT_TITLE_STRING, artifactTitle);
		// Only this variant adds the search terms and the case-sensitivity flag to the shared
		// argument keys.
		args.putStringArrayList(Constants.INTENT_SEARCHTERMS_STRINGARRAYLIST, searchTermsStringArrayList);
		args.putBoolean(Constants.INTENT_SEARCH_CASESENSITIVE_BOOL, caseSensitiveBool);
		
		showArtifactInternal(args, null, "ArtifactFragmentFromSearch", false);
	}
	
	@Override
	public void showArtifactFragmentFromFavorites(final String newModuleId, final String newArtifactId, String newArtifactTitle, FavoritesFragment favoritesFragment) {
		Bundle args = new Bundle();
		args.putString(Constants.INTENT_MODULE_ID_STRING, newModuleId);
		args.putString(Constants.INTENT_ARTIFACT_ID_STRING, newArtifactId);
		args.putString(Constants.INTENT_ARTIFACT_TITLE_STRING, newArtifactTitle);
		
		// The favorites fragment is passed as the target, so the artifact screen can reach it
		// through getTargetFragment with request code 1.
		showArtifactInternal(args, favoritesFragment, "ArtifactFragmentFromFavorites", false);
	}

	/**
	 * In tablet mode the artifact and its notes replace the detail panes without a back stack
	 * entry, unless addToBackStackOnTabletBool is true; only showArtifactFragmentFromArtifact
	 * passes true. On a phone every artifact gets an entry named backStackName. A non-null
	 * fragment becomes the target with request code 1.
	 */
	private void showArtifactInternal(Bundle args, Fragment fragment, String backStackName, boolean addToBackStackOnTabletBool) {
		ArtifactFragment artifactFragment = new ArtifactFragment();
		artifactFragment.setArguments(args);
		if (fragment != null) artifactFragment.setTargetFragment(fragment, 1);

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		if (isTablet == true) {
			fragmentTransaction.replace(R.id.fragment_container2, artifactFragment, "artifactFragment");
			// Show Notes on Tablet, in the same transaction, so that Back restores both panes together
			NotesFragment notesFragment = new NotesFragment();
			// Notes receive the same Bundle as the artifact, so both panes show the same module
			// id, artifact id and title.
			notesFragment.setArguments(args);
			fragmentTransaction.replace(R.id.fragment_container3, notesFragment, "notesFragment");
			if (addToBackStackOnTabletBool) fragmentTransaction.addToBackStack(backStackName);
		} else {
			fragmentTransaction.replace(R.id.fragment_container1, artifactFragment, "artifactFragment");
			fragmentTransaction.addToBackStack(backStackName);
		}
		fragmentTransaction.commit();
	}

	@Override
	public void showNotesFragment(String newModuleId, String newArtifactId, String newArtifactTitle) {
		Bundle args = new Bundle();
		args.putString(Constants.INTENT_MODULE_ID_STRING, newModuleId);
		args.putString(Constants.INTENT_ARTIFACT_ID_STRING, newArtifactId);
		args.putString(Constants.INTENT_ARTIFACT_TITLE_STRING, newArtifactTitle);

		NotesFragment notesFragment = new NotesFragment();
		notesFragment.setArguments(args);

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// On a two-pane layout the notes pane is replaced in place without a back stack entry, so
		// Back does not step through earlier notes; on a single pane notes take over container1
		// with an entry named NotesFragment.
		if (isTablet == true) {
			fragmentTransaction.replace(R.id.fragment_container3, notesFragment, "notesFragment");
		} else {
			fragmentTransaction.replace(R.id.fragment_container1, notesFragment, "notesFragment");
			fragmentTransaction.addToBackStack("NotesFragment");
		}

		fragmentTransaction.commit();
	}

	@Override
	public void notificationFavoritesFragmentUpdateFromNotesFragment() {
		// Only on a two-pane layout can favorites sit in container1 while notes are shown; on a
		// single pane the notes fragment itself occupies container1, so the instanceof check could
		// not match there.
		if (isTablet == true) {
			Fragment container1Fragment = getFragmentManager().findFragmentById(R.id.fragment_container1);
			if (container1Fragment instanceof FavoritesFragment) {
				FavoritesFragment favoritesFragment = (FavoritesFragment) container1Fragment;
				favoritesFragment.updateFavoritesView();
			}
		}
	}
}
