/*
 * Checks what NotesDataManager keeps for an artifact. Text, rating and favourite entered on the
 * notes screen are saved to notes.txt when the screen is left, and they come back after the data
 * managers are reset and reread that file. The last date of a Chorbuch entry is worked out from
 * its Chorprobe and Gottesdienst date lists, which the test changes directly through the lists the
 * manager returns.
 */
package de.galrovel.konkordanz;

import static de.galrovel.konkordanz.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import de.galrovel.konkordanz.commons.NotesDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NotesFragmentTest {

    @Test
    public void notesTextRatingAndFavouriteAreSavedAndReadBackAfterARestart() {
        StartActivity activity = startApp().get();
        activity.showNotesFragment("Katechismus", "K01_01", "Gott offenbart sich");
        NotesFragment notes = (NotesFragment) fragmentIn(activity, R.id.fragment_container1);
        ((EditText) notes.getView().findViewById(R.id.editTextNotesText)).setText("Für den Gottesdienst am Sonntag");
        // After this run of rating clicks, ending with Happy, the stored rating is 1.
        notes.getView().findViewById(R.id.buttonRatingNeutral).performClick();
        notes.getView().findViewById(R.id.buttonRatingHappy).performClick();
        notes.getView().findViewById(R.id.buttonRatingSad).performClick();
        notes.getView().findViewById(R.id.buttonRatingSad).performClick();
        notes.getView().findViewById(R.id.buttonRatingHappy).performClick();
        // A single click marks the artifact as a favourite.
        notes.getView().findViewById(R.id.buttonFavorite).performClick();

        // Leaving the notes pauses the fragment, which saves the text.
        activity.getFragmentManager().popBackStackImmediate();
        // The save runs in the background, so the tasks are drained before checking for the file.
        drainBackgroundTasks();
        assertTrue(new File(activity.getFilesDir(), "notes.txt").exists());

        // After the reset every value has to come from notes.txt rather than from memory.
        resetDataManagers();
        NotesDataManager after = NotesDataManager.getInstance(activity);
        assertEquals("Für den Gottesdienst am Sonntag", after.notesText("Katechismus", "K01_01"));
        assertEquals(1, after.notesRating("Katechismus", "K01_01"));
        assertTrue(after.notesFavorite("Katechismus", "K01_01"));

        activity.showNotesFragment("Katechismus", "K01_01", "Gott offenbart sich");
        NotesFragment shownAgain = (NotesFragment) fragmentIn(activity, R.id.fragment_container1);
        // Opening the notes again fills the text field from the stored notes.
        assertEquals("Für den Gottesdienst am Sonntag", ((EditText) shownAgain.getView().findViewById(R.id.editTextNotesText)).getText().toString());
    }

    @Test
    public void lastDateIsTheLatestOfChorprobenAndGottesdienste() {
        startApp();
        NotesDataManager notes = NotesDataManager.getInstance(context());
        // With no dates in either list there is no last date.
        assertNull(notes.notesLastDate("Chorbuch", "CB001"));
        // The returned list is the stored one, so adding to it changes the result at once.
        notes.notesLastChorproben("Chorbuch", "CB001").add("12.04.21");
        assertEquals("12.04.21", notes.notesLastDate("Chorbuch", "CB001"));
        notes.notesLastGottesdienste("Chorbuch", "CB001").add("03.05.21");
        notes.notesLastChorproben("Chorbuch", "CB001").add("24.12.20");
        // 03.05.21 from the Gottesdienste is later than 12.04.21 and 24.12.20, so it wins.
        assertEquals("03.05.21", notes.notesLastDate("Chorbuch", "CB001"));
        // A date that does not parse ends the comparison with the latest found before it.
        notes.notesLastChorproben("Chorbuch", "CB001").add(2, "kein Datum");
        // The Chorproben now read 12.04.21, 24.12.20, "kein Datum"; the comparison stops at the
        // third one, so 03.05.21 from the Gottesdienste is never reached and 12.04.21 is returned.
        assertEquals("12.04.21", notes.notesLastDate("Chorbuch", "CB001"));
    }
}
