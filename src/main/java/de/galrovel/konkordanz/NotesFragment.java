/*
 * Edits a personal note, a three-state smiley rating and a favorite flag for one artifact, all
 * stored through NotesDataManager under the module id and artifact id. The ids come from the
 * fragment arguments or, if any value is missing, from the last-artifact entries in the app's
 * shared preferences, with fixed defaults. onCreateView loads the stored values into the widgets.
 * Rating and favorite taps save immediately, while the note text is saved only in onPause.
 * Toggling the favorite also notifies the host activity, which must implement
 * NotesFragmentListener.
 */
package de.galrovel.konkordanz;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import de.galrovel.konkordanz.commons.Constants;
import de.galrovel.konkordanz.commons.NotesDataManager;

public class NotesFragment extends Fragment {

    // Interface for sending data from NotesFragment to the host activity
    private NotesFragmentListener notesFragmentListener;
    /**
     * Implemented by the host and called after every favorite toggle.
     */
    interface NotesFragmentListener {
        void notificationFavoritesFragmentUpdateFromNotesFragment();
    }

    private NotesDataManager mNotesDataManager;

    // Data received from bundle
    private String mModuleId;
    /**
     * Together with mModuleId, this is the key under which all note data is read and written.
     */
    private String mArtifactId;
    private String mArtifactTitle;

    // Rating
    private int mNotesRatingPosition;
    /**
     * Local copy of the stored flag, flipped and written back on each favorite tap.
     */
    private boolean mNotesFavoriteSelected;

    // GUI vars
    private EditText mEditTextNotesText;
    private ImageButton mButtonRatingHappy;
    private ImageButton mButtonRatingNeutral;
    private ImageButton mButtonRatingSad;
    private ImageButton mButtonFavorite;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mNotesDataManager = NotesDataManager.getInstance(getActivity());

        // Get data from bundle
        Bundle args = getArguments();
        if (args != null) {
            mModuleId = args.getString(Constants.INTENT_MODULE_ID_STRING);
            mArtifactId = args.getString(Constants.INTENT_ARTIFACT_ID_STRING);
            mArtifactTitle = args.getString(Constants.INTENT_ARTIFACT_TITLE_STRING);
        }

        // All three values are replaced together if any one is missing, so partial arguments are
        // never mixed with stored values.
        if ((mModuleId == null) || (mArtifactId == null) || (mArtifactTitle == null)) {
            // Falls back to the artifact last stored under the preference keys; with no stored
            // entry, the defaults select a fixed artifact in the Katechismus module.
            SharedPreferences prefs = getActivity().getSharedPreferences(Constants.FILE_NAME_PREFERENCES, Context.MODE_PRIVATE);
            mModuleId = prefs.getString(Constants.PREF_LAST_ARTIFACT_MODULE_ID_STRING, Constants.MODULE_ID_KATECHISMUS);
            mArtifactId = prefs.getString(Constants.PREF_LAST_ARTIFACT_ARTIFACT_ID_STRING, "Vision");
            mArtifactTitle = prefs.getString(Constants.PREF_LAST_ARTIFACT_ARTIFACT_TITLE_STRING, "Vision und Mission der Neuapostolischen Kirche");
        }

        // Get GUI elements
        View v = inflater.inflate(R.layout.fragment_notes, container, false);

        mEditTextNotesText = (EditText)v.findViewById(R.id.editTextNotesText);
        mButtonRatingHappy = (ImageButton)v.findViewById(R.id.buttonRatingHappy);
        mButtonRatingNeutral = (ImageButton)v.findViewById(R.id.buttonRatingNeutral);
        mButtonRatingSad = (ImageButton)v.findViewById(R.id.buttonRatingSad);
        mButtonFavorite = (ImageButton)v.findViewById(R.id.buttonFavorite);

        // Set event listeners for GUI elements
        mButtonRatingHappy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons pass 1, 2 and 3, and these numbers are the stored rating values.
                pushRatingButton(1);
            }
        });
        mButtonRatingNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushRatingButton(2);
            }
        });
        mButtonRatingSad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushRatingButton(3);
            }
        });

        mButtonFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFavoriteButton();
            }
        });

        // Load data into GUI elements
        mEditTextNotesText.setText(mNotesDataManager.notesText(mModuleId, mArtifactId));
        // Must be loaded before showRatingButtons, which draws from this field.
        mNotesRatingPosition = mNotesDataManager.notesRating(mModuleId, mArtifactId);
        showRatingButtons();
        mNotesFavoriteSelected = mNotesDataManager.notesFavorite(mModuleId, mArtifactId);
        showFavoriteButton();

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            notesFragmentListener = (NotesFragmentListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NotesFragmentListener");
        }
    }

    // Save notes in notesDataManager on pause
    @Override
    public void onPause() {

        // Text edits are persisted only here, so a change is kept once the fragment pauses, for
        // example when the user navigates away.
        saveNotesText();

        super.onPause();
    }

    private void saveNotesText() {

        // Save text in notesDataManager
        mNotesDataManager.setNotesText(mEditTextNotesText.getText().toString(), mModuleId, mArtifactId);

        // Save data
        mNotesDataManager.saveData();
    }

    /**
     * Rating values are 0 for none, 1 happy, 2 neutral and 3 sad. Tapping the selected button
     * again, for example 2 while 2 is set, stores 0.
     */
    private void pushRatingButton(int ratingStarNumber) {

        // If same rating is selected, toggle to off
        if (ratingStarNumber == mNotesRatingPosition) {
            mNotesRatingPosition = 0;
        } else {
            mNotesRatingPosition = ratingStarNumber;
        }

        // Set rating in notesDataManager
        mNotesDataManager.setNotesRating(mNotesRatingPosition, mModuleId, mArtifactId);

        // Save data
        mNotesDataManager.saveData();

        showRatingButtons();
    }

    /**
     * Only the selected smiley is drawn filled; a value outside 0 to 3 leaves the icons unchanged.
     */
    private void showRatingButtons() {

        // Set icons according to user rating
        switch(mNotesRatingPosition) {
            case 0:
                mButtonRatingHappy.setBackgroundResource(R.mipmap.smiley_happy);
                mButtonRatingNeutral.setBackgroundResource(R.mipmap.smiley_neutral);
                mButtonRatingSad.setBackgroundResource(R.mipmap.smiley_sad);
                break;
            case 1:
                mButtonRatingHappy.setBackgroundResource(R.mipmap.smiley_happy_filled);
                mButtonRatingNeutral.setBackgroundResource(R.mipmap.smiley_neutral);
                mButtonRatingSad.setBackgroundResource(R.mipmap.smiley_sad);
                break;
            case 2:
                mButtonRatingHappy.setBackgroundResource(R.mipmap.smiley_happy);
                mButtonRatingNeutral.setBackgroundResource(R.mipmap.smiley_neutral_filled);
                mButtonRatingSad.setBackgroundResource(R.mipmap.smiley_sad);
                break;
            case 3:
                mButtonRatingHappy.setBackgroundResource(R.mipmap.smiley_happy);
                mButtonRatingNeutral.setBackgroundResource(R.mipmap.smiley_neutral);
                mButtonRatingSad.setBackgroundResource(R.mipmap.smiley_sad_filled);
                break;
        }
    }

    /**
     * Each tap flips the flag, stores and saves it, redraws the button, and then notifies the host
     * so it can update its favorites view.
     */
    private void pushFavoriteButton() {

        // Toggle favorite button
        mNotesFavoriteSelected = !mNotesFavoriteSelected;

        // Set favorite in notesDataManager
        mNotesDataManager.setNotesFavorite(mNotesFavoriteSelected, mModuleId, mArtifactId);

        // Save data
        mNotesDataManager.saveData();

        // Change favs button image
        showFavoriteButton();

        // Pass notification to the host activity
        notesFragmentListener.notificationFavoritesFragmentUpdateFromNotesFragment();
    }

    /**
     * Mirrors mNotesFavoriteSelected, so it must be called after every change to that field.
     */
    private void showFavoriteButton() {

        if (mNotesFavoriteSelected) {
            mButtonFavorite.setBackgroundResource(R.mipmap.favorite_filled);
        } else {
            mButtonFavorite.setBackgroundResource(R.mipmap.favorite);
        }
    }
}
