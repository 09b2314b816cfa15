/*
 * Keeps the search filter and sort settings in one process-wide instance. Each setting lives both
 * in a typed field and in a HashMap that is serialized whole to filterSort.txt in the app's files
 * directory. getInstance loads that file on its first call and falls back to defaults when the
 * file cannot be read. Every toggle or setter updates the field, puts the value into the map and
 * starts a background save. The per-package flags are turned into a set of disabled four-character
 * id prefixes, which is rebuilt after loading and after each package toggle so that
 * checkIdPrefixIfDisabledJahrgang stays current.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class FilterSortDataManager {

    private static final String DIC_FILTER_FAVORITES_BOOL = "filterFavorites";
    private static final String DIC_FILTER_TEXT_BOOL = "filterNotesText";
    private static final String DIC_FILTER_CASE_SENSITIVITY_BOOL = "filterCaseSensitivity";
    private static final String DIC_FILTER_OR_OPERATION_BOOL = "filterOrOperation";
    private static final String DIC_SORT_SORTTYPE_INT = "sortType";
    private static final String DIC_MODULES_ACTIVATED_ARRAY = "modulesActivatedForSearch";
    private static final String DIC_JAHRGAENGE_ACTIVATED_ARRAY = "jahrgaengeActivatedForSearch";

    private static final FilterSortDataManager mOurInstance = new FilterSortDataManager();

    private File mFile;

    /**
     * Serialized form of all settings. Its two ArrayList entries are the same objects as the
     * module and package flag fields, so changing a list in place also changes what the next save
     * writes.
     */
    private HashMap<String, Object> mFilterSortHashMap;

    private boolean mFilterFavorites;
    private boolean mFilterNotesText;
    private boolean mFilterCaseSensitivity;
    private boolean mFilterOrOperation;
    private SortType mSortType;

    private ArrayList<Boolean> mModulesActivatedForSearch;
    private ArrayList<Boolean> mJahrgaengeActivatedForSearch;
    /**
     * Derived from mJahrgaengeActivatedForSearch, and only valid once
     * generateSetOfDisabledJahrgaenge has run.
     */
    private HashSet<String> mDisabledJahrgaenge;

    /**
     * mFile doubles as the loaded marker. The context is only used on the first call, to locate
     * the file; later calls return the same instance without reading the file again.
     */
    public static FilterSortDataManager getInstance(Context context) {
        if(mOurInstance.mFile == null) {
            mOurInstance.mFile = new File(context.getFilesDir() + File.separator + "filterSort.txt");
            mOurInstance.loadData();
        }
        return mOurInstance;
    }

    private void loadData() {
        try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(mFile))) {
            // The unchecked casts require a HashMap with exactly these keys and value types, as
            // written by SaveAsyncTask.
            mFilterSortHashMap = (HashMap<String, Object>) objectInputStream.readObject();
            mFilterFavorites = (Boolean)mFilterSortHashMap.get(DIC_FILTER_FAVORITES_BOOL);
            mFilterNotesText = (Boolean)mFilterSortHashMap.get(DIC_FILTER_TEXT_BOOL);
            mFilterCaseSensitivity = (Boolean)mFilterSortHashMap.get(DIC_FILTER_CASE_SENSITIVITY_BOOL);
            mFilterOrOperation = (Boolean)mFilterSortHashMap.get(DIC_FILTER_OR_OPERATION_BOOL);
            mSortType = (SortType)mFilterSortHashMap.get(DIC_SORT_SORTTYPE_INT);
            mModulesActivatedForSearch = (ArrayList<Boolean>)mFilterSortHashMap.get(DIC_MODULES_ACTIVATED_ARRAY);
            mJahrgaengeActivatedForSearch = (ArrayList<Boolean>)mFilterSortHashMap.get(DIC_JAHRGAENGE_ACTIVATED_ARRAY);

            generateSetOfDisabledJahrgaenge();
        }
        catch (IOException | ClassNotFoundException e) {
            // Reached when the file is missing, as on first start, or cannot be read. Every
            // setting is reset to its default and mirrored into the map, but nothing is written to
            // disk until the first change.
            mFilterSortHashMap = new HashMap<>(3);

            mFilterFavorites = false;
            mFilterSortHashMap.put(DIC_FILTER_FAVORITES_BOOL, mFilterFavorites);
            mFilterNotesText = false;
            mFilterSortHashMap.put(DIC_FILTER_TEXT_BOOL, mFilterNotesText);
            mFilterCaseSensitivity = false;
            mFilterSortHashMap.put(DIC_FILTER_CASE_SENSITIVITY_BOOL, mFilterCaseSensitivity);
            mFilterOrOperation = false;
            mFilterSortHashMap.put(DIC_FILTER_OR_OPERATION_BOOL, mFilterOrOperation);

            mSortType = SortType.SORT_RELEVANCE;
            mFilterSortHashMap.put(DIC_SORT_SORTTYPE_INT, mSortType);

            mModulesActivatedForSearch = new ArrayList<>(Constants.MODULES_COUNT);
            for(int i = 0; i < Constants.MODULES_COUNT; i++)
                mModulesActivatedForSearch.add(true);
            mFilterSortHashMap.put(DIC_MODULES_ACTIVATED_ARRAY, mModulesActivatedForSearch);
            mJahrgaengeActivatedForSearch = new ArrayList<>(Constants.JAHRGAENGE_PAKETE_COUNT);
            // Builds the default package flags [false, false, true, true, true, true, true, true,
            // true]. In generateSetOfDisabledJahrgaenge the two false entries disable the sixteen
            // and ten oldest prefixes.
            for(int i = 0; i < Constants.JAHRGAENGE_PAKETE_COUNT; i++) {
                // THE TWO OLDEST JAHRGANG PACKAGES ARE DEACTIVATED BY DEFAULT:
                if(i == 0 || i == 1)
                    mJahrgaengeActivatedForSearch.add(false);
                else
                    mJahrgaengeActivatedForSearch.add(true);
            }
            mFilterSortHashMap.put(DIC_JAHRGAENGE_ACTIVATED_ARRAY, mJahrgaengeActivatedForSearch);

            generateSetOfDisabledJahrgaenge();
        }
    }

    private void saveData() {
        // Each call starts a new AsyncTask that writes the whole map in the background. The caller
        // therefore returns before the file is written, and a write failure is swallowed in
        // doInBackground.
        new SaveAsyncTask().execute();
    }

    private class SaveAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(mFile));
                objectOutputStream.writeObject(mFilterSortHashMap);
                objectOutputStream.close();
            }
            catch (IOException ignored) { }
            return null;
        }
    }

    public boolean filterFavorites() {
        return mFilterFavorites;
    }

    public void toggleFilterFavorites() {
        mFilterFavorites = !mFilterFavorites;
        mFilterSortHashMap.put(DIC_FILTER_FAVORITES_BOOL, mFilterFavorites);
        saveData();
    }

    public boolean filterNotesText() {
        return mFilterNotesText;
    }

    public void toggleFilterNotesText() {
        mFilterNotesText = !mFilterNotesText;
        mFilterSortHashMap.put(DIC_FILTER_TEXT_BOOL, mFilterNotesText);
        saveData();
    }

    public boolean filterCaseSensitivity() {
        return mFilterCaseSensitivity;
    }

    public void toggleFilterCaseSensitivity() {
        mFilterCaseSensitivity = !mFilterCaseSensitivity;
        mFilterSortHashMap.put(DIC_FILTER_CASE_SENSITIVITY_BOOL, mFilterCaseSensitivity);
        saveData();
    }

    public boolean filterOrOperation() {
        return mFilterOrOperation;
    }

    public void toggleFilterOrOperation() {
        mFilterOrOperation = !mFilterOrOperation;
        mFilterSortHashMap.put(DIC_FILTER_OR_OPERATION_BOOL, mFilterOrOperation);
        saveData();
    }

    public SortType sortType() {
        return mSortType;
    }

    /**
     * The SortType value itself is put into the map, so it must be Serializable for the save to
     * write it.
     */
    public void setSortType(SortType sortType) {
        mSortType = sortType;
        mFilterSortHashMap.put(DIC_SORT_SORTTYPE_INT, mSortType);
        saveData();
    }

    public ArrayList<Boolean> modulesActivatedForSearch() {
        return mModulesActivatedForSearch;
    }

    /**
     * position indexes the module flags, which hold MODULES_COUNT entries by default; an index
     * outside them throws IndexOutOfBoundsException.
     */
    public boolean moduleActivatedForSearch(int position) {
        return mModulesActivatedForSearch.get(position);
    }

    public void toggleActivatedForSearchForModule(int position) {
        Boolean moduleActivated = mModulesActivatedForSearch.get(position);
        mModulesActivatedForSearch.set(position, !moduleActivated);
        mFilterSortHashMap.put(DIC_MODULES_ACTIVATED_ARRAY, mModulesActivatedForSearch);
        saveData();
    }

    public boolean jahrgangActivatedForSearch(int index) {
        // An index past the stored list counts as active, which matches how
        // toggleActivatedForSearchForJahrgang extends the list.
        if(index >= mJahrgaengeActivatedForSearch.size())
            return true;
        return mJahrgaengeActivatedForSearch.get(index);
    }

    public void toggleActivatedForSearchForJahrgang(int index) {
        // An index at or beyond the current size counts as active: the list is filled up with true
        // to that index, which is then switched off.
        if(index >= mJahrgaengeActivatedForSearch.size()) {
            // Example: with nine entries and index 10, one true is added for index 9 and then
            // false for index 10, leaving eleven entries.
            while(mJahrgaengeActivatedForSearch.size() < index)
                mJahrgaengeActivatedForSearch.add(true);
            mJahrgaengeActivatedForSearch.add(false);
        }
        else {
            Boolean isJahrgangActivated = mJahrgaengeActivatedForSearch.get(index);
            mJahrgaengeActivatedForSearch.set(index, !isJahrgangActivated);
        }
        mFilterSortHashMap.put(DIC_JAHRGAENGE_ACTIVATED_ARRAY, mJahrgaengeActivatedForSearch);
        saveData();

        // Rebuilt after the toggle so that checkIdPrefixIfDisabledJahrgang sees the new state at
        // once.
        generateSetOfDisabledJahrgaenge();
    }

    /**
     * Indices 8 down to 4 each disable one prefix and are skipped when the list is too short.
     * Indices 3 and 2 each disable one prefix, index 1 disables ten and index 0 disables sixteen.
     * Indices 0 to 3 are read without a size check, so the list needs at least four entries;
     * entries past index 8 add nothing.
     */
    private void generateSetOfDisabledJahrgaenge() {
        mDisabledJahrgaenge = new HashSet<>();

        if (mJahrgaengeActivatedForSearch.size() > 8 && !mJahrgaengeActivatedForSearch.get(8))
            mDisabledJahrgaenge.add("2021");
        if (mJahrgaengeActivatedForSearch.size() > 7 && !mJahrgaengeActivatedForSearch.get(7))
            mDisabledJahrgaenge.add("2020");
        if (mJahrgaengeActivatedForSearch.size() > 6 && !mJahrgaengeActivatedForSearch.get(6))
            mDisabledJahrgaenge.add("2019");
        if (mJahrgaengeActivatedForSearch.size() > 5 && !mJahrgaengeActivatedForSearch.get(5))
            mDisabledJahrgaenge.add("2018");
        if (mJahrgaengeActivatedForSearch.size() > 4 && !mJahrgaengeActivatedForSearch.get(4))
            mDisabledJahrgaenge.add("2017");

        if (!mJahrgaengeActivatedForSearch.get(3))
            mDisabledJahrgaenge.add("2016");
        if (!mJahrgaengeActivatedForSearch.get(2))
            mDisabledJahrgaenge.add("2015");
        if (!mJahrgaengeActivatedForSearch.get(1))
            mDisabledJahrgaenge.addAll(Arrays.asList(new String[]{"2014", "2013", "2012", "2011", "2010", "2009", "2008", "2007", "2006", "2005"}));
        if (!mJahrgaengeActivatedForSearch.get(0))
            mDisabledJahrgaenge.addAll(Arrays.asList(new String[]{"2004", "2003", "2002", "2001", "2000", "1999", "1998", "1997", "1996", "1995", "1994", "1993", "1992", "1991", "1990", "1989"}));
    }

    public boolean checkIdPrefixIfDisabledJahrgang(String id) {
        // Only the first four characters are compared, so an id shorter than four characters
        // throws StringIndexOutOfBoundsException. For example, with flag 0 off, any id starting
        // with one of its sixteen prefixes returns true.
        String prefix = id.substring(0, 4);

        return mDisabledJahrgaenge.contains(prefix);
    }

}
