/*
 * Loads one artifact's text from the app's assets and shows it as an HTML page in a WebView. The
 * artifact is chosen in order from the arguments, then the last artifact in the preferences, then
 * a fixed free default, and the choice is stored back as the last artifact. The text is rebuilt
 * through showArtifactText whenever the font size or colour changes. Links in the page that use
 * the app's own scheme go through openLink and isUsable, which decide whether the host activity
 * opens another artifact. The host activity must implement ArtifactFragmentListener, which
 * onAttach enforces.
 */
package de.galrovel.konkordanz;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.galrovel.konkordanz.commons.AuthDataManager;
import de.galrovel.konkordanz.commons.Constants;
import de.galrovel.konkordanz.commons.KonkordanzFileUtils;
import de.galrovel.konkordanz.commons.NotesDataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the text of one artifact under its title, with the search terms marked. Without a module,
 * artifact or title in the arguments it shows the last artifact from the preferences.
 */
public class ArtifactFragment extends Fragment {

    // Interface for sending data from ArtifactFragment to the host activity
    private ArtifactFragmentListener artifactFragmentListener;
    /**
     * Implemented by the host activity, which onAttach casts. The fragment calls it from its
     * lifecycle (screen on and off), its menu (notes, refresh) and link handling (opening another
     * artifact).
     */
    interface ArtifactFragmentListener {
        void refreshActivity();
        void showNotesFragment(String moduleId, String artifactId, String artifactTitle);
        void keepScreenOn(boolean on);
        void showArtifactFragmentFromArtifact(String moduleId, String artifactId, String artifactTitle);
    }

    /**
     * A link to another artifact in an artifact's text: konkordanz://<moduleId>/<artifactId>, the
     * artifact id URL-encoded.
     */
    private static final String LINK_SCHEME = "konkordanz";
    /**
     * Sizes in CSS px for the body style. Each menu step adds or takes away 2, and shrinking stops
     * at 10: from 10, 10 - 2 = 8 is raised back to 10.
     */
    private static final int FONTSIZE_DEFAULT = 18;
    private static final int FONTSIZE_STEP = 2;
    private static final int FONTSIZE_MIN = 10;

    // Data received from bundle
    private String mModuleId;
    private String mArtifactId;
    private String mArtifactTitle;
    private ArrayList<String> mSearchTerms;
    private boolean mSearchCaseSensitive;
    /**
     * True only when the full screen activity sent the flag. It selects a separate font size key
     * and hides the notes menu item.
     */
    private boolean mFullScreenPad;

    private SharedPreferences mPreferences;
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mPreferences = getActivity().getSharedPreferences(Constants.FILE_NAME_PREFERENCES, Context.MODE_PRIVATE);

        // Get data from bundle
        Bundle args = getArguments();
        if (args != null) {
            mModuleId = args.getString(Constants.INTENT_MODULE_ID_STRING);
            mArtifactId = args.getString(Constants.INTENT_ARTIFACT_ID_STRING);
            mArtifactTitle = args.getString(Constants.INTENT_ARTIFACT_TITLE_STRING);
            mSearchTerms = args.getStringArrayList(Constants.INTENT_SEARCHTERMS_STRINGARRAYLIST);
            mSearchCaseSensitive = args.getBoolean(Constants.INTENT_SEARCH_CASESENSITIVE_BOOL);
            mFullScreenPad = args.getBoolean(Constants.INTENT_ARTIFACT_FULLSCREENPAD_BOOL);
        }

        // If any one of the three is missing, all three are replaced, so values from the arguments
        // are never mixed with stored ones.
        if ((mModuleId == null) || (mArtifactId == null) || (mArtifactTitle == null)) {
            mModuleId = mPreferences.getString(Constants.PREF_LAST_ARTIFACT_MODULE_ID_STRING, null);
            mArtifactId = mPreferences.getString(Constants.PREF_LAST_ARTIFACT_ARTIFACT_ID_STRING, null);
            mArtifactTitle = mPreferences.getString(Constants.PREF_LAST_ARTIFACT_ARTIFACT_TITLE_STRING, null);
            // No last artifact yet, or one that is no longer usable: the free default, the same as
            // NotesFragment's, so both show the same artifact on a tablet's first start.
            if (!isUsable(mModuleId, mArtifactId)) {
                // Module index 0 is free in AuthDataManager, so this default is always usable.
                mModuleId = Constants.MODULE_ID_KATECHISMUS;
                mArtifactId = "Vision";
                mArtifactTitle = "Vision und Mission der Neuapostolischen Kirche";
            }
        }

        // Remember as last artifact
        mPreferences.edit()
                .putString(Constants.PREF_LAST_ARTIFACT_MODULE_ID_STRING, mModuleId)
                .putString(Constants.PREF_LAST_ARTIFACT_ARTIFACT_ID_STRING, mArtifactId)
                .putString(Constants.PREF_LAST_ARTIFACT_ARTIFACT_TITLE_STRING, mArtifactTitle)
                .apply();

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_artifact, container, false);
        ((TextView) v.findViewById(R.id.title)).setText(mArtifactTitle);

        mWebView = (WebView) v.findViewById(R.id.webView);
        // Each link clicked in the page goes through openLink first. Returning true keeps the
        // WebView from loading the URL itself.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openLink(url);
            }
        });

        // Needs mWebView set first, and needs mModuleId and mArtifactId to be non-null, which the
        // fallback above ensures.
        showArtifactText();

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here at once, with its own name in
            // the message, rather than later at the first callback.
            artifactFragmentListener = (ArtifactFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ArtifactFragmentListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen stays on only while this fragment is resumed. The flag is cleared before
        // super.onPause, so it is already off once the fragment is paused.
        artifactFragmentListener.keepScreenOn(true);
    }

    @Override
    public void onPause() {
        artifactFragmentListener.keepScreenOn(false);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.artifact, menu);

        // Any host other than StartActivity, such as the full screen activity, counts as not a
        // tablet.
        boolean isTablet = (getActivity() instanceof StartActivity) && ((StartActivity) getActivity()).isTablet;
        boolean isSongBook = mModuleId.equalsIgnoreCase(Constants.MODULE_ID_CHORBUCH) || mModuleId.equalsIgnoreCase(Constants.MODULE_ID_GESANGBUCH);

        // The notes item is for phones only, and not in full screen. The full screen item is for
        // tablets only.
        menu.findItem(R.id.menu_notes).setVisible(!isTablet && !mFullScreenPad);
        menu.findItem(R.id.menu_fullscreen).setVisible(isTablet);
        // Also shown while the notes pane is switched off, so that it can be switched on again.
        boolean showNotesOnPad = mPreferences.getBoolean(Constants.PREF_SHOWNOTESONPAD_BOOL, true);
        // && binds before ||: the item is visible on a tablet, or off a tablet when the notes pane
        // is switched off and this is not full screen. The check mark mirrors the stored setting,
        // which defaults to true.
        menu.findItem(R.id.menu_shownotes).setVisible(isTablet || !showNotesOnPad && !mFullScreenPad).setChecked(showNotesOnPad);
        // The two date-recording items appear only for the two song book modules.
        menu.findItem(R.id.menu_chorprobe).setVisible(isSongBook);
        menu.findItem(R.id.menu_gottesdienst).setVisible(isSongBook);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The new size is stored, then the whole page is rebuilt. For example, 18 + 2 gives 20;
        // "smaller" at 10 gives 8, which Math.max stores as 10.
        if (id == R.id.menu_fontsize_larger || id == R.id.menu_fontsize_smaller) {
            int fontSize = fontSize() + (id == R.id.menu_fontsize_larger ? FONTSIZE_STEP : -FONTSIZE_STEP);
            mPreferences.edit().putInt(fontSizeKey(), Math.max(FONTSIZE_MIN, fontSize)).apply();
            showArtifactText();
        } else if (id == R.id.menu_fontcolor) {
            // Toggles light-on-dark text. The default of false gives black on white.
            mPreferences.edit().putBoolean(Constants.PREF_FONTCOLOR_BOOL, !mPreferences.getBoolean(Constants.PREF_FONTCOLOR_BOOL, false)).apply();
            showArtifactText();
        } else if (id == R.id.menu_notes) {
            artifactFragmentListener.showNotesFragment(mModuleId, mArtifactId, mArtifactTitle);
        } else if (id == R.id.menu_fullscreen) {
            // The full screen activity gets the same artifact and search state, plus the full
            // screen flag, so its fragment uses the other font size key.
            Intent intent = new Intent(getActivity(), ArtifactFullScreenPadActivity.class);
            intent.putExtra(Constants.INTENT_MODULE_ID_STRING, mModuleId);
            intent.putExtra(Constants.INTENT_ARTIFACT_ID_STRING, mArtifactId);
            intent.putExtra(Constants.INTENT_ARTIFACT_TITLE_STRING, mArtifactTitle);
            intent.putStringArrayListExtra(Constants.INTENT_SEARCHTERMS_STRINGARRAYLIST, mSearchTerms);
            intent.putExtra(Constants.INTENT_SEARCH_CASESENSITIVE_BOOL, mSearchCaseSensitive);
            intent.putExtra(Constants.INTENT_ARTIFACT_FULLSCREENPAD_BOOL, true);
            startActivity(intent);
        } else if (id == R.id.menu_shownotes) {
            // Flips the notes pane setting, which defaults to true, then asks the activity to
            // rebuild itself so the pane appears or disappears.
            mPreferences.edit().putBoolean(Constants.PREF_SHOWNOTESONPAD_BOOL, !mPreferences.getBoolean(Constants.PREF_SHOWNOTESONPAD_BOOL, true)).apply();
            artifactFragmentListener.refreshActivity();
        } else if (id == R.id.menu_chorprobe || id == R.id.menu_gottesdienst) {
            // Stored as "dd.MM.yy", the form NotesDataManager.notesLastDate parses.
            NotesDataManager notesDataManager = NotesDataManager.getInstance(getActivity());
            // Each selection adds today's date to the list for this artifact. saveData then writes
            // the notes so the entry persists.
            String today = new SimpleDateFormat("dd.MM.yy", Locale.GERMANY).format(new Date());
            if (id == R.id.menu_chorprobe) {
                notesDataManager.notesLastChorproben(mModuleId, mArtifactId).add(today);
            } else {
                notesDataManager.notesLastGottesdienste(mModuleId, mArtifactId).add(today);
            }
            notesDataManager.saveData();
        } else {
            // Items not handled here go to the superclass; every handled branch falls through to
            // return true.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Normal and full screen views each keep their own font size; both start at 18.
     */
    private String fontSizeKey() {
        return mFullScreenPad ? Constants.PREF_FONTSIZE_FULLSCREENPAD_INT : Constants.PREF_FONTSIZE_INT;
    }

    private int fontSize() {
        return mPreferences.getInt(fontSizeKey(), FONTSIZE_DEFAULT);
    }

    /**
     * File names as in SearchFragment's search: Gesangbuch and Chorbuch <id>.txt, UnsereFamilie
     * the second comma field of the id .txt, all others <id, with ö as oe>.html.
     */
    private void showArtifactText() {
        // Each module keeps its artifacts under its own folder in the assets.
        String artifactFolderName = "BKModules/" + mModuleId + "/Artifacts";
        String text;
        if (mModuleId.equalsIgnoreCase(Constants.MODULE_ID_GESANGBUCH) || mModuleId.equalsIgnoreCase(Constants.MODULE_ID_CHORBUCH)) {
            text = htmlFromTxt(KonkordanzFileUtils.stringWithContentsOfFileInAssets(getActivity(), artifactFolderName, mArtifactId, "txt"));
        } else if (mModuleId.equalsIgnoreCase(Constants.MODULE_ID_UNSERE_FAMILIE)) {
            // Only the second comma field names the file. An id "x,y" reads y.txt from the
            // UnsereFamilie folder.
            String[] fileNameArray = mArtifactId.split(",");
            text = htmlFromTxt(KonkordanzFileUtils.stringWithContentsOfFileInAssets(getActivity(), artifactFolderName, fileNameArray[1], "txt"));
        } else {
            // The .html file name has ö spelled as oe; the id itself is left unchanged for titles
            // and notes.
            text = KonkordanzFileUtils.stringWithContentsOfFileInAssets(getActivity(), artifactFolderName, mArtifactId.replace("ö", "oe"), "html");
            if (text != null) {
                // Only the body is kept, as in LicenceFragment.
                Matcher body = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(text);
                if (body.find()) text = body.group(1);
            }
        }
        // A missing or unreadable file shows a fixed notice instead of an empty page.
        if (text == null) {
            text = "Der Text ist nicht verfügbar.";
        }

        boolean lightOnDark = mPreferences.getBoolean(Constants.PREF_FONTCOLOR_BOOL, false);
        // The body style carries the font size and colours, so a change in either only needs a
        // rebuild. The search marks below set their own colours, so they look the same in both
        // modes.
        String html = "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" /></head>"
                + "<body style=\"font-size:" + fontSize() + "px;" + (lightOnDark ? "color:#FFFFFF;background-color:#000000" : "color:#000000;background-color:#FFFFFF") + "\">"
                + markSearchTerms(text)
                + "</body></html>";
        // The base URL is null, so the page has no origin of its own; links are handled by the
        // client set in onCreateView.
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    private static String htmlFromTxt(String text) {
        // Escapes first, so the <br> tags added afterwards stay as markup. For example, "a<b\nc"
        // becomes "a&lt;b<br>c". Null passes through, so the caller shows the notice.
        return text == null ? null : TextUtils.htmlEncode(text).replace("\n", "<br>");
    }

    /**
     * Marks each search term in the text between the tags, matching case only when the search did.
     */
    private String markSearchTerms(String html) {
        if (mSearchTerms == null || mSearchTerms.isEmpty()) {
            return html;
        }

        // Each term is quoted, so regex characters match literally, and the terms are joined with
        // |. For example, ["a.b", "c"] gives \Qa.b\E|\Qc\E. UNICODE_CASE makes case folding work
        // for umlauts too.
        StringBuilder alternatives = new StringBuilder();
        for (String searchTerm : mSearchTerms) {
            if (alternatives.length() > 0) alternatives.append("|");
            alternatives.append(Pattern.quote(searchTerm));
        }
        Pattern termPattern = Pattern.compile(alternatives.toString(), mSearchCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

        StringBuilder marked = new StringBuilder();
        // Splits the page into tags and the text runs between them, so only text runs are marked
        // and tag names and attributes stay untouched. For example, "<b>Wort</b>" yields "<b>",
        // "Wort", "</b>".
        Matcher parts = Pattern.compile("<[^>]*>|[^<]+").matcher(html);
        while (parts.find()) {
            String part = parts.group();
            if (part.startsWith("<")) {
                marked.append(part);
            } else {
                // $0 puts each match back inside its span, keeping the original spelling and case.
                marked.append(termPattern.matcher(part).replaceAll("<span style=\"background-color:#FFEB3B;color:#000000\">$0</span>"));
            }
        }
        return marked.toString();
    }

    /**
     * Opens a link to another artifact of a usable module, titled as in that module's
     * All_Ids_Sorted lists. Other links are left to the WebView.
     */
    private boolean openLink(String url) {
        Uri uri = Uri.parse(url);
        if (!LINK_SCHEME.equals(uri.getScheme()) || uri.getPath() == null || uri.getPath().length() < 2) {
            return false;
        }
        String moduleId = uri.getHost();
        String artifactId = uri.getPath().substring(1);

        // The link is consumed but opens nothing, so a locked artifact cannot be reached through
        // the WebView either.
        if (!isUsable(moduleId, artifactId)) {
            return true;
        }

        String pathString = "BKModules/" + moduleId + "/All_Ids_Sorted";
        // The two lists are parallel: an id's index in the ids list picks its title. If either
        // list is missing or the id is absent, the id itself is used as the title.
        ArrayList<String> artifactIds = KonkordanzFileUtils.arrayListWithContentsOfFileInAssets(getActivity(), pathString, "GEN_all_artifact_ids", "txt");
        ArrayList<String> artifactTitles = KonkordanzFileUtils.arrayListWithContentsOfFileInAssets(getActivity(), pathString, "GEN_all_artifact_titles", "txt");
        int artifactIndex = (artifactIds != null && artifactTitles != null) ? artifactIds.indexOf(artifactId) : -1;
        String artifactTitle = artifactIndex >= 0 ? artifactTitles.get(artifactIndex) : artifactId;

        artifactFragmentListener.showArtifactFragmentFromArtifact(moduleId, artifactId, artifactTitle);
        return true;
    }

    /**
     * Usable: the module is enabled, and for Leitgedanken and UnsereFamilie the Jahrgang of the id too.
     */
    private boolean isUsable(String moduleId, String artifactId) {
        AuthDataManager authDataManager = AuthDataManager.getInstance(getActivity());
        // An unknown or null module id gives -1 and is never usable. The year check applies only
        // to the two year-sold modules.
        int moduleIndex = Arrays.asList(Constants.MODULE_IDS).indexOf(moduleId);
        return moduleIndex >= 0 && authDataManager.enabledModuleForModuleIndex(moduleIndex)
                && !(moduleId.equals(Constants.MODULE_ID_LEITGEDANKEN) && authDataManager.checkIdPrefixIfDisabledJahrgangLeitgedanken(artifactId))
                && !(moduleId.equals(Constants.MODULE_ID_UNSERE_FAMILIE) && authDataManager.checkIdPrefixIfDisabledJahrgangUnsereFamilie(artifactId));
    }
}
