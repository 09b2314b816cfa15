/*
 * Checks the favourites list. Favourites are set directly through NotesDataManager, then the list
 * is opened from the menu and read back as titles, where each module's favourites sit under a
 * disabled module header row. Favourites of modules that are not usable are left out until
 * everything is unlocked, and tapping a favourite opens its artifact.
 */
package de.galrovel.konkordanz;

import static de.galrovel.konkordanz.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import de.galrovel.konkordanz.commons.NotesDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    @Test
    public void favouritesOfUsableModulesStandUnderModuleHeadersInSortedOrder() {
        StartActivity activity = startApp().get();
        NotesDataManager notes = NotesDataManager.getInstance(activity);
        notes.setNotesFavorite(true, "Katechismus", "K01_01");
        notes.setNotesFavorite(true, "Katechismus", "Vision");
        notes.setNotesFavorite(true, "Chorbuch", "CB002");
        notes.setNotesFavorite(true, "Gesangbuch", "GB003");
        // Clearing the flag removes the earlier favourite, so GB003 never shows, not even after
        // unlocking.
        notes.setNotesFavorite(false, "Gesangbuch", "GB003");

        assertTrue(selectMenu(fragmentIn(activity, R.id.fragment_container1), R.id.menu_favorites));
        // Only Katechismus is usable here; Vision comes before K01_01 although it was marked
        // second, matching the order of the module's own list.
        assertEquals(Arrays.asList("Katechismus", "Vision und Mission der Neuapostolischen Kirche", "Gott offenbart sich"),
                resultTitles(fragmentIn(activity, R.id.fragment_container1)));

        unlockAll(activity);
        activity.showFavoritesFragment();
        ListView favourites = listOf(fragmentIn(activity, R.id.fragment_container1));
        assertEquals(Arrays.asList("Katechismus", "Vision und Mission der Neuapostolischen Kirche", "Gott offenbart sich", "Chorbuch", "Morgenlicht"),
                resultTitles(fragmentIn(activity, R.id.fragment_container1)));
        // Row 3 is the "Chorbuch" header and cannot be clicked.
        assertFalse(favourites.getAdapter().isEnabled(3));

        // Row 4 is Morgenlicht, which opens artifact CB002.
        clickRow(favourites, 4);
        ArtifactFragment artifact = (ArtifactFragment) fragmentIn(activity, R.id.fragment_container1);
        assertEquals("CB002", artifact.getArguments().getString("intentArtifactIdString"));
        assertTrue(SearchFragmentTest.loadedHtml(artifact).contains("Das Morgenlicht erhellt das Land"));
    }
}
