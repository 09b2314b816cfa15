/*
 * Builds a sectioned list of favorited artifacts for each module the user may access, and opens a
 * tapped artifact through the host activity. generateFavoriteArtifactsArray fills three
 * index-aligned lists (ids, titles, module ids) from NotesDataManager's favorite sets and each
 * module's sorted asset files. The inner adapter renders them and treats a title starting with the
 * section prefix as a non-clickable header. The lists are rebuilt in onCreateView and in
 * updateFavoritesView and the adapter only reads them, so a row index means the same entry in all
 * three lists.
 */
package de.galrovel.konkordanz;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.galrovel.konkordanz.commons.AuthDataManager;
import de.galrovel.konkordanz.commons.Constants;
import de.galrovel.konkordanz.commons.KonkordanzFileUtils;
import de.galrovel.konkordanz.commons.NotesDataManager;

import java.util.ArrayList;
import java.util.HashSet;

public class FavoritesFragment extends ListFragment {
    /**
     * Null until onCreateView runs; updateFavoritesView checks it, so a call before the view
     * exists does nothing.
     */
    private FavoritesFragmentAdapter adapter;

    private ArrayList<String> mFavoriteArtifactIds; // modules' id string for first entry, artifact id string for a module's artifact's favorite
    private ArrayList<String> mFavoriteArtifactTitles; // modules' human-readable title string for first entry, artifact title string for a module's artifact's favorite
    /**
     * Holds a module id for every row, header rows included, so a click at any position can name
     * its module.
     */
    private ArrayList<String> mModuleIdsForFavoriteArtifact;
    private AuthDataManager mAuthDataManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAuthDataManager = AuthDataManager.getInstance(getActivity());

        generateFavoriteArtifactsArray();
        adapter = new FavoritesFragmentAdapter();
        setListAdapter(adapter);

        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    // Container Activity must implement the FragmentListener interface
    private FavoritesFragmentListener favoritesFragmentListener;

    // Container Activity must implement this interface
    interface FavoritesFragmentListener {
        /**
         * Called on each artifact row tap with that row's module id, artifact id and title, plus
         * this fragment.
         */
        void showArtifactFragmentFromFavorites(String artifactModuleId, String artifactId, String artifactTitle, FavoritesFragment currentFavoritesFragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Set the FragmentListener
        try {
            // Fails at attach time, rather than at the first click, if the host does not implement
            // the listener.
            favoritesFragmentListener = (FavoritesFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FavoritesFragmentListener");
        }
    }

    protected void updateFavoritesView() {
        if (adapter != null) {
            generateFavoriteArtifactsArray();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces all three lists with new ones rather than appending, so the rebuilt rows reflect
     * only the current favorites and enabled modules.
     */
    private void generateFavoriteArtifactsArray() {
        // Favorite artifact ids per module
        NotesDataManager notesDataManager = NotesDataManager.getInstance(getActivity());
        ArrayList<HashSet<String>> notesForArtifacts = notesDataManager.artifactIdsOfArtifactsWithFavorite();

        mFavoriteArtifactIds = new ArrayList<>();
        mFavoriteArtifactTitles = new ArrayList<>();
        mModuleIdsForFavoriteArtifact = new ArrayList<>();

        // Generate the ArrayList for use by the adapter
        for (int i = 0; i < Constants.MODULES_COUNT; i++) {
            // Modules that are not enabled in AuthDataManager are skipped entirely, even if they
            // hold favorites.
            if (mAuthDataManager.enabledModuleForModuleIndex(i)) {
                String moduleId = Constants.MODULE_IDS[i];
                // The set is looked up by the same index i as Constants.MODULE_IDS, so the
                // per-module favorite sets are taken to come in that module order.
                HashSet<String> moduleNotesSet = notesForArtifacts.get(i);

                ArrayList<String> moduleNotesArtifactIds = new ArrayList<>(moduleNotesSet.size());
                ArrayList<String> moduleNotesArtifactTitles = new ArrayList<>(moduleNotesSet.size());
                ArrayList<String> moduleIds = new ArrayList<>(moduleNotesSet.size());

                // Load total artifacts arrays from file
                String pathString = "BKModules" + "/" + moduleId + "/" + "All_Ids_Sorted";

                ArrayList<String> artifactIdsForDisplay;
                ArrayList<String> artifactTitlesForDisplay;
                // The two asset files are read as parallel lists: line k of the titles file is the
                // title for line k of the ids file. Iterating the files rather than the favorite
                // set keeps the favorites in the files' sorted order.
                artifactIdsForDisplay = KonkordanzFileUtils.arrayListWithContentsOfFileInAssets(getActivity(), pathString, "GEN_all_artifact_ids", "txt");
                artifactTitlesForDisplay = KonkordanzFileUtils.arrayListWithContentsOfFileInAssets(getActivity(), pathString, "GEN_all_artifact_titles", "txt");

                // If either file cannot be read, the module adds no rows, not even its header.
                if (artifactIdsForDisplay != null && artifactTitlesForDisplay != null) {
                    // Filter artifact IDs and Titles
                    for (int k = 0; k < artifactIdsForDisplay.size(); k++) {
                        String currentArtifactId = artifactIdsForDisplay.get(k);
                        if (moduleNotesSet.contains(currentArtifactId)) {
                            moduleNotesArtifactIds.add(currentArtifactId);
                            moduleNotesArtifactTitles.add(artifactTitlesForDisplay.get(k));
                            moduleIds.add(moduleId);
                        }
                    }
                }

                // A module with favorites contributes a header plus its entries. For example,
                // favorites x and y in module M give ids [M, x, y], titles [prefix + M's title,
                // x's title, y's title] and module ids [M, M, M].
                if (moduleNotesArtifactIds.size() > 0) {
                    // Throw ids and titles arrays together with prepending an initial item which holds the module's id and human-readable title
                    String moduleTitle = Constants.MODULE_TITLES[i];
                    mFavoriteArtifactIds.add(moduleId); // Add the module right in front, so 'module' + article = description for the value's origin
                    mFavoriteArtifactTitles.add(Constants.PREFIX_SECTIONTITLE + moduleTitle);
                    mModuleIdsForFavoriteArtifact.add(moduleId);
                    mFavoriteArtifactIds.addAll(moduleNotesArtifactIds);
                    mFavoriteArtifactTitles.addAll(moduleNotesArtifactTitles);
                    mModuleIdsForFavoriteArtifact.addAll(moduleIds);
                }
            }
        }
    }

    private class FavoritesFragmentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFavoriteArtifactTitles.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Tells the ListView how many row layouts exist, so recycled views are only handed back
         * for rows of the same type.
         */
        @Override
        public int getViewTypeCount() {
            return Constants.COUNT_LIST_ITEM_VIEW_TYPES;
        }

        /**
         * The row type comes from the title text alone, by checking for the section prefix.
         */
        @Override
        public int getItemViewType(int i) {
            String itemString = mFavoriteArtifactTitles.get(i);
            boolean isModuleEntry = itemString.startsWith(Constants.PREFIX_SECTIONTITLE);
            if (isModuleEntry) {
                return Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR;
            } else {
                return Constants.LIST_ITEM_VIEW_TYPE_BASIC;
            }
        }

        /**
         * Header rows are disabled, so the list does not treat them as clickable and
         * onListItemClick is reached for artifact rows.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int itemViewType = getItemViewType(position);
            View newView = convertView;

            // A recycled convertView already matches this row's type because the ListView recycles
            // per view type; only a fresh view needs inflating.
            if (convertView == null) {
                // Inflate the views from a layout resource
                if (itemViewType == Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR) {
                    // Separator style
                    newView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_separator, parent, false);
                } else if (itemViewType == Constants.LIST_ITEM_VIEW_TYPE_BASIC) {
                    // Artifact list item style
                    newView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_basic, parent, false);
                }
            }

            // Text for the list item modification
            String newListItemTextString;
            String actualListItemString = mFavoriteArtifactTitles.get(position);
            // Header titles lose their first four characters before display, while artifact titles
            // are shown unchanged.
            if (itemViewType == Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR) {
                newListItemTextString = actualListItemString.substring(4);
            } else {
                newListItemTextString = actualListItemString;
            }

            TextView titleTextView = (TextView) newView.findViewById(R.id.title);
            titleTextView.setText(newListItemTextString);

            return newView;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The same position indexes all three aligned lists, giving the module, artifact id and
        // title of the tapped row.
        String artifactId = mFavoriteArtifactIds.get(position);
        String artifactTitle = mFavoriteArtifactTitles.get(position);
        String artifactModuleIdString = mModuleIdsForFavoriteArtifact.get(position);

        // Show ArtifactFragment
        favoritesFragmentListener.showArtifactFragmentFromFavorites(artifactModuleIdString, artifactId, artifactTitle, this);
    }
}
