/*
 * Robolectric tests run with a large-screen qualifier, so that StartActivity lays out three panes:
 * a list in fragment_container1, an artifact in fragment_container2 and its notes in
 * fragment_container3. They check that the notes follow the artifact, including across a followed
 * link and back. They also cover the full-screen pad activity with a font size of its own, and the
 * notes switch, which restarts StartActivity without the side panes and back again. Two more tests
 * cover the fallback of the stored last artifact after logout and the favourites list refreshing
 * in place when the notes pane changes a favourite.
 */
package de.galrovel.konkordanz;

import static de.galrovel.konkordanz.AppTestSupport.*;
import static de.galrovel.konkordanz.SearchFragmentTest.loadedHtml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.ListView;

import de.galrovel.konkordanz.commons.NotesDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp")
public class TabletTest {

    @Test
    public void tabletShowsListArtifactAndNotesSideBySideWithNotesSwitchAndFullScreen() {
        StartActivity activity = startApp().get();
        // At start the last artifact, here NotesFragment's default, stands beside the start screen.
        assertTrue(fragmentIn(activity, R.id.fragment_container1) instanceof StartFragment);
        // The artifact pane opens with the default text, while the start screen stays in container
        // 1.
        assertTrue(loadedHtml((ArtifactFragment) fragmentIn(activity, R.id.fragment_container2)).contains("Unsere Vision ist eine Gemeinde"));
        assertTrue(fragmentIn(activity, R.id.fragment_container3) instanceof NotesFragment);

        activity.showModuleListFragment("Katechismus", "K01", "Kapitel 1");
        // Row 1 of the chapter list opens K01_02 in container 2, leaves the list in container 1,
        // and points the notes in container 3 at the same id.
        clickRow(listOf(fragmentIn(activity, R.id.fragment_container1)), 1);
        ArtifactFragment artifact = (ArtifactFragment) fragmentIn(activity, R.id.fragment_container2);
        assertTrue(loadedHtml(artifact).contains("Die Heilige Schrift besteht"));
        assertEquals("K01_02", fragmentIn(activity, R.id.fragment_container3).getArguments().getString("intentArtifactIdString"));
        assertTrue(fragmentIn(activity, R.id.fragment_container1) instanceof ModuleListFragment);
        // Back from a linked artifact brings its notes back with it.
        WebView webView = artifact.getView().findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "konkordanz://Katechismus/K01_01"));
        idle();
        assertEquals("K01_01", fragmentIn(activity, R.id.fragment_container3).getArguments().getString("intentArtifactIdString"));
        activity.getFragmentManager().popBackStackImmediate();
        // Popping restores the very same ArtifactFragment instance, and the notes return to K01_02
        // with it.
        assertSame(artifact, fragmentIn(activity, R.id.fragment_container2));
        assertEquals("K01_02", fragmentIn(activity, R.id.fragment_container3).getArguments().getString("intentArtifactIdString"));

        selectMenu(artifact, R.id.menu_fullscreen);
        // The full-screen menu starts ArtifactFullScreenPadActivity; building it from that intent
        // shows the same artifact there.
        Intent fullScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtifactFullScreenPadActivity.class.getName(), fullScreen.getComponent().getClassName());
        Activity pad = Robolectric.buildActivity(ArtifactFullScreenPadActivity.class, fullScreen).setup().get();
        ArtifactFragment padArtifact = (ArtifactFragment) pad.getFragmentManager().findFragmentById(R.id.fragment_container1);
        assertTrue(loadedHtml(padArtifact).contains("Die Heilige Schrift besteht"));
        selectMenu(padArtifact, R.id.menu_fontsize_larger);
        // One step larger in the pad gives font-size:20px.
        assertTrue(loadedHtml(padArtifact).contains("font-size:20px"));
        activity.showArtifactFragment("Katechismus", "K01_01", "Gott offenbart sich");
        // The main pane still loads font-size:18px, so the pad's change does not carry back.
        assertTrue("the pad's font size is its own", loadedHtml((ArtifactFragment) fragmentIn(activity, R.id.fragment_container2)).contains("font-size:18px"));

        selectMenu(fragmentIn(activity, R.id.fragment_container2), R.id.menu_shownotes);
        // The notes switch finishes this activity and starts StartActivity anew, which is built
        // from the started intent.
        assertTrue(activity.isFinishing());
        StartActivity refreshed = Robolectric.buildActivity(StartActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // activity_start2 has no side containers, unlike the large screen's activity_start.
        assertTrue(refreshed.findViewById(R.id.fragment_container1) != null);
        assertNull(refreshed.findViewById(R.id.fragment_container2));
        // The switch stays on offer there, so the notes pane can come back.
        refreshed.showArtifactFragment("Katechismus", "K01_01", "Gott offenbart sich");
        ArtifactFragment single = (ArtifactFragment) fragmentIn(refreshed, R.id.fragment_container1);
        assertTrue(menuItemVisible(single, R.id.menu_shownotes));
        selectMenu(single, R.id.menu_shownotes);
        // Switching again starts a layout that has the three panes once more, with NotesFragment
        // back in container 3.
        StartActivity threePanes = Robolectric.buildActivity(StartActivity.class, shadowOf(refreshed).getNextStartedActivity()).setup().get();
        assertTrue(fragmentIn(threePanes, R.id.fragment_container3) instanceof NotesFragment);
    }

    @Test
    public void lastArtifactThatIsNoLongerUsableGivesWayToTheFreeDefaultAtStart() {
        // The controller is kept so that this activity can be taken through pause, stop and
        // destroy before the second start.
        ActivityController<StartActivity> controller = startApp();
        StartActivity activity = controller.get();
        loginWithPurchases(activity, new String[] {"Gesangbuch"}, new String[] {}, new String[] {});
        // Logging in with a Gesangbuch purchase leaves a dialog, which is dismissed before going
        // on.
        latestDialog().dismiss();
        // Opening a Gesangbuch artifact while it is usable makes it the last artifact.
        activity.showArtifactFragment("Gesangbuch", "GB002", "Bleib bei uns, Herr");
        activity.showAuth();
        // While logged in, the login button logs out, and the Gesangbuch module becomes unusable
        // again.
        fragmentIn(activity, R.id.fragment_container1).getView().findViewById(R.id.buttonLogin).performClick();
        assertDialog("Logout erfolgreich");
        controller.pause().stop().destroy();

        StartActivity again = startApp().get();
        assertTrue(loadedHtml((ArtifactFragment) fragmentIn(again, R.id.fragment_container2)).contains("Unsere Vision ist eine Gemeinde"));
        // The unusable last artifact gives way to the free default, and the preference now holds
        // "Vision".
        assertEquals("Vision", context().getSharedPreferences("preferences", 0).getString("prefLastArtifactArtifactId", null));
    }

    private static boolean menuItemVisible(ArtifactFragment fragment, int itemId) {
        // The PopupMenu only supplies an empty Menu, which the fragment's onCreateOptionsMenu
        // fills so that an item's visibility can be read.
        Menu menu = new PopupMenu(fragment.getActivity(), fragment.getView()).getMenu();
        fragment.onCreateOptionsMenu(menu, fragment.getActivity().getMenuInflater());
        return menu.findItem(itemId).isVisible();
    }

    @Test
    public void favouritesListRefreshesWhenAFavouriteChangesBesideIt() {
        StartActivity activity = startApp().get();
        NotesDataManager.getInstance(activity).setNotesFavorite(true, "Katechismus", "K01_01");
        activity.showFavoritesFragment();
        ListView favourites = listOf(fragmentIn(activity, R.id.fragment_container1));
        // With K01_01 marked, the list shows two rows.
        assertEquals(2, favourites.getAdapter().getCount());

        activity.showArtifactFragment("Katechismus", "Vision", "Vision und Mission der Neuapostolischen Kirche");
        NotesFragment notes = (NotesFragment) fragmentIn(activity, R.id.fragment_container3);
        // Marking Vision through the favourite button of the notes pane changes a favourite beside
        // the list.
        notes.getView().findViewById(R.id.buttonFavorite).performClick();
        idle();
        // After idle() the list in container 1 holds three rows, Vision added before K01_01,
        // without the list being reopened.
        assertEquals(Arrays.asList("Katechismus", "Vision und Mission der Neuapostolischen Kirche", "Gott offenbart sich"),
                resultTitles(fragmentIn(activity, R.id.fragment_container1)));
        // Unlike the notes switch, this refresh happens without finishing the activity.
        assertFalse(activity.isFinishing());
    }
}
