/*
 * Robolectric tests that open artifacts in StartActivity from a module list, from a search and
 * from a link inside the text. Each test starts the app fresh and shows screens in
 * fragment_container1 through the activity's show methods. It then reads back the title view, the
 * HTML loaded into the WebView (through SearchFragmentTest.loadedHtml), the window flags and the
 * stored preferences. Settings that must outlive one artifact, such as font size and colour, are
 * checked by opening a second artifact in the same activity. The Chorprobe test also goes through
 * the search screen, because that is where the recorded date shows up.
 */
package de.galrovel.konkordanz;

import static de.galrovel.konkordanz.AppTestSupport.*;
import static de.galrovel.konkordanz.SearchFragmentTest.loadedHtml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ArtifactFragmentTest {

    @Test
    public void artifactFromModuleListShowsItsTextBecomesLastArtifactAndLeadsToNotes() {
        StartActivity activity = startApp().get();
        activity.showModuleListFragment("Katechismus", "000", "Katechismus");
        // Row 2 of the Katechismus top list is "Die Erlösung": row 0 is the "Einführung" header
        // and row 1 is the Vision artifact.
        clickRow(listOf(fragmentIn(activity, R.id.fragment_container1)), 2);

        ArtifactFragment artifact = (ArtifactFragment) fragmentIn(activity, R.id.fragment_container1);
        assertEquals("Die Erlösung", ((TextView) artifact.getView().findViewById(R.id.title)).getText().toString());
        assertTrue(loadedHtml(artifact).contains("Am Ende wird Gott alle Tränen abwischen"));
        // The screen is kept on while an artifact is shown; a later step checks that the flag is
        // cleared once the notes replace it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        SharedPreferences preferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The id "Erlösung" is stored here, not the title "Die Erlösung", together with the module
        // id, so the last artifact can be found again.
        assertEquals("Erlösung", preferences.getString("prefLastArtifactArtifactId", null));
        assertEquals("Katechismus", preferences.getString("prefLastArtifactModuleId", null));

        assertTrue(selectMenu(artifact, R.id.menu_notes));
        NotesFragment notes = (NotesFragment) fragmentIn(activity, R.id.fragment_container1);
        // The notes screen gets the artifact id of the text it was opened from, under
        // intentArtifactIdString.
        assertEquals("Erlösung", notes.getArguments().getString("intentArtifactIdString"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
    }

    @Test
    public void searchTermsAreMarkedOutsideTagsMatchingCaseOnlyWhenAsked() {
        StartActivity activity = startApp().get();
        // "gnade" is lower case on purpose, so it only matches "Gnade" while case is ignored.
        ArrayList<String> terms = new ArrayList<>(Arrays.asList("gnade", "Katechismus"));
        // The last argument is false here, so matching ignores case; the call further down passes
        // true.
        activity.showArtifactFragmentFromSearch("Katechismus", "Vision", "Vision und Mission der Neuapostolischen Kirche", terms, false);
        String html = loadedHtml((ArtifactFragment) fragmentIn(activity, R.id.fragment_container1));
        // A hit is wrapped in a span with a yellow background and black text, keeping the capital
        // G of the text itself.
        assertTrue(html.contains("<span style=\"background-color:#FFEB3B;color:#000000\">Gnade</span>"));
        // "Katechismus" is a search term, yet the link's href stays intact, because marks are not
        // placed inside tags.
        assertTrue("no mark inside a tag", html.contains("href=\"konkordanz://Katechismus/K01_01\""));

        activity.showArtifactFragmentFromSearch("Katechismus", "Vision", "Vision und Mission der Neuapostolischen Kirche", terms, true);
        // With case matching on, "gnade" no longer finds "Gnade", and no span is written anywhere
        // in the loaded HTML.
        assertFalse(loadedHtml((ArtifactFragment) fragmentIn(activity, R.id.fragment_container1)).contains("<span"));
    }

    @Test
    public void fontSizeAndColourHoldInTheNextArtifact() {
        StartActivity activity = startApp().get();
        activity.showArtifactFragment("Katechismus", "Vision", "Vision");
        ArtifactFragment artifact = (ArtifactFragment) fragmentIn(activity, R.id.fragment_container1);
        // The defaults are 18px text in black.
        assertTrue(loadedHtml(artifact).contains("font-size:18px;color:#000000"));
        selectMenu(artifact, R.id.menu_fontsize_larger);
        selectMenu(artifact, R.id.menu_fontsize_larger);
        selectMenu(artifact, R.id.menu_fontsize_smaller);
        selectMenu(artifact, R.id.menu_fontcolor);
        // Two steps larger and one smaller leave a net step of one, taking 18px to 20px; the
        // colour menu turns black into white.
        assertTrue(loadedHtml(artifact).contains("font-size:20px;color:#FFFFFF"));

        activity.showArtifactFragment("Katechismus", "K01_02", "Die Heilige Schrift");
        // The new artifact is loaded with the changed size and colour, not with the defaults.
        assertTrue(loadedHtml((ArtifactFragment) fragmentIn(activity, R.id.fragment_container1)).contains("font-size:20px;color:#FFFFFF"));
    }

    @Test
    public void linkInTheTextOpensTheLinkedArtifact() {
        StartActivity activity = startApp().get();
        activity.showArtifactFragment("Katechismus", "Vision", "Vision");
        WebView webView = fragmentIn(activity, R.id.fragment_container1).getView().findViewById(R.id.webView);
        // Calling the WebView client directly acts like a tap on the link; true means the app
        // handles the konkordanz URL itself instead of letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "konkordanz://Katechismus/K01_01"));
        // The switch to the linked artifact is queued, so it only shows after idle.
        idle();

        ArtifactFragment linked = (ArtifactFragment) fragmentIn(activity, R.id.fragment_container1);
        assertEquals("Gott offenbart sich", ((TextView) linked.getView().findViewById(R.id.title)).getText().toString());
        assertTrue(loadedHtml(linked).contains("Gott spricht durch sein Wort"));
    }

    @Test
    public void chorprobeDateShowsAsLastDateInASearchHit() {
        StartActivity activity = startApp().get();
        // The Chorbuch artifact and its search hits need the modules unlocked.
        unlockAll(activity);
        activity.showArtifactFragment("Chorbuch", "CB002", "Morgenlicht");
        // The Chorprobe menu records today as a Chorprobe date for CB002.
        assertTrue(selectMenu(fragmentIn(activity, R.id.fragment_container1), R.id.menu_chorprobe));

        activity.showSearchFragmentFromModuleList("Chorbuch", "000");
        SearchFragment searchFragment = search(activity, "Morgenlicht");
        ListView results = listOf(searchFragment);
        // Row 0 of the results is the Chorbuch module header, so the hit is row 1.
        assertEquals("Morgenlicht", rowTitle(results, 1));
        // The last-date column uses the short form dd.MM.yy, for example 03.05.21, so the expected
        // value is built in the same form.
        String today = new SimpleDateFormat("dd.MM.yy", Locale.GERMANY).format(new Date());
        assertEquals(today, ((TextView) row(results, 1).findViewById(R.id.textViewLastDate)).getText().toString());
    }
}
