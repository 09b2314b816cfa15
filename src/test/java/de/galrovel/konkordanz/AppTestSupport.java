package de.galrovel.konkordanz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import de.galrovel.konkordanz.commons.FilterSortDataManager;
import de.galrovel.konkordanz.commons.NotesDataManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import shop.ShopLoginServer;

/**
 * Starts the app as the launcher does and drives it; every test begins with fresh data managers,
 * since Robolectric keeps the singletons between tests.
 */
final class AppTestSupport {

    private static int accountCounter;
    private static ShopLoginServer server;

    private AppTestSupport() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launcherIntent() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    /** Starts StartActivity from the launcher entry and waits until the archives are unpacked. */
    static ActivityController<StartActivity> startApp() {
        resetDataManagers();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, launcherIntent()).setup();
        File marker = new File(controller.get().getDir("BKModulesUnzipped", Context.MODE_PRIVATE), "BKModules/UnsereFamilie/Artifacts/2014_24_45_14896.txt");
        idleUntil(marker::exists);
        idle();
        return controller;
    }

    static void resetDataManagers() {
        try {
            for (Class<?> manager : Arrays.asList(NotesDataManager.class, FilterSortDataManager.class)) {
                Field instance = manager.getDeclaredField("mOurInstance");
                instance.setAccessible(true);
                Field file = manager.getDeclaredField("mFile");
                file.setAccessible(true);
                file.set(instance.get(null), null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Waits until the background tasks queued so far, such as the saving of a file, have run. */
    static void drainBackgroundTasks() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        idleUntil(done::get);
    }

    static Fragment fragmentIn(StartActivity activity, int containerId) {
        activity.getFragmentManager().executePendingTransactions();
        idle();
        return activity.getFragmentManager().findFragmentById(containerId);
    }

    static ListView listOf(Fragment fragment) {
        ListView listView = fragment.getView().findViewById(android.R.id.list);
        return listView != null ? listView : fragment.getView().findViewById(R.id.list);
    }

    static View row(ListView listView, int position) {
        return listView.getAdapter().getView(position, null, listView);
    }

    static String rowTitle(ListView listView, int position) {
        return ((TextView) row(listView, position).findViewById(R.id.title)).getText().toString();
    }

    static void clickRow(ListView listView, int position) {
        assertTrue(listView.performItemClick(row(listView, position), position, position));
        idle();
    }

    static boolean selectMenu(Fragment fragment, int itemId) {
        MenuItem item = new RoboMenuItem(itemId);
        boolean handled = fragment.onOptionsItemSelected(item);
        idle();
        return handled;
    }

    static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** Title of the latest dialog, whether built with a title or with one of the app's layouts. */
    static String latestDialogTitle() {
        AlertDialog dialog = latestDialog();
        TextView title = dialog.findViewById(R.id.title);
        return title != null ? title.getText().toString() : shadowOf(dialog).getTitle().toString();
    }

    static void clickDialogButton(int buttonId) {
        assertTrue(latestDialog().findViewById(buttonId).performClick());
        idle();
    }

    /** Starts the login stand-in on the port of the app's auth_server_url setting, once. */
    static void startServer() {
        if (server == null) {
            try {
                server = ShopLoginServer.start(Uri.parse(context().getString(R.string.auth_server_url)).getPort());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Adds an account with these purchases to the login stand-in and logs in with it through the
     * login screen, as a user would; returns on the login screen.
     */
    static AuthFragment loginWithPurchases(StartActivity activity, String[] modules, String[] jahrgaengeLeitgedanken, String[] jahrgaengeUnsereFamilie) {
        startServer();
        String username = "kunde" + (++accountCounter);
        ShopLoginServer.addAccount(username, "geheim", Arrays.asList(modules), Arrays.asList(jahrgaengeLeitgedanken), Arrays.asList(jahrgaengeUnsereFamilie));
        activity.showAuth();
        AuthFragment authFragment = (AuthFragment) fragmentIn(activity, R.id.fragment_container1);
        View view = authFragment.getView();
        ((TextView) view.findViewById(R.id.editTextUsername)).setText(username);
        ((TextView) view.findViewById(R.id.editTextPassword)).setText("geheim");
        view.findViewById(R.id.buttonLogin).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null && latestDialogTitle().equals("Login erfolgreich"));
        return authFragment;
    }

    /** Logs in with all modules and the Jahrgaenge 2021 and 2014, and goes back to the start screen. */
    static void unlockAll(StartActivity activity) {
        String[] all = {"Chorbuch", "Gesangbuch", "LehreUndErkenntnis", "Bibel", "Leitgedanken", "UnsereFamilie"};
        loginWithPurchases(activity, all, new String[] {"2021", "2014"}, new String[] {"2021", "2014"});
        latestDialog().dismiss();
        activity.getFragmentManager().popBackStackImmediate();
        idle();
    }

    static void assertDialog(String title) {
        assertEquals(title, latestDialogTitle());
    }

    /** Submits the query in the SearchFragment shown in container 1 and waits for the search. */
    static SearchFragment search(StartActivity activity, String query) {
        SearchFragment searchFragment = (SearchFragment) fragmentIn(activity, R.id.fragment_container1);
        ((SearchView) searchFragment.getView().findViewById(R.id.search)).setQuery(query, true);
        AlertDialog progress = latestDialog();
        idleUntil(() -> !progress.isShowing());
        return searchFragment;
    }

    /** Leaves the filter screen and waits until the search has run again. */
    static void returnToSearch(StartActivity activity) {
        activity.getFragmentManager().popBackStackImmediate();
        AlertDialog progress = latestDialog();
        assertEquals("Suche im Modul:", latestDialogTitle());
        idleUntil(() -> !progress.isShowing());
    }

    /** The titles of the rows that a search shows, its overview or its flat list. */
    static List<String> resultTitles(Fragment searchFragment) {
        ListView listView = listOf(searchFragment);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            titles.add(rowTitle(listView, i));
        }
        return titles;
    }

    /** Lets the delayed hand-over of a second search page run. */
    static void idleDelayed() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
