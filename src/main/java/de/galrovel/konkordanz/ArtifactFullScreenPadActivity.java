/*
 * Hosts a single ArtifactFragment on a screen that stays awake, copying the launching intent's
 * module, artifact, title, search terms and two flags into the fragment's arguments. Every
 * listener callback the fragment may invoke is accepted and ignored here, so this screen offers no
 * navigation, notes or refresh of its own.
 */
package de.galrovel.konkordanz;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import de.galrovel.konkordanz.commons.Constants;

import java.util.ArrayList;

public class ArtifactFullScreenPadActivity extends AppCompatActivity implements ArtifactFragment.ArtifactFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artifact_fullscreenpad);

        // The fragment is built before the extras check, so it is created without arguments when
        // the intent carries no extras; the getString and getBoolean reads below yield null or
        // false for any key the caller left out.
        final ArtifactFragment fragment = new ArtifactFragment();

        // Check whether the intent carries extras
        if (getIntent().getExtras() != null) {
            // Pass on the arguments from the invocation to the fragment
            Bundle extras = getIntent().getExtras();
            String intentModuleIdString = extras.getString(Constants.INTENT_MODULE_ID_STRING);
            String intentArtifactIdString = extras.getString(Constants.INTENT_ARTIFACT_ID_STRING);
            String intentArtifactTitleString = extras.getString(Constants.INTENT_ARTIFACT_TITLE_STRING);
            ArrayList<String> intentSearchTermsStringArrayList = extras.getStringArrayList(Constants.INTENT_SEARCHTERMS_STRINGARRAYLIST);
            boolean intentSearchCaseSensitiveBool = extras.getBoolean(Constants.INTENT_SEARCH_CASESENSITIVE_BOOL);
            boolean intentArtifactFullScreenPadBool = extras.getBoolean(Constants.INTENT_ARTIFACT_FULLSCREENPAD_BOOL);

            // Supply intent input as an argument.
            Bundle args = new Bundle();
            args.putString(Constants.INTENT_MODULE_ID_STRING, intentModuleIdString);
            args.putString(Constants.INTENT_ARTIFACT_ID_STRING, intentArtifactIdString);
            args.putString(Constants.INTENT_ARTIFACT_TITLE_STRING, intentArtifactTitleString);
            args.putStringArrayList(Constants.INTENT_SEARCHTERMS_STRINGARRAYLIST, intentSearchTermsStringArrayList);
            args.putBoolean(Constants.INTENT_SEARCH_CASESENSITIVE_BOOL, intentSearchCaseSensitiveBool);
            args.putBoolean(Constants.INTENT_ARTIFACT_FULLSCREENPAD_BOOL, intentArtifactFullScreenPadBool);

            fragment.setArguments(args);
        }

        // The fragment is only added on first creation. After a configuration change the fragment
        // manager restores the fragment it already holds, so adding this new one as well would put
        // a second copy into the container.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container1, fragment)
                    .commit();
        }

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void refreshActivity() {
        // Do nothing
    }

    @Override
    public void showNotesFragment(String notesModuleId, String notesArtifactId, String notesArtifactTitle) {
        // Do nothing
    }

    /**
     * The keep-screen-on flag set in onCreate stays for the life of this window, because this
     * callback does not clear it.
     */
    @Override
    public void keepScreenOn(boolean on) {
        // Do nothing
    }

    @Override
    public void showArtifactFragmentFromArtifact(String artifactModuleId, String artifactId, String artifactTitle) {
        // Do nothing
    }

}
