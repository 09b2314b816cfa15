/*
 * Robolectric tests that drive the search screen through the start activity and the helpers of
 * AppTestSupport. They check the titles of the result lists, the dialogs that come up, and the
 * arguments that an opened hit carries. Each test starts a fresh app, and some call unlockAll
 * first so that their searches reach more than the free module. A search with hits in several
 * modules first gives an overview whose rows open one page per module, while the Erlösung search
 * lands on a flat list directly. An opened hit is an ArtifactFragment in fragment_container1,
 * whose loaded HTML and search-term arguments the tests read.
 */
package de.galrovel.konkordanz;

import static de.galrovel.konkordanz.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import de.galrovel.konkordanz.commons.FilterSortDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    @Test
    public void searchShowsInfoOnceThenOverviewSecondPageFlatListAndNoResult() {
        StartActivity activity = startApp().get();
        unlockAll(activity);
        // Opening search from the fragment in the first container must succeed, and on this first
        // visit it shows the info dialog titled "Suche".
        assertTrue(selectMenu(fragmentIn(activity, R.id.fragment_container1), R.id.menu_search));
        assertDialog("Suche");

        SearchFragment searchFragment = search(activity, "Gnade");
        // The overview puts two heading rows before the per-module rows, so Katechismus sits at
        // row 2.
        assertEquals(Arrays.asList("Alle Module", "Suchergebnisse in den Modulen", "Katechismus", "Chorbuch", "Gesangbuch",
                "Lehre und Erkenntnis", "Leitgedanken", "Unsere Familie"), resultTitles(searchFragment));
        ListView overview = listOf(searchFragment);
        // Row 2's subtitle counts Katechismus's hits; the two matches the second page below, which
        // lists the module's title row and then two hits.
        assertEquals("2 Suchergebnisse", ((TextView) row(overview, 2).findViewById(R.id.subtitle)).getText().toString());

        clickRow(overview, 2);
        // The second page is read only after idleDelayed, so that container 1 holds the new
        // SearchFragment rather than the overview.
        idleDelayed();
        SearchFragment secondPage = (SearchFragment) fragmentIn(activity, R.id.fragment_container1);
        assertEquals(Arrays.asList("Katechismus", "Vision und Mission der Neuapostolischen Kirche", "Gott offenbart sich"), resultTitles(secondPage));

        // Row 1 is the first hit, because row 0 of the page is the module's title row.
        clickRow(listOf(secondPage), 1);
        ArtifactFragment artifact = (ArtifactFragment) fragmentIn(activity, R.id.fragment_container1);
        // The artifact marks the search term in its HTML with a yellow-background span around it.
        assertTrue(loadedHtml(artifact).contains("die <span style=\"background-color:#FFEB3B;color:#000000\">Gnade</span> Gottes"));

        activity.showSearchFragment();
        // The check fails only if the latest dialog is both showing and titled "Suche", so a
        // hidden dialog or one with another title passes.
        assertFalse("the info shows only on the first visit", ShadowAlertDialog.getLatestDialog().isShowing() && latestDialogTitle().equals("Suche"));
        SearchFragment flat = search(activity, "Erlösung");
        assertEquals(Arrays.asList("Katechismus", "Die Erlösung"), resultTitles(flat));

        search(activity, "Xylophon");
        // A term without any hit ends in the "Kein Ergebnis" dialog instead of a list.
        assertDialog("Kein Ergebnis");
    }

    @Test
    public void cancelStopsTheSearchBeforeAnyResultAndEmptiesTheShownList() {
        StartActivity activity = startApp().get();
        // Without unlockAll only the free module is searched, so the list holds its title row and
        // two hits, three rows in all.
        activity.showSearchFragment();
        SearchFragment searchFragment = search(activity, "Gnade");
        assertEquals(3, listOf(searchFragment).getCount());
        ((SearchView) searchFragment.getView().findViewById(R.id.search)).setQuery("Gnade", true);
        assertEquals("Suche im Modul:", latestDialogTitle());
        clickDialogButton(R.id.button);
        // The real pause lets work that is not on the main looper go on before idle() runs the
        // tasks queued there; an interrupt fails the test.
        try { Thread.sleep(300); } catch (InterruptedException e) { throw new AssertionError(e); }
        idle();

        // Both the adapter and the list count zero rows, so the three earlier rows are gone and
        // not only hidden.
        assertEquals(0, listOf(searchFragment).getAdapter().getCount());
        assertEquals(0, listOf(searchFragment).getCount());
        assertEquals("Suche im Modul:", latestDialogTitle());
    }

    @Test
    public void bibleBookNamesAddTheirOtherSpellingBothWays() {
        StartActivity activity = startApp().get();
        // Any term will do, so that the other spelling can find texts on its own.
        FilterSortDataManager.getInstance(activity).toggleFilterOrOperation();
        activity.showSearchFragment();
        // With the filter toggle flipped once before the search screen opens, both hits come back
        // for the full book name.
        assertEquals(Arrays.asList("Katechismus", "Die Erlösung"), resultTitles(search(activity, "Offenbarung")));
        // The opened hit's terms hold the typed term first and its other spelling after it.
        assertEquals(Arrays.asList("Offenbarung", "Offb"), searchTermsOfFirstHit(activity));

        activity.showSearchFragment();
        search(activity, "Offb");
        // From the short form the order flips: the typed "Offb" leads and "Offenbarung" follows.
        assertEquals(Arrays.asList("Offb", "Offenbarung"), searchTermsOfFirstHit(activity));
    }

    @Test
    public void quotedPhrasesStayOneTerm() {
        StartActivity activity = startApp().get();
        activity.showSearchFragment();
        // The quotes keep both words as one term, and the double space before Mission gives no
        // empty term between them.
        search(activity, "\"Gnade Gottes\"  Mission");
        assertEquals(Arrays.asList("Gnade Gottes", "Mission"), searchTermsOfFirstHit(activity));
    }

    @Test
    public void biblePassageFindsTheChapterWithTheVerseFirst() {
        StartActivity activity = startApp().get();
        unlockAll(activity);
        // Both ways of writing the passage, full book name with a comma and short name with
        // "Vers", must give the same results.
        for (String query : new String[] {"Johannes 3,16", "Joh 3, Vers 16"}) {
            activity.showSearchFragment();
            SearchFragment searchFragment = search(activity, query);
            List<String> titles = resultTitles(searchFragment);
            assertEquals(Arrays.asList("Die Bibel", "Johannes 3"), titles);
            // Row 1 is the chapter's hit, and its snippet must show verse 16 for either query.
            String snippet = ((TextView) row(listOf(searchFragment), 1).findViewById(R.id.text)).getText().toString();
            assertTrue(snippet, snippet.contains("16 Denn so sehr hat Gott"));
        }
    }

    @Test
    public void searchFromABibleListSearchesOnlyItsMergedChapterLists() {
        StartActivity activity = startApp().get();
        unlockAll(activity);
        // The search starts from the New Testament list of the Bibel module, which sets its scope.
        activity.showModuleListFragment("Bibel", "001_NT", "Neues Testament");
        assertTrue(selectMenu(fragmentIn(activity, R.id.fragment_container1), R.id.menu_search));
        SearchFragment searchFragment = search(activity, "Herr");
        // "Herr" stands in Psalm 23 (Altes Testament) too, and in other modules.
        assertEquals(Arrays.asList("Die Bibel", "Johannes 4"), resultTitles(searchFragment).subList(0, 2));
        // Exactly two rows, the module title and one chapter, so no hit from outside that list
        // gets in.
        assertEquals(2, resultTitles(searchFragment).size());

        assertTrue(selectMenu(searchFragment, R.id.menu_filtersort));
        ListView filter = listOf(fragmentIn(activity, R.id.fragment_container1));
        for (int row = 10; row < 17; row++) {
            // Among rows 10 to 16 of the filter screen, only row 14 is checked, which shows the
            // scope that the Bible-list search set.
            assertEquals(row == 14, ((android.widget.RadioButton) row(filter, row).findViewById(R.id.radioButton)).isChecked());
        }
    }

    static String loadedHtml(ArtifactFragment artifact) {
        // Reads the data of the WebView's last loadDataWithBaseURL call through its Robolectric
        // shadow; TabletTest uses it too.
        return shadowOf((WebView) artifact.getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    /** Opens the first hit of the flat result list and returns the terms that the artifact marks. */
    private static List<String> searchTermsOfFirstHit(StartActivity activity) {
        // Row 1 is the first hit, since row 0 of the flat list is the module's title row.
        clickRow(listOf(fragmentIn(activity, R.id.fragment_container1)), 1);
        // The terms come from the arguments of the ArtifactFragment that replaced the list in
        // container 1.
        return fragmentIn(activity, R.id.fragment_container1).getArguments().getStringArrayList("intentSearchTermsStringArrayList");
    }
}
