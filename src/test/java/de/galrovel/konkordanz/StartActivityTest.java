/*
 * Robolectric tests of the start screen as the launcher's entry point. On a fresh start it checks
 * the seven-row module list, in which a usable module shows in color_text and a locked one in
 * color_gray_middle. It also follows a tap on a usable module to its top list and a tap on a
 * locked one through the purchase dialog to login, and follows the impressum dialog to the licence
 * text. After unlockAll, lists and thumbnails read from the unpacked archives must show.
 */
package de.galrovel.konkordanz;

import static de.galrovel.konkordanz.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.galrovel.konkordanz.commons.KonkordanzApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherStartsStartScreenWithSevenModulesAndOnlyKatechismusUsable() {
        // The launcher intent must resolve to StartActivity, so the tests below begin where a user
        // does.
        assertEquals(StartActivity.class.getName(), launcherIntent().getComponent().getClassName());
        StartActivity activity = startApp().get();
        assertTrue(activity.getApplication() instanceof KonkordanzApplication);

        ListView modules = activity.findViewById(R.id.listViewModules);
        assertEquals(7, modules.getAdapter().getCount());
        int usable = activity.getResources().getColor(R.color.color_text);
        int grey = activity.getResources().getColor(R.color.color_gray_middle);
        assertEquals("Katechismus", ((TextView) row(modules, 0).findViewById(R.id.title)).getText().toString());
        // Only row 0 shows the usable text colour; the loop below checks that rows 1 to 6 are
        // grey.
        assertEquals(usable, ((TextView) row(modules, 0).findViewById(R.id.title)).getCurrentTextColor());
        for (int i = 1; i < 7; i++) {
            assertEquals(grey, ((TextView) row(modules, i).findViewById(R.id.title)).getCurrentTextColor());
        }
    }

    @Test
    public void tapOnUsableModuleOpensItsTopListAndOnLockedModuleOffersPurchaseThenLogin() {
        StartActivity activity = startApp().get();
        ListView modules = activity.findViewById(R.id.listViewModules);

        // Row 4 is locked on a fresh start, so a tap brings the purchase dialog, and its right
        // button leads on to the AuthFragment login.
        clickRow(modules, 4);
        assertDialog("Modul kaufen");
        clickDialogButton(R.id.buttonRight);
        assertTrue(fragmentIn(activity, R.id.fragment_container1) instanceof AuthFragment);

        activity.getFragmentManager().popBackStackImmediate();
        // The module list is looked up again after popping, so the click goes to the view now on
        // screen.
        clickRow((ListView) activity.findViewById(R.id.listViewModules), 0);
        ModuleListFragment list = (ModuleListFragment) fragmentIn(activity, R.id.fragment_container1);
        // The Katechismus top list is opened with the list id "000".
        assertEquals("000", list.getArguments().getString("intentListIdString"));
        assertEquals("Vision und Mission der Neuapostolischen Kirche", rowTitle(listOf(list), 1));
    }

    @Test
    public void impressumLeadsToTheLicenceAgreement() {
        StartActivity activity = startApp().get();
        activity.findViewById(R.id.layoutImpressum).performClick();
        assertDialog("Impressum");
        // The top button of the impressum dialog opens the licence in container 1.
        clickDialogButton(R.id.buttonTop);

        LicenceFragment licence = (LicenceFragment) fragmentIn(activity, R.id.fragment_container1);
        String html = shadowOf((WebView) licence.getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h3>Lizenzvereinbarung</h3>"));
        // The licence HTML must hold its heading and no bgcolor attribute.
        assertFalse(html.contains("bgcolor"));
    }

    @Test
    public void firstStartUnpacksTheArchivesSoThatTheirListsAndThumbnailsRead() {
        StartActivity activity = startApp().get();
        // unlockAll is needed because Leitgedanken and Unsere Familie are locked on a fresh start.
        unlockAll(activity);

        activity.showModuleListFragment("Leitgedanken", "GEN_202101", "Januar 2021");
        ListView leitgedanken = listOf(fragmentIn(activity, R.id.fragment_container1));
        assertEquals("01.01.2021 Neujahr: Mit Zuversicht beginnen", rowTitle(leitgedanken, 0));

        activity.showModuleListFragment("UnsereFamilie", "GEN_2021", "Jahrgang 2021");
        ListView issues = listOf(fragmentIn(activity, R.id.fragment_container1));
        assertEquals("Ausgabe 01/2021", rowTitle(issues, 0));
        // A drawable on the first issue's row shows that the thumbnail, too, was read from the
        // unpacked files.
        assertNotNull(((ImageView) row(issues, 0).findViewById(R.id.imageView)).getDrawable());
    }
}
