/*
 * Tests for the login screen against the local ShopLoginServer. They cover the dialogs for a
 * missing, wrong or unreachable login, unlocking and locking purchased modules and Jahrgänge,
 * automatic login on resume, and the shop button. Unlocking is judged on the start screen through
 * usableStartRows: a row counts as usable when its title has the normal text colour. Accounts are
 * set up on the server with ShopLoginServer.addAccount or loginWithPurchases, and a test may stop
 * the server. That is why the server is started again after every test.
 */
package de.galrovel.konkordanz;

import static de.galrovel.konkordanz.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import shop.ShopLoginServer;

@RunWith(RobolectricTestRunner.class)
public class AuthFragmentTest {

    @After
    public void restartServer() {
        // One test stops the server, so it is started again to keep later tests able to log in.
        startServer();
    }

    @Test
    public void missingWrongAndUnreachableLoginsSayWhy() {
        StartActivity activity = startApp().get();
        activity.findViewById(R.id.buttonAuth).performClick();
        AuthFragment auth = (AuthFragment) fragmentIn(activity, R.id.fragment_container1);
        View view = auth.getView();
        // With both fields empty, the login fails with a dialog before any account is checked.
        view.findViewById(R.id.buttonLogin).performClick();
        assertDialog("Anmeldedaten fehlen");

        ((TextView) view.findViewById(R.id.editTextUsername)).setText("niemand");
        ((TextView) view.findViewById(R.id.editTextPassword)).setText("falsch");
        // With the server running, an unknown name and password is a wrong login; the reply comes
        // in the background, hence idleUntil.
        startServer();
        view.findViewById(R.id.buttonLogin).performClick();
        idleUntil(() -> latestDialogTitle().equals("Anmeldedaten falsch"));

        // With the server stopped, the same login reports no connection, and the button still
        // reads "Anmelden", so nobody is logged in.
        stopServer();
        view.findViewById(R.id.buttonLogin).performClick();
        idleUntil(() -> latestDialogTitle().equals("Keine Verbindung"));
        assertEquals("Anmelden", ((Button) view.findViewById(R.id.buttonLogin)).getText().toString());
    }

    @Test
    public void loginUnlocksPurchasedModulesAndJahrgaengeAndLogoutLocksThemAgain() {
        StartActivity activity = startApp().get();
        // The account buys the Leitgedanken and Bibel modules plus the Leitgedanken Jahrgang 2021,
        // given in the second array.
        AuthFragment auth = loginWithPurchases(activity, new String[] {"Leitgedanken", "Bibel"}, new String[] {"2021"}, new String[] {});
        View view = auth.getView();
        assertEquals("Abmelden", ((Button) view.findViewById(R.id.buttonLogin)).getText().toString());
        // Modules are listed by display name, and "Die Bibel" comes first although it was passed
        // second.
        assertTrue(((TextView) view.findViewById(R.id.labelFirstInfo)).getText().toString().endsWith("Freigeschaltete Module: Die Bibel, Leitgedanken."));
        assertTrue(((TextView) view.findViewById(R.id.labelSecondInfo)).getText().toString().startsWith("Freigeschaltete Jahrgänge Leitgedanken: 2021\n"));
        latestDialog().dismiss();

        activity.getFragmentManager().popBackStackImmediate();
        // Besides row 0, only rows 4 and 5 become usable; row 5 opens the Leitgedanken list below.
        assertEquals(Arrays.asList(true, false, false, false, true, true, false), usableStartRows(activity));
        clickRow((ListView) activity.findViewById(R.id.listViewModules), 5);
        ListView leitgedanken = listOf(fragmentIn(activity, R.id.fragment_container1));
        // Row 2 of the Leitgedanken list is a Jahrgang that was not bought, so it is greyed out
        // with 0xffcccccc and offers a purchase when tapped.
        assertEquals(0xffcccccc, ((TextView) row(leitgedanken, 2).findViewById(R.id.title)).getCurrentTextColor());
        clickRow(leitgedanken, 2);
        assertDialog("Modul kaufen");
        latestDialog().dismiss();
        // Row 0 is the purchased Jahrgang; it opens the nested list GEN_2021.
        clickRow(leitgedanken, 0);
        assertEquals("GEN_2021", fragmentIn(activity, R.id.fragment_container1).getArguments().getString("intentListIdString"));

        activity.showAuth();
        // While logged in the same button logs out.
        fragmentIn(activity, R.id.fragment_container1).getView().findViewById(R.id.buttonLogin).performClick();
        assertDialog("Logout erfolgreich");
        // Everything is popped back to the start screen, and idle lets the locked state reach its
        // list.
        activity.getFragmentManager().popBackStackImmediate(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        idle();
        // After logout only row 0 is usable again, as before any login.
        assertEquals(Arrays.asList(true, false, false, false, false, false, false), usableStartRows(activity));
    }

    @Test
    public void automaticLoginOnResumeRefreshesTheStartScreenAndLogsOutAnUnknownUser() {
        ActivityController<StartActivity> controller = startApp();
        StartActivity activity = controller.get();
        AuthFragment auth = loginWithPurchases(activity, new String[] {"Chorbuch"}, new String[] {}, new String[] {});
        String username = ((TextView) auth.getView().findViewById(R.id.editTextUsername)).getText().toString();
        latestDialog().dismiss();
        activity.getFragmentManager().popBackStackImmediate();

        // Registering the same user again with Gesangbuch added only takes effect through the
        // automatic login that pause and resume trigger.
        ShopLoginServer.addAccount(username, "geheim", Arrays.asList("Chorbuch", "Gesangbuch"), Arrays.asList(), Arrays.asList());
        controller.pause().resume();
        // Row 2 turns usable once the background login has finished.
        idleUntil(() -> usableStartRows(activity).get(2));

        // The password stored on the device no longer matches, so the next resume logs the user
        // out.
        ShopLoginServer.addAccount(username, "anderes Passwort", Arrays.asList("Chorbuch"), Arrays.asList(), Arrays.asList());
        controller.pause().resume();
        idleUntil(() -> !usableStartRows(activity).get(1));
        // The start screen falls back to its logged-out state without showing any dialog.
        assertEquals(Arrays.asList(true, false, false, false, false, false, false), usableStartRows(activity));
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shopButtonOpensTheShopPage() {
        StartActivity activity = startApp().get();
        activity.showAuth();
        fragmentIn(activity, R.id.fragment_container1).getView().findViewById(R.id.buttonLinkShop).performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // The shop page is opened in another app through an ACTION_VIEW intent with the shop's
        // address.
        assertEquals("https://shop.example/Bibliothek/Konkordanz.html", shop.getDataString());
    }

    /**
     * Returns, for each of the first seven start rows, whether its title has the usable colour
     * color_text; locked rows use another colour, such as 0xffcccccc. The module list must already
     * have at least seven rows.
     */
    private static java.util.List<Boolean> usableStartRows(StartActivity activity) {
        ListView modules = activity.findViewById(R.id.listViewModules);
        int usable = activity.getResources().getColor(R.color.color_text);
        java.util.List<Boolean> rows = new java.util.ArrayList<>();
        for (int i = 0; i < 7; i++) {
            rows.add(((TextView) row(modules, i).findViewById(R.id.title)).getCurrentTextColor() == usable);
        }
        return rows;
    }
}
