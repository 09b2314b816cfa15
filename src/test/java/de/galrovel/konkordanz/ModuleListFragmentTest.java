/*
 * Tests for the module list screens. They cover the licence menu, which shows either the general
 * licence or one for the module, and the row kinds in a list: disabled separators, rows that open
 * nested lists and rows that open artifacts. They also check that UnsereFamilie greys out
 * Jahrgänge the account has not bought. Lists are read as titles and clicked by position, and the
 * screen that follows is taken from fragment_container1.
 */
package de.galrovel.konkordanz;

import static de.galrovel.konkordanz.AppTestSupport.*;
import static de.galrovel.konkordanz.SearchFragmentTest.loadedHtml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ModuleListFragmentTest {

    @Test
    public void moduleListMenuShowsTheModuleLicence() {
        StartActivity activity = startApp().get();
        unlockAll(activity);
        activity.showModuleListFragment("Katechismus", "000", "Katechismus");
        assertTrue(selectMenu(fragmentIn(activity, R.id.fragment_container1), R.id.menu_licence));
        LicenceFragment general = (LicenceFragment) fragmentIn(activity, R.id.fragment_container1);
        // For Katechismus the licence screen gets no arguments and shows the general licence
        // agreement.
        assertNull(general.getArguments());
        assertTrue(licenceHtml(general).contains("<h3>Lizenzvereinbarung</h3>"));

        activity.showModuleListFragment("Bibel", "000", "Die Bibel");
        selectMenu(fragmentIn(activity, R.id.fragment_container1), R.id.menu_licence);
        // For Bibel the licence page is the module's own.
        assertTrue(licenceHtml((LicenceFragment) fragmentIn(activity, R.id.fragment_container1)).contains("<h3>Lizenz Die Bibel</h3>"));
    }

    @Test
    public void listsShowSeparatorsNestedListsAndArtifacts() {
        StartActivity activity = startApp().get();
        activity.showModuleListFragment("Katechismus", "000", "Katechismus");
        ListView top = listOf(fragmentIn(activity, R.id.fragment_container1));
        assertEquals(Arrays.asList("Einführung", "Vision und Mission der Neuapostolischen Kirche", "Die Erlösung", "Lehre", "Kapitel 1: Gott und sein Wort"),
                resultTitles(fragmentIn(activity, R.id.fragment_container1)));
        // Rows 0 and 3 are the "Einführung" and "Lehre" separators and cannot be clicked.
        assertFalse(top.getAdapter().isEnabled(0));
        assertFalse(top.getAdapter().isEnabled(3));

        // Row 4 is the chapter list, which opens list K01 instead of an artifact.
        clickRow(top, 4);
        ModuleListFragment nested = (ModuleListFragment) fragmentIn(activity, R.id.fragment_container1);
        assertEquals("K01", nested.getArguments().getString("intentListIdString"));
        // No targets file: every row opens an artifact.
        clickRow(listOf(nested), 0);
        assertTrue(loadedHtml((ArtifactFragment) fragmentIn(activity, R.id.fragment_container1)).contains("Gott zeigt sich den Menschen"));
    }

    @Test
    public void unsereFamilieLocksUnpurchasedJahrgaenge() {
        StartActivity activity = startApp().get();
        // UnsereFamilie is bought with only Jahrgang 2021, given in the third array.
        loginWithPurchases(activity, new String[] {"UnsereFamilie"}, new String[] {}, new String[] {"2021"});
        latestDialog().dismiss();
        activity.showModuleListFragment("UnsereFamilie", "000", "Unsere Familie");
        ListView top = listOf(fragmentIn(activity, R.id.fragment_container1));
        // Row 1 is a Jahrgang that was not bought and is grey; row 2 keeps the normal text colour.
        assertEquals(0xffcccccc, ((TextView) row(top, 1).findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.color_text), ((TextView) row(top, 2).findViewById(R.id.title)).getCurrentTextColor());
        clickRow(top, 1);
        assertDialog("Modul kaufen");
        // The left dialog button closes the purchase offer so the list can be used again.
        clickDialogButton(R.id.buttonLeft);

        // Row 0 leads through two nested lists to an artifact that opens normally.
        clickRow(top, 0);
        clickRow(listOf(fragmentIn(activity, R.id.fragment_container1)), 1);
        clickRow(listOf(fragmentIn(activity, R.id.fragment_container1)), 0);
        assertTrue(loadedHtml((ArtifactFragment) fragmentIn(activity, R.id.fragment_container1)).contains("Der Jugendtag stand unter dem Motto"));
    }

    private static String licenceHtml(LicenceFragment licence) {
        // Returns the HTML that the licence screen passed to loadDataWithBaseURL.
        return shadowOf((WebView) licence.getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }
}
