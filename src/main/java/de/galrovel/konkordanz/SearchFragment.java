/*
 * Runs a full-text search over the module texts bundled as app assets and lists the hits, either
 * as an overview with one row per module or as a flat list of artifact rows. A submitted query is
 * first turned into search terms by prepareSearchTerms, which handles quoted phrases, words split
 * at spaces and alternative book names, and which may switch to a reference search through
 * prepareBibelstellensuche. processSearch then shows a cancel dialog and calls
 * processSearchOnBackgroundQueue, which takes one module flag off a queue per call and starts a
 * single SearchInModuleAsyncTask. That task's onPostExecute appends its results to shared lists
 * and calls the queue again, so modules are searched one after another. The adapter reads those
 * shared lists, and clicks go to the host activity through SearchFragmentListener, which onAttach
 * requires.
 */
package de.galrovel.konkordanz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import de.galrovel.konkordanz.commons.AuthDataManager;
import de.galrovel.konkordanz.commons.Constants;
import de.galrovel.konkordanz.commons.FilterSortDataManager;
import de.galrovel.konkordanz.commons.KonkordanzFileUtils;
import de.galrovel.konkordanz.commons.NotesDataManager;
import de.galrovel.konkordanz.commons.SortType;
import de.galrovel.konkordanz.puku.PukuBasicUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Works in two modes chosen by the INTENT_SEARCH_SECONDPAGE_BOOL argument. The first page has a
 * SearchView and an options menu and runs searches. The second page has neither and only lists
 * items passed in through showSecondPage.
 */
public class SearchFragment extends Fragment implements SearchView.OnQueryTextListener {
    ListView mListView;
    SearchFragmentAdapter adapter;
    /**
     * Set in onAttach from the host activity. Every click and menu action is forwarded through it.
     */
    SearchFragmentListener searchFragmentListener;
    private NotesDataManager mNotesDataManager;
    private FilterSortDataManager mFilterSortDataManager;
    private AuthDataManager mAuthDataManager;

    /**
     * Chooses the layout in onCreateView and decides whether the query listener and options menu
     * are set up.
     */
    private boolean mSecondPage;
    /**
     * When non-null, processSearch activates only the module with this id, and the Jahrgang filter
     * settings are ignored during the search. It is also passed on when the filter/sort view is
     * opened.
     */
    private String mExplicitModuleId;
    /**
     * When non-null and not TOP_LIST_ID, the task reads artifact ids and titles from this list's
     * files instead of the module's full sorted list.
     */
    private String mExplicitListId;
    /**
     * Set to true by a new submit or by a return from the filter view. The end of the search queue
     * clears it after scrolling the list to the top.
     */
    boolean mListViewScrollToTop = false;
    private SearchView mSearchView;
    /**
     * Terms searched for in each artifact, built by prepareSearchTerms or replaced by the two
     * reference forms in prepareBibelstellensuche. It is saved and restored with the instance
     * state.
     */
    private ArrayList<String> mSearchTerms;

    /**
     * Grows in step with mSearchResultItems and mSearchResultModuleTitles in onPostExecute, so one
     * index addresses the same module in all three lists. It holds the module index that getView
     * uses to pick the icon.
     */
    private ArrayList<Integer> mSearchResultModuleIndexes;
    private ArrayList<String> mSearchResultModuleTitles;
    /**
     * One inner list per module that had at least one hit, in queue order. Modules without hits
     * add no entry, so an index here is not a module index.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> mSearchResultItems;
    /**
     * Every hit of every module in one list, with a title-only separator item placed before each
     * module's hits. It is used for the "Alle Module" row and, when only one module had hits,
     * shown directly.
     */
    private ArrayList<HashMap<String, Object>> mSearchResultItemsFlatAndroid;
    /**
     * Selects the adapter mode. When null, the overview rows are built from mSearchResultItems.
     * When set, each element is one row, either a separator or a search hit.
     */
    private ArrayList<HashMap<String, Object>> mSearchResultItemsToShow;

    private AlertDialog mProcessSearchDialog;
    private TextView mProcessSearchDialog_MessageTextView;
    /**
     * Queue of per-module activation flags, one per entry of Constants.MODULE_IDS, in that order.
     * processSearchOnBackgroundQueue removes the front flag on each call.
     */
    private ArrayList<Boolean> mProcessSearchModulesActivatedForSearch;
    /**
     * Cleared by the cancel button, so no further module is started even if the queue still holds
     * flags.
     */
    private boolean mProcessSearchContinue;
    private SearchInModuleAsyncTask mSearchInModuleAsyncTask;

    /**
     * The raw query text as submitted. It is needed again for the reference parse, for the
     * no-result message and for re-running the search after the filter view.
     */
    private String mSearchTermsAsString;
    /**
     * Lowercase two-character prefixes. The reference parse is tried only when the query's first
     * two characters, lowercased, are in this set.
     */
    private HashSet<String> mBibelBuecherPrefixes;
    /**
     * Read as two halves paired by index like the list without spaces, so entry k and entry k +
     * size/2 are alternative spellings of one book name.
     */
    private ArrayList<String> mBibelBuecherNamenUndAbkuerzungenMitLeerzeichen;
    private ArrayList<String> mBibelBuecherNamenUndAbkuerzungen;
    /**
     * The search term up to its first comma, for both spellings. They are null when the reference
     * has no comma. An artifact whose id equals one of them is checked for the verse number.
     */
    private String mBibelbuchMitKapitel0;
    private String mBibelbuchMitKapitel1;
    /**
     * The verse digits found after the comma. The form with a trailing space is searched in the
     * stripped text. The HTML form, wrapped in <u> tags, must appear in the raw artifact text
     * first.
     */
    private String mBibelVersNummer;
    private String mBibelVersNummerMitLeerzeichen;
    private String mBibelVersNummerHTML;
    /**
     * Reset on each prepareSearchTerms call and set only when a reference was parsed. It is passed
     * to each task as its fourth string argument.
     */
    private boolean mPerformBibelstellensuche;

    /**
     * Implemented by the host activity. The fragment does not open the next page or an artifact
     * itself; it hands the data through these calls.
     */
    interface SearchFragmentListener {
        void showSearchFragmentFromSearch(ArrayList<HashMap<String, Object>> searchResultItemsFlatAndroid, ArrayList<String> searchTerms);
        void showArtifactFragmentFromSearch(String moduleId, String artifactId, String artifactTitle, ArrayList<String> searchTerms, boolean caseSensitive);
        void showFilterSortFragment(SearchFragment callerFragment, String explicitModuleId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shared managers for notes, filter/sort settings and enabled modules, looked up from the
        // activity each time the view is created.
        mNotesDataManager = NotesDataManager.getInstance(getActivity());
        mFilterSortDataManager = FilterSortDataManager.getInstance(getActivity());
        mAuthDataManager = AuthDataManager.getInstance(getActivity());

        // read arguments from bundle
        Bundle bundle = getArguments();
        // Without arguments, the fragment keeps the first-page defaults: no terms, no explicit
        // module or list.
        if (bundle != null) {
            mSearchTerms = bundle.getStringArrayList(Constants.INTENT_SEARCHTERMS_STRINGARRAYLIST);
            mSecondPage = bundle.getBoolean(Constants.INTENT_SEARCH_SECONDPAGE_BOOL);
            mExplicitModuleId = bundle.getString(Constants.INTENT_EXPLICIT_MODULE_ID_STRING);
            mExplicitListId = bundle.getString(Constants.INTENT_EXPLICIT_LIST_ID_STRING);
        }

        // load files from assets
        mBibelBuecherPrefixes = new HashSet<String>(KonkordanzFileUtils.arrayListWithContentsOfFileInAssets(getActivity(), "BKModules", "BibelBuecherPrefixes", "txt"));
        // These lists, like the prefix set above, are read from the BKModules asset folder on
        // every view creation. The search-term logic indexes them by halves, so each file must
        // have an even number of entries for the pairing to line up.
        mBibelBuecherNamenUndAbkuerzungenMitLeerzeichen = KonkordanzFileUtils.arrayListWithContentsOfFileInAssets(getActivity(), "BKModules", "BibelBuecherNamenUndAbkuerzungenMitLeerzeichen", "txt");
        mBibelBuecherNamenUndAbkuerzungen = KonkordanzFileUtils.arrayListWithContentsOfFileInAssets(getActivity(), "BKModules", "BibelBuecherNamenUndAbkuerzungen", "txt");

        View rootView;
        // The first page gets the search field and becomes the query listener. The second page
        // layout is used without a SearchView, so mSearchView stays null there.
        if (!mSecondPage) {
            rootView = inflater.inflate(R.layout.fragment_search, container, false);

            mSearchView = (SearchView) rootView.findViewById(R.id.search);
            // Shows the field expanded rather than as an icon, so the user can type at once.
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(this);

        } else {
            rootView = inflater.inflate(R.layout.fragment_search_secondpage, container, false);
        }

        mListView = (ListView) rootView.findViewById(R.id.list);
        // The click meaning depends on the adapter mode. In flat mode a row opens an artifact. In
        // overview mode a row opens another search page with a subset of the results.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Separator rows are disabled in the adapter, so only hit rows, which carry a
                // module id, reach this branch.
                if (mSearchResultItemsToShow != null) {
                    HashMap<String, Object> map = mSearchResultItemsToShow.get(position);

                    String moduleId = (String) map.get(Constants.SEARCHRESULTITEM_MODULE_ID);
                    String artifactId = (String) map.get(Constants.SEARCHRESULTITEM_ARTIFACT_ID);
                    String artifactTitle = (String) map.get(Constants.SEARCHRESULTITEM_ARTIFACT_TITLE);

                    searchFragmentListener.showArtifactFragmentFromSearch(moduleId, artifactId, artifactTitle, mSearchTerms,
                            mFilterSortDataManager.filterCaseSensitivity());

                } else {
                    // Row 0 is the "Alle Module" summary and opens the whole flat list, including
                    // its separators.
                    if (position == 0) {
                        searchFragmentListener.showSearchFragmentFromSearch(mSearchResultItemsFlatAndroid, mSearchTerms);
                    } else {
                        // The overview has the summary at row 0 and the separator at row 1, so
                        // module rows start at 2. For example, position 3 maps to the second
                        // module that had hits.
                        int moduleIndex = position - 2;

                        ArrayList<HashMap<String, Object>> searchResultItemsModule = new ArrayList<HashMap<String, Object>>();

                        String searchResultModuleTitle = mSearchResultModuleTitles.get(moduleIndex);
                        // A separator with the module title is prepended so the next page lists
                        // this module's hits under a heading, like the combined flat list does.
                        searchResultItemsModule.add(moduleTitleSearchResultItemForSearchResultItemsFlatAndroid(searchResultModuleTitle));
                        searchResultItemsModule.addAll(mSearchResultItems.get(moduleIndex));

                        searchFragmentListener.showSearchFragmentFromSearch(searchResultItemsModule, mSearchTerms);
                    }
                }
            }
        });

        // Only the first page contributes the filter/sort menu item.
        if (!mSecondPage) {
            setHasOptionsMenu(true);
        }

        SharedPreferences preferences = getActivity().getSharedPreferences(Constants.FILE_NAME_PREFERENCES, Activity.MODE_PRIVATE);
        boolean showedSearchInfoView = preferences.getBoolean(Constants.PREF_SHOWEDSEARCHINFOVIEW, false);
        // The preference is false only until the first view creation, so the info dialog appears
        // once per installation.
        if (!showedSearchInfoView) {
            String messageText = "Sie können eine Suche nach beliebigen Suchwörtern in allen von Ihnen erworbenen Modulen " +
                    "durchführen. Die Dauer der Suche innerhalb der Module ist vom Umfang der enthaltenen Daten abhängig. " +
                    "Das betrifft insbesondere die Module \"Leitgedanken\" und \"Unsere Familie\", die sehr viele Jahrgänge " +
                    "enthalten. Aus diesem Grund können Sie in den Einstellungen der Suche nach Belieben Module und Jahrgänge " +
                    "in die Suche einbeziehen oder auch ausnehmen. Dort finden Sie außerdem viele weitere Möglichkeiten für " +
                    "die Filterung und Sortierung des Suchergebnisses.";
            PukuBasicUtils.showSimpleDialog(getActivity(), "Suche", messageText);
        }
        // Written on every view creation, including the first one right after the dialog is shown.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Constants.PREF_SHOWEDSEARCHINFOVIEW, true);
        editor.apply();

        // Keeps the adapter's getCount from meeting a null list before the first search. Lists
        // that already exist are kept.
        if (mSearchResultItems == null) {
            mSearchResultItems = new ArrayList<ArrayList<HashMap<String, Object>>>();
            mSearchResultItemsFlatAndroid = new ArrayList<HashMap<String, Object>>();
        }

        // The adapter has no data of its own; it reads the fragment's result fields on each call.
        adapter = new SearchFragmentAdapter();
        mListView.setAdapter(adapter);
        mListView.requestFocus();

        // Only the query text and terms are restored. The result lists are rebuilt by a later
        // search.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString(Constants.BUNDLE_SEARCHTERMS_STRING) != null) {
                mSearchTermsAsString = savedInstanceState.getString(Constants.BUNDLE_SEARCHTERMS_STRING);
                mSearchTerms = savedInstanceState.getStringArrayList(Constants.INTENT_SEARCHTERMS_STRINGARRAYLIST);
            }
        }

        return rootView;
    }

    /**
     * Called when the user comes back from the filter/sort view. It reruns the last query with the
     * same terms, so changed filter or sort settings take effect. Before any search, the text or
     * terms are null and nothing happens.
     */
    public void notificationBackFromFilterSortView() {
        mListViewScrollToTop = true;
        if (mSearchTermsAsString != null && mSearchTerms != null) {
            mSearchView.setQuery(mSearchTermsAsString, false);
            mSearchView.clearFocus();

            processSearch();
        }
    }

    /**
     * Rows are built straight from the fragment's result fields. getItem returns null, and the
     * listener reads the maps itself by position.
     */
    private class SearchFragmentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // In flat mode the row count is the number of items. In overview mode it is the number
            // of modules with hits plus 2 for the summary row and the separator. With no hits the
            // list is empty.
            if (mSearchResultItemsToShow != null) {
                return mSearchResultItemsToShow.size();
            } else {
                if (mSearchResultItems.size() > 0){
                    return mSearchResultItems.size() + 2;
                } else {
                    return 0;
                }
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return Constants.COUNT_LIST_ITEM_VIEW_TYPES;
        }

        @Override
        public int getItemViewType(int position) {
            // In flat mode, separator items are recognised by the missing module-id key, which
            // moduleTitleSearchResultItemForSearchResultItemsFlatAndroid never sets.
            if (mSearchResultItemsToShow != null) {
                HashMap<String, Object> map = mSearchResultItemsToShow.get(position);
                if (!map.containsKey(Constants.SEARCHRESULTITEM_MODULE_ID)) {
                    return Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR;
                } else {
                    return Constants.LIST_ITEM_VIEW_TYPE_SEARCH;
                }
            } else {
                // Overview layout: row 0 is the summary, row 1 is the fixed separator, and every
                // other row is a module row.
                if (position == 1) {
                    return Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR;
                } else {
                    return Constants.LIST_ITEM_VIEW_TYPE_SUBTITLE_IMAGE;
                }
            }
        }

        /**
         * Separators return false here, which keeps them from being clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            int viewType = getItemViewType(position);
            if (viewType == Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Rows are recycled per view type. Search rows may have had child views removed on an
         * earlier use, which the check below handles.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;

            int viewTypeNumber = getItemViewType(position);

            rowView = convertView;

            // A recycled row is kept as is. A new one is inflated from the layout that matches the
            // view type.
            if (rowView == null) {
                if (viewTypeNumber == Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR) {
                    rowView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_separator, parent, false);
                } else if (viewTypeNumber == Constants.LIST_ITEM_VIEW_TYPE_SEARCH) {
                    rowView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_search, parent, false);
                } else if (viewTypeNumber == Constants.LIST_ITEM_VIEW_TYPE_SUBTITLE_IMAGE) {
                    rowView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_subtitle_image, parent, false);
                }
            }

            if (mSearchResultItemsToShow != null) {
                HashMap<String,Object> map = mSearchResultItemsToShow.get(position);

                if (viewTypeNumber == Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR){
                    String title = (String) map.get(Constants.SEARCHRESULTITEM_ARTIFACT_TITLE);
                    TextView titleTextView = (TextView) rowView.findViewById(R.id.title);
                    titleTextView.setText(title);

                } else if (viewTypeNumber == Constants.LIST_ITEM_VIEW_TYPE_SEARCH){
                    // Rows of this type lose the favorite, rating or date views through removeView
                    // when an artifact has no such data. When a recycled row lacks any of them, a
                    // fresh row is inflated so the views can be filled again.
                    if (rowView.findViewById(R.id.imageViewFavorite) == null
                            | rowView.findViewById(R.id.imageViewRating) == null
                            | rowView.findViewById(R.id.textViewLastDate) == null) {
                        rowView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_search, parent, false);
                    }

                    LinearLayout topLinearLayout = (LinearLayout) rowView.findViewById(R.id.topLinearLayout);
                    ImageView imageViewFavorite = (ImageView) rowView.findViewById(R.id.imageViewFavorite);
                    ImageView imageViewRating = (ImageView) rowView.findViewById(R.id.imageViewRating);
                    TextView textViewLastDate = (TextView) rowView.findViewById(R.id.textViewLastDate);

                    String moduleId = (String) map.get(Constants.SEARCHRESULTITEM_MODULE_ID);
                    String artifactId = (String) map.get(Constants.SEARCHRESULTITEM_ARTIFACT_ID);
                    String artifactTitle = (String) map.get(Constants.SEARCHRESULTITEM_ARTIFACT_TITLE);
                    String artifactText = (String) map.get(Constants.SEARCHRESULTITEM_TEXT);

                    TextView titleTextView = (TextView) rowView.findViewById(R.id.title);
                    titleTextView.setText(artifactTitle);

                    TextView textTextView = (TextView) rowView.findViewById(R.id.text);
                    // The snippet holds the <b> tags inserted by attributedString, so it is
                    // rendered as HTML to show the matches in bold.
                    textTextView.setText(Html.fromHtml(artifactText));

                    // Each of the three indicators is shown only when the note data exists.
                    // Otherwise its view is removed from the row's top layout.
                    if (mNotesDataManager.existsNotes(moduleId, artifactId)) {
                        String lastDate = mNotesDataManager.notesLastDate(moduleId, artifactId);
                        if (lastDate != null) {
                            textViewLastDate.setText(lastDate);
                        } else {
                            topLinearLayout.removeView(textViewLastDate);
                        }

                        // Rating 0 means no rating and removes the icon. Ratings 1 to 3 pick the
                        // happy, neutral and sad icons.
                        int rating = mNotesDataManager.notesRating(moduleId, artifactId);
                        if (rating == 0) {
                            topLinearLayout.removeView(imageViewRating);
                        } else if (rating == 1) {
                            imageViewRating.setBackgroundResource(R.mipmap.smiley_happy);
                        } else if (rating == 2) {
                            imageViewRating.setBackgroundResource(R.mipmap.smiley_neutral);
                        } else if (rating == 3) {
                            imageViewRating.setBackgroundResource(R.mipmap.smiley_sad);
                        }

                        if (!mNotesDataManager.notesFavorite(moduleId, artifactId)) {
                            topLinearLayout.removeView(imageViewFavorite);
                        }
                    } else {
                        topLinearLayout.removeView(imageViewFavorite);
                        topLinearLayout.removeView(imageViewRating);
                        topLinearLayout.removeView(textViewLastDate);
                    }
                }

            } else {
                // In overview mode the separator always shows the same heading.
                if (viewTypeNumber == Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR) {
                    TextView title = (TextView) rowView.findViewById(R.id.title);
                    title.setText("Suchergebnisse in den Modulen");
                } else if (viewTypeNumber == Constants.LIST_ITEM_VIEW_TYPE_SUBTITLE_IMAGE) {
                    String titleTextMainHeader;
                    int countItems = 0;

                    // The summary row's subtitle adds up the sizes of all per-module lists. For
                    // example, modules with 4 and 7 hits give "11 Suchergebnisse".
                    if (position == 0) {
                        ((ImageView) rowView.findViewById(R.id.imageView)).setImageResource(R.mipmap.start_icon_default);
                        for (ArrayList<HashMap<String, Object>> item : mSearchResultItems) {
                            countItems += item.size();
                        }
                        titleTextMainHeader = "Alle Module";

                    } else {
                        int moduleIndex = position - 2;

                        // The icon is chosen by the module's position in Constants.MODULE_IDS, not
                        // by its position among the modules with hits.
                        int moduleImageIndex = mSearchResultModuleIndexes.get(moduleIndex);
                        if (moduleImageIndex == 0) {
                            ((ImageView) rowView.findViewById(R.id.imageView)).setImageResource(R.mipmap.start_icon_0);
                        } else if (moduleImageIndex == 1) {
                            ((ImageView) rowView.findViewById(R.id.imageView)).setImageResource(R.mipmap.start_icon_1);
                        } else if (moduleImageIndex == 2) {
                            ((ImageView) rowView.findViewById(R.id.imageView)).setImageResource(R.mipmap.start_icon_2);
                        } else if (moduleImageIndex == 3) {
                            ((ImageView) rowView.findViewById(R.id.imageView)).setImageResource(R.mipmap.start_icon_3);
                        } else if (moduleImageIndex == 4) {
                            ((ImageView) rowView.findViewById(R.id.imageView)).setImageResource(R.mipmap.start_icon_4);
                        } else if (moduleImageIndex == 5) {
                            ((ImageView) rowView.findViewById(R.id.imageView)).setImageResource(R.mipmap.start_icon_5);
                        } else if (moduleImageIndex == 6) {
                            ((ImageView) rowView.findViewById(R.id.imageView)).setImageResource(R.mipmap.start_icon_6);
                        }

                        titleTextMainHeader = mSearchResultModuleTitles.get(moduleIndex);
                        countItems = mSearchResultItems.get(moduleIndex).size();
                    }

                    TextView title = (TextView) rowView.findViewById(R.id.title);
                    title.setText(titleTextMainHeader);

                    // The count is the number of matching artifacts, not the number of occurrences
                    // inside them.
                    String subtitle = countItems + " Suchergebnisse";
                    TextView titleText = (TextView) rowView.findViewById(R.id.subtitle);
                    titleText.setText(subtitle);
                }
            }
            return rowView;
        }
    }

    /**
     * Switches the adapter to flat mode with the given items, which makes the overview rows
     * disappear.
     */
    public void showSecondPage(ArrayList<HashMap<String, Object>> searchResultItemsToShow) {
        mSearchResultItemsToShow = searchResultItemsToShow;

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Fails at once when the host activity does not implement the listener, rather than later on
     * the first click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            searchFragmentListener = (SearchFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SearchFragmentListener");
        }
    }

    /**
     * The filter/sort view receives this fragment, so it can call
     * notificationBackFromFilterSortView afterwards, and the explicit module id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_filtersort)
        {
            searchFragmentListener.showFilterSortFragment(this, mExplicitModuleId);
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores the raw query and the prepared terms. onCreateView restores them only when the string
     * is present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save search terms
        outState.putString(Constants.BUNDLE_SEARCHTERMS_STRING, mSearchTermsAsString);
        outState.putStringArrayList(Constants.INTENT_SEARCHTERMS_STRINGARRAYLIST, mSearchTerms);
    }

    /**
     * Submitting clears focus, which hides the keyboard, then prepares the terms and runs the
     * search.
     */
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        mSearchView.clearFocus();

        // Queries shorter than two characters are ignored. prepareSearchTerms also depends on
        // this, because it reads the first two characters.
        if (query.length() >= 2) {
            mSearchTermsAsString = query;

            prepareSearchTerms();
            mListViewScrollToTop = true;
            processSearch();
        }
        return true;
    }

    /**
     * Returning false leaves typing to the SearchView's default behaviour; a search runs only on
     * submit.
     */
    @Override
    public boolean onQueryTextChange(String newText)
    {
        return false;
    }

    /**
     * Builds mSearchTerms from mSearchTermsAsString. Quoted phrases come first, then the remaining
     * words, then the alternative spellings of any book names among them. When the query begins
     * with a known prefix, prepareBibelstellensuche may replace the whole list.
     */
    private void prepareSearchTerms() {
        StringBuilder queryStringMutable = new StringBuilder(mSearchTermsAsString);
        mSearchTerms = new ArrayList<String>();

        // check quotation marks and extract quoted search terms
        int startOfQuotes = queryStringMutable.indexOf("\"");
        int endOfQuotes = -1;
        if (startOfQuotes != -1) {
            endOfQuotes = queryStringMutable.indexOf("\"", startOfQuotes + 1);
        }

        // allowed only in pairs
        while (startOfQuotes != -1 && endOfQuotes != -1) {

            // Example: for the query "foo bar" baz (the phrase in quotes), the phrase foo bar is
            // added, and the text from the opening to the closing quote is deleted, leaving "
            // baz". The next search starts at the old opening position, because everything before
            // it is unchanged. An unpaired quote stays in the text and ends up inside a word term.
            mSearchTerms.add(queryStringMutable.substring(startOfQuotes + 1, endOfQuotes));
            queryStringMutable.delete(startOfQuotes, endOfQuotes + 1);

            startOfQuotes = queryStringMutable.indexOf("\"", startOfQuotes);
            if (startOfQuotes != -1) {
                endOfQuotes = queryStringMutable.indexOf("\"", startOfQuotes + 1);
            }

        }

        // Splitting on single spaces gives empty pieces for repeated spaces; the length check
        // drops them.
        String[] elements = queryStringMutable.toString().split(" ");
        for (String element : elements) {
            element = element.trim();
            if (element.length() > 0) {
                mSearchTerms.add(element);
            }
        }

        // die alternativ geschriebenen Bibelbuchnamen (evtl. auch nur Abkürzungen) werden als zusätzliche
        // Suchbegriffe gesucht
        for (int i = 0, count = mSearchTerms.size(); i < count; i++) {
            // count is fixed before the loop, so alternative spellings appended here are not
            // looked up again.
            String searchTerm = mSearchTerms.get(i);

            // The list is read as two halves where entry k pairs with entry k + size/2. Both halves
            // are compared, and a match adds its partner from the other half. For example, with 10
            // entries a match at 7 adds entry 2, and a match at 2 adds entry 7.
            for (int i2 = 0; i2 < mBibelBuecherNamenUndAbkuerzungen.size(); i2++) {
                if (searchTerm.equalsIgnoreCase(mBibelBuecherNamenUndAbkuerzungen.get(i2))) {
                    String searchTermAdditional;
                    if (i2 < mBibelBuecherNamenUndAbkuerzungen.size()/2) {
                        searchTermAdditional = mBibelBuecherNamenUndAbkuerzungen.get(i2 + mBibelBuecherNamenUndAbkuerzungen.size()/2);
                    } else {
                        searchTermAdditional = mBibelBuecherNamenUndAbkuerzungen.get(i2 - mBibelBuecherNamenUndAbkuerzungen.size()/2);
                    }

                    mSearchTerms.add(searchTermAdditional);
                    // Only the first matching entry adds a partner, so each original term adds at
                    // most one extra term.
                    break;
                }
            }
        }

        // Cleared here so a query that no longer parses as a reference falls back to a plain text
        // search.
        mPerformBibelstellensuche = false;

        // Example: for a query starting "Ab3", the prefix "ab" is looked up in the set after
        // lowercasing.
        String queryPrefix = mSearchTermsAsString.substring(0, 2);
        if (mBibelBuecherPrefixes.contains(queryPrefix.toLowerCase())) {
            prepareBibelstellensuche();
        }
    }

    /**
     * Tries to read the query as a book name followed directly by a chapter and an optional verse.
     * On success it replaces the terms with the reference written in both spellings of the book
     * name, and it sets the chapter and verse fields that the task uses for Bible artifacts.
     */
    private void prepareBibelstellensuche() {
        String bibelBuchName = null;
        int indexOfBibelBuch = 0;

        // The first entry that the query starts with wins, so the order of entries in the file
        // decides which one matches when one name is a prefix of another.
        for (int i = 0; i < mBibelBuecherNamenUndAbkuerzungenMitLeerzeichen.size(); i++) {
            bibelBuchName = mBibelBuecherNamenUndAbkuerzungenMitLeerzeichen.get(i);

            // The match is tried against the entry as stored and against its lowercase form, so a
            // query typed in all lowercase matches as well.
            if (mSearchTermsAsString.startsWith(bibelBuchName) || mSearchTermsAsString.startsWith(bibelBuchName.toLowerCase()) == true) {
                indexOfBibelBuch = i;
                break;
            }

            // Reset so that after the loop, a non-null name means a match was found.
            bibelBuchName = null;
        }

        if (bibelBuchName != null) {
            // The name must be followed by at least one more character, and that character must be
            // a digit. Otherwise the plain word terms are kept.
            if (mSearchTermsAsString.length() >= bibelBuchName.length() + 1) {
                char next = mSearchTermsAsString.charAt(bibelBuchName.length());
                if (Character.isDigit(next)) {
                    // Example: if the rest after the name is "3, Vers 16", the two replacements
                    // turn it into "3,16". The longer pattern is replaced first, so ", Vers " is
                    // not cut down to "Vers " by the shorter one.
                    String bibelSteller = mSearchTermsAsString.substring(bibelBuchName.length());
                    bibelSteller = bibelSteller.replace(", Vers ", ",");
                    bibelSteller = bibelSteller.replace(", ", ",");

                    String andereBibelBuchNamenSchreibweise;
                    // The partner spelling is found by the same half-size pairing as in
                    // prepareSearchTerms, applied to the list with spaces.
                    if (indexOfBibelBuch < mBibelBuecherNamenUndAbkuerzungenMitLeerzeichen.size()/2) {
                        andereBibelBuchNamenSchreibweise = mBibelBuecherNamenUndAbkuerzungenMitLeerzeichen.get(indexOfBibelBuch + mBibelBuecherNamenUndAbkuerzungenMitLeerzeichen.size()/2);
                    } else {
                        andereBibelBuchNamenSchreibweise = mBibelBuecherNamenUndAbkuerzungenMitLeerzeichen.get(indexOfBibelBuch - mBibelBuecherNamenUndAbkuerzungenMitLeerzeichen.size()/2);
                    }

                    String searchTerm0 = bibelBuchName + bibelSteller;
                    String searchTerm1 = andereBibelBuchNamenSchreibweise + bibelSteller;

                    // The earlier word and quote terms are dropped. Only the two forms of the
                    // reference are searched.
                    mSearchTerms = new ArrayList<String>();
                    mSearchTerms.add(searchTerm0);
                    mSearchTerms.add(searchTerm1);

                    mPerformBibelstellensuche = true;

                    // Cleared first so a reference without a comma leaves no chapter or verse from
                    // an earlier query.
                    mBibelbuchMitKapitel0 = null;
                    mBibelbuchMitKapitel1 = null;
                    mBibelVersNummer = null;
                    mBibelVersNummerMitLeerzeichen = null;
                    mBibelVersNummerHTML = null;

                    // Both terms share the same chapter and verse text after the name, so each has
                    // a comma when the first one does.
                    int posOfKomma0 = mSearchTerms.get(0).indexOf(",");
                    int posOfKomma1 = mSearchTerms.get(1).indexOf(",");
                    if (posOfKomma0 != -1) {
                        mBibelbuchMitKapitel0 = mSearchTerms.get(0).substring(0, posOfKomma0);
                        mBibelbuchMitKapitel1 = mSearchTerms.get(1).substring(0, posOfKomma1);

                        String substring = mSearchTerms.get(0).substring(posOfKomma0 + 1);
                        // Only the first run of digits after the comma is taken as the verse. For
                        // "3,16-18" that gives 16.
                        Pattern pattern = Pattern.compile("[0-9]+");
                        Matcher matcher = pattern.matcher(substring);
                        boolean found = matcher.find();

                        if (found == true) {
                            mBibelVersNummer = matcher.group();
                            // Example: verse 16 gives "16 " for the stripped text and "<u>16</u>"
                            // for the raw HTML check.
                            mBibelVersNummerMitLeerzeichen = mBibelVersNummer + " ";
                            mBibelVersNummerHTML = "<u>" + mBibelVersNummer + "</u>";
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the previous results, builds the queue of module flags, shows the cancel dialog and
     * starts the queue. Everything here runs on the UI thread; the search work itself happens in
     * the tasks the queue starts.
     */
    private void processSearch() {
        mSearchResultItems = new ArrayList<ArrayList<HashMap<String,Object>>>();
        mSearchResultModuleTitles = new ArrayList<String>();
        mSearchResultModuleIndexes = new ArrayList<Integer>();
        mSearchResultItemsFlatAndroid = new ArrayList<HashMap<String, Object>>();
        // Back to overview mode until the queue ends and perhaps chooses the flat list.
        mSearchResultItemsToShow = null;

        // With an explicit module, the queue has one true flag, at that module's position, and
        // false everywhere else, so only that module is searched.
        if (mExplicitModuleId != null) {
            mProcessSearchModulesActivatedForSearch = new ArrayList<Boolean>(Constants.MODULES_COUNT);
            for (int i = 0; i < Constants.MODULES_COUNT; i++) {
                String moduleId = Constants.MODULE_IDS[i];
                if (mExplicitModuleId.equalsIgnoreCase(moduleId)) {
                    mProcessSearchModulesActivatedForSearch.add(true);
                } else {
                    mProcessSearchModulesActivatedForSearch.add(false);
                }
            }

        } else {
            // The settings list is copied because the queue is consumed by removal.
            mProcessSearchModulesActivatedForSearch = new ArrayList<Boolean>(mFilterSortDataManager.modulesActivatedForSearch());
        }
        mProcessSearchContinue = true;

        // The dialog uses a custom layout. Its message view is kept in a field so the queue and
        // onProgressUpdate can update it.
        LayoutInflater li = getActivity().getLayoutInflater();
        View promptsView = li.inflate(R.layout.dialog_cancel, null);

        TextView titleTextView = (TextView)promptsView.findViewById(R.id.title);
        titleTextView.setText("Suche im Modul:");

        mProcessSearchDialog_MessageTextView = (TextView)promptsView.findViewById(R.id.message);
        mProcessSearchDialog_MessageTextView.setText("...");

        Button button = (Button)promptsView.findViewById(R.id.button);
        button.setText("Suche abbrechen");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);

        mProcessSearchDialog = alertDialogBuilder.create();

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mProcessSearchDialog.dismiss();
                mProcessSearchContinue = false;
                // cancel(false) does not interrupt the worker. doInBackground checks isCancelled
                // between artifacts and stops, and onCancelled then runs instead of onPostExecute,
                // which ends the queue.
                mSearchInModuleAsyncTask.cancel(false);
            }
        });

        mProcessSearchDialog.setInverseBackgroundForced(true);
        mProcessSearchDialog.show();

        // Must run after the dialog and the flags exist, because the queue reads both.
        processSearchOnBackgroundQueue();
    }

    /**
     * Each call takes the front flag. It either starts a task for that module or calls itself
     * again to skip the module. When the queue is empty, it builds the final display.
     */
    private void processSearchOnBackgroundQueue() {
        // process search modules, one by one, in background
        if (mProcessSearchModulesActivatedForSearch.size() > 0) {
            boolean moduleActivatedForSearch = mProcessSearchModulesActivatedForSearch.get(0);
            // Computes MODULES_COUNT minus the remaining size: 7 flags left gives module 0, 1 left
            // gives module 6. This holds only if the queue started with 7 flags and loses one per
            // call, so the removal must stay after this line.
            int moduleIndex = Constants.MODULES_COUNT - mProcessSearchModulesActivatedForSearch.size();
            String moduleId = Constants.MODULE_IDS[moduleIndex];
            String moduleTitle = Constants.MODULE_TITLES[moduleIndex];
            // Removing the flag before starting the task is what lets onPostExecute's later call
            // move on to the next module.
            mProcessSearchModulesActivatedForSearch.remove(0);

            // A module is searched only if it is activated, enabled by AuthDataManager, and the
            // search was not cancelled. Otherwise recursion skips it at once.
            if (moduleActivatedForSearch == true && mAuthDataManager.enabledModuleForModuleIndex(moduleIndex) == true && mProcessSearchContinue == true) {
                // start search in next module
                String text = moduleTitle + " ";
                mProcessSearchDialog_MessageTextView.setText(text);

                // generate argument list
                ArrayList<String> argumentList = new ArrayList<String>(mSearchTerms.size() + 4);
                // The order of the arguments matters: doInBackground reads index, id, title and
                // reference flag from positions 0 to 3, and treats everything from position 4 on
                // as search terms.
                argumentList.add(String.valueOf(moduleIndex));
                argumentList.add(moduleId);
                argumentList.add(moduleTitle);
                argumentList.add(String.valueOf(mPerformBibelstellensuche));
                argumentList.addAll(mSearchTerms);
                String[] objectList = argumentList.toArray(new String[argumentList.size()]);

                // A new task is needed for each module, because an AsyncTask instance runs only
                // once.
                mSearchInModuleAsyncTask = new SearchInModuleAsyncTask();
                mSearchInModuleAsyncTask.execute(objectList);
            } else {
                // The recursion depth is at most the number of flags left, because each call
                // removes one.
                processSearchOnBackgroundQueue();
            }

        } else {
            // process results

            // special case: results from only one module: show flat list directly
            if (mSearchResultItems.size() == 1) {
                // With hits in exactly one module, the overview step is skipped and the flat list
                // is shown, including that module's separator row.
                mSearchResultItemsToShow = mSearchResultItemsFlatAndroid;
            }
            mProcessSearchDialog.dismiss();

            // show results or no results dialog
            adapter.notifyDataSetChanged();
            // The list scrolls to the top only when there are hits and a scroll was requested. The
            // flag is cleared afterwards so later passes do not scroll.
            if (mSearchResultItems.size() > 0 && mListViewScrollToTop == true) {
                mListView.smoothScrollToPosition(0);
                mListViewScrollToTop = false;
            } else {

                String messageText = mSearchTermsAsString + " wurde in den durchsuchten Modulen der GALROVEL Konkordanz nicht gefunden.";
                PukuBasicUtils.showSimpleDialog(getActivity(), "Kein Ergebnis", messageText);
            }
        }
    }

    /**
     * Searches one module's artifacts on a background thread and returns its sorted hit maps, or
     * null for no hits or a cancel. The result goes back to the fragment on the UI thread in
     * onPostExecute.
     */
    private class SearchInModuleAsyncTask extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {
        /**
         * Set in doInBackground and read later in onPostExecute to label the result group.
         */
        private int moduleIndex;
        private String moduleTitle;
        private ArrayList<String> searchTerms;

        /**
         * Built when the task object is created, which happens on the UI thread in
         * processSearchOnBackgroundQueue.
         */
        private final NotesDataManager notesDataManager = NotesDataManager.getInstance(getActivity());
        private final FilterSortDataManager filterSortDataManager = FilterSortDataManager.getInstance(getActivity());
        private final AuthDataManager authDataManager = AuthDataManager.getInstance(getActivity());

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... arguments) {
            // Picks the list of artifacts to scan, applies the Jahrgang and notes filters, and
            // loads each artifact's text from assets. It then counts term occurrences and keeps
            // the artifacts allowed by the OR/AND setting, with reference matches handled
            // separately for the Bible module. Finally it sorts the hits by relevance and, if
            // chosen, by rating.
            ArrayList<HashMap<String, Object>> searchResultItems = new ArrayList<HashMap<String, Object>>();

            boolean performBibelstellensuche;

            // read task arguments
            moduleIndex = Integer.valueOf(arguments[0]);
            String moduleId = arguments[1];
            moduleTitle = arguments[2];
            // The flag arrives as a string, so "true" becomes true and any other value becomes
            // false.
            performBibelstellensuche = Boolean.valueOf(arguments[3]);

            // The field is also read by attributedString when the snippets are built.
            searchTerms = new ArrayList<String>(arguments.length-4);
            for (int i = 4; i < arguments.length; i++) {
                searchTerms.add(arguments[i]);
            }

            ArrayList<String> artifactIdentifiers;
            ArrayList<String> artifactNames;

            // By default the module's full sorted list of ids and titles is scanned. The two files
            // must line up by line, since index i of one pairs with index i of the other.
            String listFolderName = "BKModules/" + moduleId + "/All_Ids_Sorted";
            String listIdentifiersFilename = "GEN_all_artifact_ids";
            String listNamesFilename = "GEN_all_artifact_titles";

            // check if explicit listId is set
            if (mExplicitListId != null && !mExplicitListId.equalsIgnoreCase(Constants.TOP_LIST_ID)) {
                // An explicit list other than the top list is read from the module's Lists folder,
                // from files named <listId>_ids and <listId>_titles.
                listFolderName = "BKModules/" + moduleId + "/" + "Lists";

                listIdentifiersFilename = mExplicitListId + "_" + "ids";
                listNamesFilename = mExplicitListId + "_" + "titles";
            }

            artifactIdentifiers = KonkordanzFileUtils.arrayListWithContentsOfFileInAssets(getActivity(), listFolderName, listIdentifiersFilename, "txt");
            artifactNames = KonkordanzFileUtils.arrayListWithContentsOfFileInAssets(getActivity(), listFolderName, listNamesFilename, "txt");

            // check if special case Bibel, list 001 or Leitgedanken, Unsere Familie, list GEN
            if (mExplicitListId != null) {
                // When an explicit list is set, the lists are rebuilt without section titles, so
                // only real artifacts are searched.
                ArrayList<String> artifactIdentifiersFilteredArrayList = new ArrayList<String>(artifactIdentifiers.size());
                ArrayList<String> artifactNamesFilteredArrayList = new ArrayList<String>(artifactNames.size());

                // special cases: the input list holds ids of sub lists, whose entries are merged
                if (mExplicitModuleId.equalsIgnoreCase(Constants.MODULE_ID_BIBEL) && mExplicitListId.startsWith("001_")
                        || (mExplicitModuleId.equalsIgnoreCase(Constants.MODULE_ID_LEITGEDANKEN) || mExplicitModuleId.equalsIgnoreCase(Constants.MODULE_ID_UNSERE_FAMILIE))
                            && (mExplicitListId.length() == 8 && mExplicitListId.startsWith("GEN_")
                            || mExplicitListId.equalsIgnoreCase("GEN_001_Rubriken"))) {
                    // && binds tighter than ||, so this branch covers Bible lists starting with
                    // "001_", and Leitgedanken or Unsere Familie lists that are either "GEN_" plus
                    // four characters or "GEN_001_Rubriken". In these lists every id names a
                    // sub-list whose id and title files are read and merged in order.
                    for (int i = 0, count = artifactNames.size(); i < count ; i++) {
                        String listIdentifiersFilenameAdditional = artifactIdentifiers.get(i) + "_" + "ids";
                        String listNamesFilenameAdditional = artifactIdentifiers.get(i) + "_" + "titles";

                        ArrayList<String> artifactIdentifiersAdditional = KonkordanzFileUtils.arrayListWithContentsOfFileInAssets(getActivity(), listFolderName, listIdentifiersFilenameAdditional, "txt");
                        ArrayList<String> artifactNamesAdditional = KonkordanzFileUtils.arrayListWithContentsOfFileInAssets(getActivity(), listFolderName, listNamesFilenameAdditional, "txt");

                        for (int i2 = 0, count2 = artifactNamesAdditional.size(); i2 < count2; i2++) {
                            String item = artifactNamesAdditional.get(i2);
                            // Entries whose title starts with PREFIX_SECTIONTITLE are headings,
                            // not artifacts, and are left out together with their id so both lists
                            // stay aligned.
                            if (item.startsWith(Constants.PREFIX_SECTIONTITLE) == false) {
                                artifactIdentifiersFilteredArrayList.add(artifactIdentifiersAdditional.get(i2));
                                artifactNamesFilteredArrayList.add(artifactNamesAdditional.get(i2));
                            }
                        }
                    }

                } else {
                    // case of Leitgedanken, Unsere Familie, list 001: no search in this list
                    if ((mExplicitModuleId.equalsIgnoreCase(Constants.MODULE_ID_LEITGEDANKEN) || mExplicitModuleId.equalsIgnoreCase(Constants.MODULE_ID_UNSERE_FAMILIE)) && mExplicitListId.startsWith("001_") == true) {
                        // Leitgedanken and Unsere Familie lists starting with "001_" return null
                        // here, which onPostExecute treats as no hits.
                        return null;
                    }

                    // normal case
                    for (int i = 0, count = artifactNames.size(); i < count; i++) {
                        String item = artifactNames.get(i);
                        if (item.startsWith(Constants.PREFIX_SECTIONTITLE) == false) {
                            artifactIdentifiersFilteredArrayList.add(artifactIdentifiers.get(i));
                            artifactNamesFilteredArrayList.add(artifactNames.get(i));
                        }
                    }
                }

                // From here on the filtered lists are used for the scan.
                artifactIdentifiers = artifactIdentifiersFilteredArrayList;
                artifactNames = artifactNamesFilteredArrayList;
            }

            if (artifactIdentifiers != null) {
                SortType sortType = filterSortDataManager.sortType();
                // Cancellation is checked before each artifact, so a cancel takes effect after the
                // current artifact at most.
                for (int i = 0; i < artifactIdentifiers.size() && isCancelled() == false; i++) {
                    // show current status in the UI, but not each time
                    if (i % 200 == 0) {
                        // With i % 200, progress is published at artifacts 0, 200, 400 and so on,
                        // which moves the dots in the dialog.
                        publishProgress();
                    }

                    String artifactIdentifier = artifactIdentifiers.get(i);
                    String artifactName = artifactNames.get(i);

                    // skip disabled Jahrgang of Leitgedanken; the Jahrgang filter setting applies only without explicitModuleId
                    if (moduleId.equalsIgnoreCase(Constants.MODULE_ID_LEITGEDANKEN)
                            && (authDataManager.checkIdPrefixIfDisabledJahrgangLeitgedanken(artifactIdentifier) == true
                            || mExplicitModuleId == null && filterSortDataManager.checkIdPrefixIfDisabledJahrgang(artifactIdentifier))) {
                        // Precedence makes this: Leitgedanken and (disabled by auth, or no
                        // explicit module and disabled by the filter setting). The same shape is
                        // used for Unsere Familie below.
                        continue;
                    }

                    // skip disabled Jahrgang of Unsere Familie; the Jahrgang filter setting applies only without explicitModuleId
                    if (moduleId.equalsIgnoreCase(Constants.MODULE_ID_UNSERE_FAMILIE)
                            && (authDataManager.checkIdPrefixIfDisabledJahrgangUnsereFamilie(artifactIdentifier) == true
                            || mExplicitModuleId == null && filterSortDataManager.checkIdPrefixIfDisabledJahrgang(artifactIdentifier))) {
                        continue;
                    }

                    // check setting filter favorite, filter text
                    if (filterSortDataManager.filterFavorites() && !notesDataManager.notesFavorite(moduleId, artifactIdentifier)
                            || filterSortDataManager.filterNotesText() && !notesDataManager.existsNotesText(moduleId, artifactIdentifier)) {
                        // && binds tighter than ||, so an artifact is skipped when the favorites
                        // filter is on and it is not a favorite, or when the notes-text filter is
                        // on and it has no notes text.
                        continue;
                    }

                    // load artifact whole text and look for search term
                    if (searchTerms != null && searchTerms.size() > 0) {
                        String searchInText;

                        // The file type depends on the module: plain text for the two song modules
                        // and Unsere Familie, HTML for all others.
                        String artifactFolderName = "BKModules/" + moduleId + "/" + "Artifacts";
                        String artifactText;

                        if (moduleId.equalsIgnoreCase(Constants.MODULE_ID_GESANGBUCH) || moduleId.equalsIgnoreCase(Constants.MODULE_ID_CHORBUCH)) {
                            artifactText = KonkordanzFileUtils.stringWithContentsOfFileInAssets(getActivity(), artifactFolderName, artifactIdentifier, "txt");
                        } else if (moduleId.equalsIgnoreCase(Constants.MODULE_ID_UNSERE_FAMILIE)) {
                            String[] fileNameArray = artifactIdentifier.split(",");
                            // Unsere Familie ids have the form "a,b", and the text file is named
                            // by the part after the first comma.
                            artifactText = KonkordanzFileUtils.stringWithContentsOfFileInAssets(getActivity(), artifactFolderName, fileNameArray[1], "txt");
                        } else {
                            // For the other modules, the file name is the id with ö written as oe.
                            String artifactFileName = artifactIdentifier.replace("ö", "oe");
                            artifactText = KonkordanzFileUtils.stringWithContentsOfFileInAssets(getActivity(), artifactFolderName, artifactFileName, "html");
                        }

                        if (artifactText != null) {
                            // countFound adds up occurrences and becomes the relevance value.
                            // countFoundMatching counts the terms that were found and decides AND
                            // matches.
                            int countFound = 0;
                            int countFoundMatching = 0;
                            // Starting value that Math.min lowers to the earliest hit position. It
                            // is only used when something was found.
                            int firstSearchItemLocation = 100000;
                            String artifactTextWithoutHtmlTags = null;

                            // extra rules for case performBibelstellensuche
                            if (performBibelstellensuche == true && moduleId.equalsIgnoreCase(Constants.MODULE_ID_BIBEL)) {
                                // Exact reference match: the artifact id equals one of the two
                                // reference forms. It gets a fixed count of 1000 for each counter
                                // and a snippet starting at position 0.
                                if (searchTerms.get(0).equalsIgnoreCase(artifactIdentifier) || searchTerms.get(1).equalsIgnoreCase(artifactIdentifier)) {
                                    // artifact id equals the searched Bibelstelle
                                    countFound = 1000;
                                    countFoundMatching = 1000;
                                    firstSearchItemLocation = 0;
                                } else if (mBibelbuchMitKapitel0 != null
                                        && (mBibelbuchMitKapitel0.equalsIgnoreCase(artifactIdentifier) || mBibelbuchMitKapitel1.equalsIgnoreCase(artifactIdentifier))) {
                                    // check verse number
                                    if (mBibelVersNummer != null && artifactText.contains(mBibelVersNummerHTML)) {
                                        // Chapter match: the raw HTML must contain the underlined
                                        // verse number, and the snippet starts where "16 "-style
                                        // text first appears in the stripped text. If that text is
                                        // missing, the counts stay 0 and the artifact is not kept.
                                        artifactTextWithoutHtmlTags = artifactTextWithoutHtmlTags(moduleId, artifactText);

                                        firstSearchItemLocation = artifactTextWithoutHtmlTags.indexOf(mBibelVersNummerMitLeerzeichen);

                                        if (firstSearchItemLocation != -1) {
                                            countFound = 1000;
                                            countFoundMatching = 1000;
                                        }
                                    }
                                }

                            } else {
                                // normal case
                                if (filterSortDataManager.filterCaseSensitivity()) {
                                    // Case-insensitive search works by lowercasing both the text
                                    // and each term. indexOf itself always compares exactly.
                                    searchInText = artifactText;
                                } else {
                                    searchInText = artifactText.toLowerCase();
                                }

                                // Terms are checked one by one. A term found in the raw text is
                                // counted as matching even if its occurrences in the stripped text
                                // turn out to be 0.
                                for (String searchTerm : searchTerms) {
                                    if (!filterSortDataManager.filterCaseSensitivity()) {
                                        searchTerm = searchTerm.toLowerCase();
                                    }

                                    // search always case sensitive in preprocessed text in searchInText
                                    if ((searchInText.indexOf(searchTerm) != -1)) {
                                        countFoundMatching++;

                                        // The first found term switches searchInText to the
                                        // stripped text, so positions match the snippet source.
                                        // Later terms are then also checked against the stripped
                                        // text.
                                        if (artifactTextWithoutHtmlTags == null) {
                                            artifactTextWithoutHtmlTags = artifactTextWithoutHtmlTags(moduleId, artifactText);

                                            if (filterSortDataManager.filterCaseSensitivity() == true) {
                                                searchInText = artifactTextWithoutHtmlTags;
                                            } else {
                                                searchInText = artifactTextWithoutHtmlTags.toLowerCase();
                                            }
                                        }

                                        // Position in the stripped text. For several terms, the
                                        // earliest one becomes the snippet start.
                                        int firstSearchTermLocationInArtifact = searchInText.indexOf(searchTerm);
                                        if (firstSearchTermLocationInArtifact != -1) {
                                            firstSearchItemLocation = Math.min(firstSearchItemLocation, firstSearchTermLocationInArtifact);
                                        }

                                        // also all occurrences within the artifact are counted
                                        int countSearchItemLocationInArtifact = firstSearchTermLocationInArtifact;
                                        // Occurrences do not overlap, because each search restarts
                                        // after the previous match. For example, "aa" in "aaaa" is
                                        // found at 0 and 2, adding 2.
                                        while (countSearchItemLocationInArtifact != -1) {
                                            countFound++;

                                            countSearchItemLocationInArtifact = searchInText.indexOf(searchTerm, countSearchItemLocationInArtifact + searchTerm.length());
                                        }
                                    }
                                }
                            }

                            // Artifacts that were not found at all are dropped before the OR/AND
                            // rule is applied.
                            if (countFound > 0) {
                                /**
                                 * match scheme for search
                                 *  for OR operation style: all found results
                                 *  for AND operation style: only artifacts with all search items found
                                 **/
                                if (performBibelstellensuche == true || filterSortDataManager.filterOrOperation() ||
                                    !filterSortDataManager.filterOrOperation() && countFoundMatching == searchTerms.size()) {
                                    // Only reached when the stripped text was not built earlier.
                                    // The reference path with an exact id match, which never
                                    // needed it, is one such case.
                                    if (artifactTextWithoutHtmlTags == null) {
                                        artifactTextWithoutHtmlTags = artifactTextWithoutHtmlTags(moduleId, artifactText);
                                    }
                                    // The relevance value stored for sorting is the total
                                    // occurrence count.
                                    generateSearchResultItem(moduleId, artifactIdentifier, artifactName, artifactTextWithoutHtmlTags, countFound, firstSearchItemLocation, searchResultItems);
                                }
                            }
                        }
                    }
                }

                // After a cancel, the partial hits are thrown away and null is returned.
                if (!isCancelled()) { // post-process search results
                    // sort all search results by relevance
                    if (sortType != SortType.SORT_ORIGINAL) {
                        // Sorts by relevance counter, highest first. SORT_ORIGINAL keeps the order
                        // in which the list files give the artifacts.
                        Collections.sort(searchResultItems, new Comparator<HashMap<String, Object>>() {
                            @Override
                            public int compare(HashMap<String, Object> map1, HashMap<String, Object> map2) {
                                Integer relevanceCounter1 = (Integer) map1.get(Constants.SEARCHRESULTITEM_RELEVANCECOUNTER_INT);
                                Integer relevanceCounter2 = (Integer) map2.get(Constants.SEARCHRESULTITEM_RELEVANCECOUNTER_INT);
                                return relevanceCounter2.compareTo(relevanceCounter1);
                            }
                        });
                    }

                    // sort additionally by smileys
                    if (sortType == SortType.SORT_RATING) {
                        // Collections.sort is stable, so items with the same rating keep the order
                        // from the relevance sort.
                        Collections.sort(searchResultItems, new Comparator<HashMap<String, Object>>() {
                            @Override
                            public int compare(HashMap<String, Object> map1, HashMap<String, Object> map2) {
                                int rating1 = notesDataManager.notesRating((String) map1.get(Constants.SEARCHRESULTITEM_MODULE_ID), (String) map1.get(Constants.SEARCHRESULTITEM_ARTIFACT_ID));
                                int rating2 = notesDataManager.notesRating((String) map2.get(Constants.SEARCHRESULTITEM_MODULE_ID), (String) map2.get(Constants.SEARCHRESULTITEM_ARTIFACT_ID));
                                // Unrated items (0) are mapped to 1000 so they come after rated
                                // ones. Rated items come in the order 1, 2, 3, that is happy,
                                // neutral, sad.
                                if (rating1 == 0) {
                                    rating1 = 1000;
                                }
                                if (rating2 == 0) {
                                    rating2 = 1000;
                                }
                                return rating1 - rating2;
                            }
                        });
                    }

                    // An empty result is returned as null, so onPostExecute adds no group for the
                    // module.
                    if (searchResultItems.size() > 0) {
                        return searchResultItems;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }

            } else {
                return null;
            }
        }

        /**
         * Builds one hit map with the six keys the adapter and the click listener read. The
         * snippet is taken from the stripped text at the earliest hit.
         */
        private void generateSearchResultItem(String moduleId, String artifactIdentifier, String artifactName, String artifactText, int relevanceCounterIncrement, int firstSearchTermLocation, ArrayList<HashMap<String, Object>> searchResultItems) {
            String attributedString;
            // Unsere Familie hits get an empty snippet, so their rows show only the title.
            if (moduleId.equalsIgnoreCase(Constants.MODULE_ID_UNSERE_FAMILIE)) {
                attributedString = "";
            } else {
                attributedString = attributedString(artifactText, firstSearchTermLocation);
            }

            HashMap<String,Object> map = new HashMap<String,Object>(6);
            map.put(Constants.SEARCHRESULTITEM_MODULE_ID, moduleId);
            map.put(Constants.SEARCHRESULTITEM_ARTIFACT_ID, artifactIdentifier);
            map.put(Constants.SEARCHRESULTITEM_ARTIFACT_TITLE, artifactName);
            map.put(Constants.SEARCHRESULTITEM_TEXT, attributedString);
            map.put(Constants.SEARCHRESULTITEM_RELEVANCECOUNTER_INT, relevanceCounterIncrement);
            map.put(Constants.SEARCHRESULTITEM_FIRSTSEARCHTERMLOCATION_INT, firstSearchTermLocation);

            searchResultItems.add(map);
        }

        /**
         * Cuts a snippet around firstSearchTermLocation and wraps every occurrence of each term in
         * <b> tags for Html.fromHtml. The window is 22 characters before and 128 after the
         * location. Near the end of the text it is moved back to keep 150 characters where
         * possible, and then its start is moved back to the start of a word.
         */
        private String attributedString(String artifactText, int firstSearchTermLocation) {
            final int offsetPrefix = 22;
            final int offsetPostfix = 128;

            int intervalLocationStart = firstSearchTermLocation - offsetPrefix;
            int intervalLocationEnd = firstSearchTermLocation + offsetPostfix;
            if (intervalLocationStart < 0) {
                intervalLocationStart = 0;
            }
            // Example: text of 100 characters, hit at 50. The start is 28 and the end would be
            // 178, so the end becomes 100. Only 72 characters remain, so the start becomes 100 -
            // 150 = -50, which is then clamped to 0.
            if (intervalLocationEnd > artifactText.length()) {
                intervalLocationEnd = artifactText.length();

                if (!(intervalLocationEnd - intervalLocationStart >= offsetPrefix + offsetPostfix)) {
                    intervalLocationStart = intervalLocationEnd - (offsetPrefix + offsetPostfix);
                    if (intervalLocationStart < 0) {
                        intervalLocationStart = 0;
                    }
                }
            }

            // extend to beginning of word
            String substringTemp = artifactText.substring(0, intervalLocationStart + 1);

            // The text up to and including the start character is searched for its last blank. For
            // example, a start of 278 with the last blank at 275 moves the start to 276, so no
            // word is cut at the left edge.
            int blankPosition = substringTemp.lastIndexOf(" ");
            if (blankPosition != -1) {
                intervalLocationStart = blankPosition + 1;
            }

            String substring = artifactText.substring(intervalLocationStart, intervalLocationEnd);

            StringBuilder substringMutable = new StringBuilder(substring);

            String substringLowercase;
            // The copy used for finding matches is rebuilt after every insertion, so its positions
            // stay the same as in the mutable snippet.
            if (filterSortDataManager.filterCaseSensitivity()) {
                substringLowercase = substringMutable.toString();
            } else {
                substringLowercase = substringMutable.toString().toLowerCase();
            }

            for (String searchTerm : searchTerms) {
                // bold texts for search terms
                String searchItemLowercase;
                if (filterSortDataManager.filterCaseSensitivity()) {
                    searchItemLowercase = searchTerm;
                } else {
                    searchItemLowercase = searchTerm.toLowerCase();
                }

                // Each term is searched in the snippet, not in the whole text, so only occurrences
                // inside the window are marked.
                int locationReplace = substringLowercase.indexOf(searchItemLowercase);

                while (locationReplace != -1) {
                    // The closing tag is inserted before the opening one, so locationReplace still
                    // points at the start of the match when the opening tag goes in.
                    substringMutable.insert(locationReplace + searchTerm.length(), "</b>");
                    substringMutable.insert(locationReplace, "<b>");

                    substringLowercase = filterSortDataManager.filterCaseSensitivity() ? substringMutable.toString() : substringMutable.toString().toLowerCase();
                    // The next search skips the term plus the 3 characters of "<b>" and the 4 of
                    // "</b>", so the match just wrapped is not found again.
                    locationReplace = substringLowercase.indexOf(searchItemLowercase, locationReplace + searchTerm.length() + 3 + 4);
                }
            }

            return substringMutable.toString();
        }

        /**
         * Turns an artifact's raw file text into plain text with line breaks replaced by spaces.
         * The snippet and the hit positions are taken from this text.
         */
        private String artifactTextWithoutHtmlTags(String moduleId, String searchInText) {
            String artifactTextWithoutHtmlTags;

            if (moduleId.equalsIgnoreCase(Constants.MODULE_ID_GESANGBUCH) || moduleId.equalsIgnoreCase(Constants.MODULE_ID_CHORBUCH)) {
                // Song texts are cut so they start at the first "1. ", and any text before it is
                // not searched in the stripped form.
                artifactTextWithoutHtmlTags = searchInText.substring(searchInText.indexOf("1. "));
                artifactTextWithoutHtmlTags = artifactTextWithoutHtmlTags.replace(" \r\n", " ");
                artifactTextWithoutHtmlTags = artifactTextWithoutHtmlTags.replace("\r\n", " ");
            } else if (moduleId.equalsIgnoreCase(Constants.MODULE_ID_UNSERE_FAMILIE)) {
                // Unsere Familie text starts after the first "Rubrik"; the 6 skips that word
                // itself.
                artifactTextWithoutHtmlTags = searchInText.substring(searchInText.indexOf("Rubrik") + 6);
                artifactTextWithoutHtmlTags = artifactTextWithoutHtmlTags.replace("\r\n\r\n\r\n\r\n\r\n", " ");
                artifactTextWithoutHtmlTags = artifactTextWithoutHtmlTags.replace(" \r\n", " ");
                artifactTextWithoutHtmlTags = artifactTextWithoutHtmlTags.replace("\r\n", " ");
            } else {
                // For HTML modules, everything between < and > is removed, and the word "Untitled"
                // is deleted wherever it appears.
                artifactTextWithoutHtmlTags = searchInText.replaceAll("<[^>]*>", "");
                artifactTextWithoutHtmlTags = artifactTextWithoutHtmlTags.replace("Untitled", "");
                artifactTextWithoutHtmlTags = artifactTextWithoutHtmlTags.trim();
                // Double line breaks are replaced before single ones, so a blank line becomes one
                // space instead of two.
                artifactTextWithoutHtmlTags = artifactTextWithoutHtmlTags.replace("\r\n" + "\n", " ");
                artifactTextWithoutHtmlTags = artifactTextWithoutHtmlTags.replace("\r\n" + "\r\n", " ");
                artifactTextWithoutHtmlTags = artifactTextWithoutHtmlTags.replace("\r\n", " ");
                // Only these three character references are turned back into characters. Others
                // stay as they are in the text.
                artifactTextWithoutHtmlTags = artifactTextWithoutHtmlTags.replace("&#47;", "/");
                artifactTextWithoutHtmlTags = artifactTextWithoutHtmlTags.replace("&#58;", ":");
                artifactTextWithoutHtmlTags = artifactTextWithoutHtmlTags.replace("&quot;", "\"");
            }

            return artifactTextWithoutHtmlTags;
        }

        /**
         * Runs on the UI thread after each module. A non-empty result adds one entry to each of
         * the three parallel lists and a separator plus the hits to the flat list.
         */
        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
            if (result != null && result.size() > 0) {
                mSearchResultItems.add(result);
                mSearchResultModuleTitles.add(moduleTitle);
                mSearchResultModuleIndexes.add(moduleIndex);

                mSearchResultItemsFlatAndroid.add(moduleTitleSearchResultItemForSearchResultItemsFlatAndroid(moduleTitle));
                mSearchResultItemsFlatAndroid.addAll(result);
            }

            // Called in every case, including a null result, so the queue always moves on to the
            // next module.
            processSearchOnBackgroundQueue();
        }

        /**
         * Runs in place of onPostExecute after a cancel. The cleared queue and the empty lists
         * mean no further module is started, and the list is shown empty.
         */
        @Override
        protected void onCancelled() {
            // reset search operation
            mProcessSearchModulesActivatedForSearch.clear();

            mSearchResultItems = new ArrayList<ArrayList<HashMap<String,Object>>>();
            mSearchResultModuleTitles = new ArrayList<String>();
            mSearchResultModuleIndexes = new ArrayList<Integer>();
            mSearchResultItemsFlatAndroid = new ArrayList<HashMap<String, Object>>();
            mSearchResultItemsToShow = null;
            adapter.notifyDataSetChanged();
        }

        /**
         * Cycles the dots after the module title through one, two and three. For example, "Title "
         * becomes "Title .", then "Title ..", then "Title ...", and the next call cuts off two
         * dots, giving "Title ." again.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            String text = (String) mProcessSearchDialog_MessageTextView.getText();

            String lastThreeCharacters = text.substring(text.length() - 3);
            if (lastThreeCharacters.equalsIgnoreCase("...") == true) {
                text = text.substring(0, text.length()-2);
            } else {
                text += ".";
            }
            mProcessSearchDialog_MessageTextView.setText(text);
        }
    }

    /**
     * The item has only a title, with no module id. The adapter therefore shows it as a disabled
     * separator row carrying the module title.
     */
    private HashMap<String, Object> moduleTitleSearchResultItemForSearchResultItemsFlatAndroid(String moduleTitle) {
        HashMap<String, Object> item = new HashMap<String, Object>(6);
        item.put(Constants.SEARCHRESULTITEM_ARTIFACT_TITLE, moduleTitle); // is used as separator

        return item;
    }

}
