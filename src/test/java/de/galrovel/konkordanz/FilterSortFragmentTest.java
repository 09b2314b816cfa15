/*
 * Tests for the filter and sort screen reached from the search menu. Each row is a radio toggle,
 * and in this layout row 1 filters favourites, row 4 requires all terms, rows 6 to 8 choose the
 * sort, row 11 is a locked module and rows from 18 on are Jahrgänge. Choices are kept by
 * FilterSortDataManager in filterSort.txt, and the search runs again when the test returns to it.
 * Persistence is proven by resetting the data managers so they read the file again. One test
 * writes an older settings map with fewer Jahrgang entries before start, to check how it is read.
 */
package de.galrovel.konkordanz;

import static de.galrovel.konkordanz.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.RadioButton;

import de.galrovel.konkordanz.commons.FilterSortDataManager;
import de.galrovel.konkordanz.commons.NotesDataManager;
import de.galrovel.konkordanz.commons.SortType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FilterSortFragmentTest {

    @Test
    public void filterIsKeptInItsFileAndTheSearchRerunsOnReturn() {
        StartActivity activity = startApp().get();
        NotesDataManager.getInstance(activity).setNotesFavorite(true, "Katechismus", "K01_01");
        // The favourite is written out, so it is still there after the data managers are reset
        // below.
        NotesDataManager.getInstance(activity).saveData();
        activity.showSearchFragment();
        SearchFragment searchFragment = search(activity, "Gnade");
        // "Gnade" is found in Vision and in K01_01, under the Katechismus header.
        assertEquals(Arrays.asList("Katechismus", "Vision und Mission der Neuapostolischen Kirche", "Gott offenbart sich"), resultTitles(searchFragment));

        assertTrue(selectMenu(searchFragment, R.id.menu_filtersort));
        ListView filter = listOf(fragmentIn(activity, R.id.fragment_container1));
        clickRow(filter, 1);
        assertTrue(checked(filter, 1));
        // Locked modules offer the purchase.
        clickRow(filter, 11);
        assertDialog("Modul kaufen");

        // The filter is saved in the background; draining those tasks and then resetting makes the
        // assertion read it back from the file.
        drainBackgroundTasks();
        resetDataManagers();
        assertTrue(FilterSortDataManager.getInstance(activity).filterFavorites());

        returnToSearch(activity);
        // With the favourites filter on, only the favourite K01_01 remains.
        assertEquals(Arrays.asList("Katechismus", "Gott offenbart sich"), resultTitles(searchFragment));
    }

    @Test
    public void allTermsRowIsTickedForTheAndSearchAndUntickingItFindsAnyTerm() {
        StartActivity activity = startApp().get();
        activity.showSearchFragment();
        SearchFragment searchFragment = search(activity, "Liebe Mission");
        // All terms are required by default, and no artifact holds both "Liebe" and "Mission".
        assertDialog("Kein Ergebnis");

        selectMenu(searchFragment, R.id.menu_filtersort);
        ListView filter = listOf(fragmentIn(activity, R.id.fragment_container1));
        assertTrue(checked(filter, 4));
        clickRow(filter, 4);
        // Unticking row 4 switches the search to any term, which then finds three artifacts.
        assertFalse(checked(filter, 4));

        returnToSearch(activity);
        assertEquals(Arrays.asList("Katechismus", "Vision und Mission der Neuapostolischen Kirche", "Gott offenbart sich"), resultTitles(searchFragment));
    }

    @Test
    public void sortByRelevanceOriginalOrderOrRating() {
        StartActivity activity = startApp().get();
        NotesDataManager notes = NotesDataManager.getInstance(activity);
        notes.setNotesRating(1, "Katechismus", "Erlösung");
        notes.setNotesRating(3, "Katechismus", "Vision");
        activity.showSearchFragment();
        SearchFragment searchFragment = search(activity, "Gott");
        // Sorted by relevance, which is row 6 and the default.
        assertEquals(Arrays.asList("Katechismus", "Gott offenbart sich", "Vision und Mission der Neuapostolischen Kirche", "Die Erlösung"), resultTitles(searchFragment));

        // The filter screen is opened again for each sort row; picking row 7 or 8 unticks row 6,
        // because only one sort is active at a time.
        for (int row : new int[] {7, 8}) {
            selectMenu(searchFragment, R.id.menu_filtersort);
            ListView filter = listOf(fragmentIn(activity, R.id.fragment_container1));
            clickRow(filter, row);
            assertTrue(checked(filter, row));
            assertFalse(checked(filter, 6));
            returnToSearch(activity);
            // Row 7 keeps the module's order: Vision, Erlösung, Gott offenbart sich. Row 8 sorts
            // by rating: 1 (Erlösung), then 3 (Vision), then the unrated K01_01 last.
            assertEquals(row == 7
                    ? Arrays.asList("Katechismus", "Vision und Mission der Neuapostolischen Kirche", "Die Erlösung", "Gott offenbart sich")
                    : Arrays.asList("Katechismus", "Die Erlösung", "Vision und Mission der Neuapostolischen Kirche", "Gott offenbart sich"),
                    resultTitles(searchFragment));
        }
    }

    @Test
    public void jahrgangRowsMapToTheirYears() {
        StartActivity activity = startApp().get();
        unlockAll(activity);
        activity.showSearchFragment();
        SearchFragment searchFragment = search(activity, "Vertrauen");
        // 2005 - 2014 is left off by default.
        assertDialog("Kein Ergebnis");

        selectMenu(searchFragment, R.id.menu_filtersort);
        ListView filter = listOf(fragmentIn(activity, R.id.fragment_container1));
        // Row 25 groups the older Jahrgänge and starts off, like row 26, while row 18 starts on.
        assertEquals("Jahrgänge 2005 - 2014", rowTitle(filter, 25));
        assertFalse(checked(filter, 25));
        assertFalse(checked(filter, 26));
        assertTrue(checked(filter, 18));
        clickRow(filter, 25);
        assertTrue(checked(filter, 25));
        clickRow(filter, 18);
        assertFalse(checked(filter, 18));

        returnToSearch(activity);
        // With 2005 - 2014 switched on, the 2014 Neujahr entry is found under the Leitgedanken
        // header.
        assertEquals(Arrays.asList("Leitgedanken", "01.01.2014 Neujahr: Vertrauen wagen"), resultTitles(searchFragment));
        FilterSortDataManager filterSort = FilterSortDataManager.getInstance(activity);
        // An id starting with 2021 now counts as disabled and 2014 as enabled; a 1999 id is
        // reported as disabled as well.
        assertTrue(filterSort.checkIdPrefixIfDisabledJahrgang("20210103"));
        assertFalse(filterSort.checkIdPrefixIfDisabledJahrgang("20140101"));
        assertTrue(filterSort.checkIdPrefixIfDisabledJahrgang("19990101"));
    }

    @Test
    public void jahrgangBeyondAShorterStoredListIsTheOneSwitchedOff() throws Exception {
        // Settings stored when there were only four Jahrgang packages.
        HashMap<String, Object> stored = new HashMap<>();
        for (String filter : new String[] {"filterFavorites", "filterNotesText", "filterCaseSensitivity", "filterOrOperation"}) {
            stored.put(filter, false);
        }
        stored.put("sortType", SortType.SORT_RELEVANCE);
        stored.put("modulesActivatedForSearch", new ArrayList<>(Collections.nCopies(7, true)));
        // Only four Jahrgang flags are stored, fewer than the rows the screen now lists.
        stored.put("jahrgaengeActivatedForSearch", new ArrayList<>(Arrays.asList(false, false, true, true)));
        // The file is written before the app starts, so FilterSortDataManager loads this map
        // instead of its defaults.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context().getFilesDir(), "filterSort.txt")))) {
            out.writeObject(stored);
        }
        StartActivity activity = startApp().get();
        unlockAll(activity);
        activity.showSearchFragment();
        selectMenu(fragmentIn(activity, R.id.fragment_container1), R.id.menu_filtersort);
        ListView filter = listOf(fragmentIn(activity, R.id.fragment_container1));
        assertEquals("Jahrgang 2019", rowTitle(filter, 20));
        clickRow(filter, 20);
        // Row 20, Jahrgang 2019, started ticked under the short stored list; one click unticks it
        // while row 22 stays ticked.
        assertFalse(checked(filter, 20));
        assertTrue(checked(filter, 22));
        assertTrue(FilterSortDataManager.getInstance(activity).checkIdPrefixIfDisabledJahrgang("20190101"));
    }

    /**
     * Reads whether the radio button in the given filter row is ticked.
     */
    private static boolean checked(ListView filter, int position) {
        return ((RadioButton) row(filter, position).findViewById(R.id.radioButton)).isChecked();
    }
}
