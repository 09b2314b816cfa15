/*
 * Keeps the user's notes per artifact in one nested map, held by a single shared instance and
 * stored as a serialized Java object in notes.txt in the app's files directory. The outer map is
 * keyed by module id, the next by artifact id, and the inner one holds text, rating, favorite flag
 * and date lists under keys from Constants. Getters read through artifactNotes, all writes go
 * through setNotesValue, and saveData writes the whole map in the background under the same lock
 * as writes.
 */
package de.galrovel.konkordanz.commons;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

// Singleton
public class NotesDataManager {

	private HashMap<String, HashMap<String, HashMap<String, Object>>> mNotesHashMap;

	private File mFile;

	private static final NotesDataManager mOurInstance = new NotesDataManager();

	/**
	 * The first call fixes the file from its context and loads it; later calls ignore the context.
	 */
	public static NotesDataManager getInstance(Context context) {

		if (mOurInstance.mFile == null) {
			mOurInstance.mFile = new File(context.getFilesDir() + File.separator + "notes.txt");
			mOurInstance.loadData();
		}

		return mOurInstance;
	}

	/**
	 * On any read or cast failure, the missing file at first start included, it starts with one
	 * empty map per id in Constants.MODULE_IDS, so lookups by those ids find a module map.
	 */
	@SuppressWarnings("unchecked")
	private void loadData() {

		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(mFile))) {
			mNotesHashMap = (HashMap<String, HashMap<String, HashMap<String, Object>>>)ois.readObject();
		}
		catch (IOException | ClassNotFoundException ignored) {
			mNotesHashMap = new HashMap<>(Constants.MODULES_COUNT);
			for(int i = 0; i < Constants.MODULES_COUNT; i++) {
				HashMap<String, HashMap<String, Object>> moduleHashMap = new HashMap<>();
				mNotesHashMap.put(Constants.MODULE_IDS[i], moduleHashMap);
			}
		}

	}

	/**
	 * Each call serializes the whole map again; write errors are dropped.
	 */
	public void saveData() {

		new SaveAsyncTask().execute();

	}

	private class SaveAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				synchronized(mNotesHashMap) {
					ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(mFile));
					oos.writeObject(mNotesHashMap);
					oos.close();
				}
			} catch (IOException ignored) {}

			return null;
		}

	}

	/**
	 * Position i of the result holds the favorite artifact ids of Constants.MODULE_IDS[i].
	 */
	public ArrayList<HashSet<String>> artifactIdsOfArtifactsWithFavorite() {

		ArrayList<HashSet<String>> artifactsIdsWithFavoriteArrayList = new ArrayList<>();

		for(int i = 0; i < Constants.MODULES_COUNT; i++) {
			HashSet<String> artifactIdsWithFavorite = new HashSet<>();
			HashMap<String, HashMap<String, Object>> allArtifactsInModuleHashMap = mNotesHashMap.get(Constants.MODULE_IDS[i]);
			for(String artifactId : allArtifactsInModuleHashMap.keySet()) {
				if(notesFavorite(Constants.MODULE_IDS[i], artifactId)) {
					artifactIdsWithFavorite.add(artifactId);
				}
			}
			artifactsIdsWithFavoriteArrayList.add(artifactIdsWithFavorite);
		}

		return artifactsIdsWithFavoriteArrayList;

	}
	
	/**
	 * True once anything was set for the artifact, even an empty text; the module id must be an
	 * outer-map key or this throws.
	 */
	public boolean existsNotes(String moduleId, String artifactId) {

		return mNotesHashMap.get(moduleId).get(artifactId) != null;

	}

	public boolean existsNotesText(String moduleId, String artifactId) {

		String text = notesText(moduleId, artifactId);

		// Whitespace-only text counts as no text.
		return text != null && text.trim().length() > 0;

	}

	public String notesText(String moduleId, String artifactId) {

		return (String)artifactNotes(moduleId, artifactId).get(Constants.NOTES_TEXT);

	}

	public void setNotesText(String aString, String moduleId, String artifactId) {

		setNotesValue(Constants.NOTES_TEXT, aString, moduleId, artifactId);

	}

	public int notesRating(String moduleId, String artifactId) {

		Integer rating = (Integer)artifactNotes(moduleId, artifactId).get(Constants.NOTES_RATING_INT);

		// Artifacts without a rating read as 0.
		return rating != null ? rating : 0;

	}

	public void setNotesRating(int aRating, String moduleId, String artifactId) {

		setNotesValue(Constants.NOTES_RATING_INT, aRating, moduleId, artifactId);

	}

	public boolean notesFavorite(String moduleId, String artifactId) {

		Boolean notesFavorite = (Boolean)artifactNotes(moduleId, artifactId).get(Constants.NOTES_FAVORITE_BOOL);

		return notesFavorite != null ? notesFavorite : false;

	}

	public void setNotesFavorite(boolean aBoolean, String moduleId, String artifactId) {

		setNotesValue(Constants.NOTES_FAVORITE_BOOL, aBoolean, moduleId, artifactId);

	}

	/**
	 * Returns the stored list itself, so changes to it change the notes and are kept by the next
	 * save. If absent, an empty list is stored first, which creates an entry and makes existsNotes
	 * true.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> notesLastChorproben(String moduleId, String artifactId) {

		ArrayList<String> notesLastChorproben = (ArrayList<String>)artifactNotes(moduleId, artifactId).get(Constants.NOTES_LASTCHORPROBEN_ARRAY);
		if (notesLastChorproben != null) {
			return notesLastChorproben;
		} else {
			notesLastChorproben = new ArrayList<>(2);
			setNotesLastChorproben(notesLastChorproben, moduleId, artifactId);
			return notesLastChorproben;
		}

	}

	private void setNotesLastChorproben(ArrayList<String> chorprobenArrayList, String moduleId, String artifactId) {

		setNotesValue(Constants.NOTES_LASTCHORPROBEN_ARRAY, chorprobenArrayList, moduleId, artifactId);

	}

	@SuppressWarnings("unchecked")
	public ArrayList<String> notesLastGottesdienste(String moduleId, String artifactId) {

		ArrayList<String> notesLastGottesdienste = (ArrayList<String>)artifactNotes(moduleId, artifactId).get(Constants.NOTES_LASTGOTTESDIENSTE_ARRAY);
		if (notesLastGottesdienste != null) {
			return notesLastGottesdienste;
		} else {
			notesLastGottesdienste = new ArrayList<>(2);
			setNotesLastGottesdienste(notesLastGottesdienste, moduleId, artifactId);
			return notesLastGottesdienste;
		}

	}

	private void setNotesLastGottesdienste(ArrayList<String> gottesdiensteArrayList, String moduleId, String artifactId) {

		setNotesValue(Constants.NOTES_LASTGOTTESDIENSTE_ARRAY, gottesdiensteArrayList, moduleId, artifactId);

	}

	/**
	 * Merges both lists and returns the latest date as its stored string, compared as dd.MM.yy:
	 * 01.03.21 and 15.02.21 give 01.03.21. No entries give null, a single entry is returned
	 * unparsed, and a failed parse returns the latest found so far.
	 */
	public String notesLastDate(String moduleId, String artifactId) {

		ArrayList<String> notesLastGottesdienstAndChorprobeArrayList = new ArrayList<>(notesLastChorproben(moduleId, artifactId));
		notesLastGottesdienstAndChorprobeArrayList.addAll(notesLastGottesdienste(moduleId, artifactId));

		if (notesLastGottesdienstAndChorprobeArrayList.size() > 1) {

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy");

			String string1 = notesLastGottesdienstAndChorprobeArrayList.get(0);
			try {
				Date date1 = simpleDateFormat.parse(string1);

				for (int i = 1; i < notesLastGottesdienstAndChorprobeArrayList.size(); i ++) {
					String string2 = notesLastGottesdienstAndChorprobeArrayList.get(i);
					Date date2 = simpleDateFormat.parse(string2);
					if (date2.compareTo(date1) > 0) {
						string1 = string2;
						date1 = date2;
					}
				}
			} catch (ParseException ignored) {}

			return string1;

		} else if (notesLastGottesdienstAndChorprobeArrayList.size() == 1) {
			return notesLastGottesdienstAndChorprobeArrayList.get(0);
		} else {
			return null;
		}

	}

	/**
	 * Null when there is no date or the latest string does not parse as dd.MM.yy.
	 */
	public Date notesLastDateAsDate(String moduleId, String artifactId) {

		String mostLatestDate = notesLastDate(moduleId, artifactId);

		if (mostLatestDate != null) {

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy");

			try {
				return simpleDateFormat.parse(mostLatestDate);
			} catch (ParseException ignored) {}

		}

		return null;

	}

	/**
	 * For an unknown artifact the map is new and not stored, so putting into it alone changes
	 * nothing.
	 */
	private HashMap<String, Object> artifactNotes(String moduleId, String artifactId) {

		HashMap<String, Object> artifactNotesHashMap = mNotesHashMap.get(moduleId).get(artifactId);

		return artifactNotesHashMap != null ? artifactNotesHashMap : new HashMap<String, Object>(3);

	}

	private void setNotesValue(String key, Object object, String moduleId, String artifactId) {

		// Locked like the background save, which must not serialize the map while it changes.
		synchronized(mNotesHashMap) {
			// A fresh map from artifactNotes is kept only by the put into the module map below.
			HashMap<String, Object> artifactNotesHashMap = artifactNotes(moduleId, artifactId);
			artifactNotesHashMap.put(key, object);
			HashMap<String, HashMap<String, Object>> moduleHashMap = mNotesHashMap.get(moduleId);
			moduleHashMap.put(artifactId, artifactNotesHashMap);
			mNotesHashMap.put(moduleId, moduleHashMap);
		}

	}

}
