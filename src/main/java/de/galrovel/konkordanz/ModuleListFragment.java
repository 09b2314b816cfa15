/*
 * Shows one list of a module as tappable rows, read from three parallel text files in the assets
 * under BKModules/<module>/Lists, named after the list id. A tap opens a purchase prompt when the
 * auth data manager reports the entry's id as disabled for the Leitgedanken or Unsere Familie
 * module. Otherwise it asks the host activity to open an artifact or a nested list, depending on
 * the entry's target. The inner adapter reads the same lists by position, so titles, ids and
 * targets must stay index-aligned. Rows are drawn as section separators, grayed locked entries or,
 * for certain Unsere Familie lists, entries with a thumbnail. The host activity must implement the
 * listener interface, which is checked in onAttach.
 */
package de.galrovel.konkordanz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.galrovel.konkordanz.commons.AuthDataManager;
import de.galrovel.konkordanz.commons.Constants;
import de.galrovel.konkordanz.commons.KonkordanzFileUtils;

import java.util.ArrayList;

public class ModuleListFragment extends ListFragment {

    /**
     * Fetched in onCreateView and consulted both on click and on row rendering, to decide whether
     * an entry's id is locked.
     */
    private AuthDataManager mAuthDataManager;

    // Interface for sending data from ModuleListFragment to the host activity
    private ModuleListFragmentListener moduleListFragmentListener;
    /**
     * Callbacks the host activity implements; the fragment never navigates by itself but hands the
     * module id, entry id and title to the host.
     */
    interface ModuleListFragmentListener {
        void showArtifactFragment(String moduleId, String listId, String listTitle);
        void showModuleListFragment(String moduleId, String listId, String listTitle);
        void showSearchFragmentFromModuleList(String moduleId, String listId);
        void showLicenceFromModuleList(String moduleId);
        void showAuth();
    }

    // Parameters
    private static final String TARGET_LIST = "1";
    /**
     * Values expected in the targets file: "1" opens a nested list, while "9" or no target at all
     * opens an artifact; any other value makes a tap do nothing.
     */
    private static final String TARGET_ARTIFACT = "9";

    // Data received from bundle
    private String mModuleId;
    /**
     * Besides naming the asset files, the list id decides the row layout: an Unsere Familie list
     * with an id such as GEN_2000 gets thumbnail rows.
     */
    private String mListId;
    private String mListTitle;

    // Artifact variables
    private ArrayList<String> mTitles; // Unterpunkte und -kapitel
    /**
     * Parallel to mTitles: entry i's id is passed to the host and checked against the purchase
     * state.
     */
    private ArrayList<String> mIds;
    /**
     * Stays empty when the list has no targets file, in which case every tap opens an artifact.
     */
    private ArrayList<String> mTargets;

    // Adapter
    private ModuleListFragmentAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mAuthDataManager = AuthDataManager.getInstance(getActivity());

        // Get arguments from bundle
        Bundle args = getArguments();
        if (args != null) {
            mModuleId = args.getString(Constants.INTENT_MODULE_ID_STRING);
            mListId = args.getString(Constants.INTENT_LIST_ID_STRING);
            mListTitle = args.getString(Constants.INTENT_LIST_TITLE_STRING);
        }

        // Start with empty lists so the adapter and the click handler see zero rows rather than
        // null when loadData rejects the files.
        mTitles = new ArrayList<String>();
        mIds = new ArrayList<String>();
        mTargets = new ArrayList<String>();

        // Add fragment menu in action bar, triggers onCreateOptionsMenu
        this.setHasOptionsMenu(true);

        // Must run before the adapter is created, because getCount reads mTitles directly.
        loadData();

        // Instantiate and set adapter
        adapter = new ModuleListFragmentAdapter();
        setListAdapter(adapter);

        return inflater.inflate(R.layout.fragment_modulelist, container, false);
    }

    // Load the menu in the action bar
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.modulelist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time, so later listener calls cannot reach a host of the wrong type.
            moduleListFragmentListener = (ModuleListFragmentListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ModuleListFragmentListener");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Call showSearchFragmentFromModuleList
        if (item.getItemId() == R.id.menu_search) {
            moduleListFragmentListener.showSearchFragmentFromModuleList(mModuleId, mListId);
            return true;
        }

        // Call ShowLicenceFromModuleList
        if (item.getItemId() == R.id.menu_licence) {
            moduleListFragmentListener.showLicenceFromModuleList(mModuleId);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadData() {

        // With module id M and list id L, the files read are BKModules/M/Lists/L_titles.txt,
        // L_ids.txt and L_targets.txt.
        String assetFolder = "BKModules/"+ mModuleId +"/Lists";
        String titlesFileName = mListId + "_titles";
        String idsFileName = mListId + "_ids";
        String targetsFileName = mListId + "_targets";
        String fileType = "txt";

        // Load data from files in assets folder
        ArrayList<String> tempTitles = KonkordanzFileUtils.arrayListWithContentsOfFileInAssets(getActivity(), assetFolder, titlesFileName, fileType);
        ArrayList<String> tempIds = KonkordanzFileUtils.arrayListWithContentsOfFileInAssets(getActivity(), assetFolder, idsFileName, fileType);
        ArrayList<String> tempTargets = KonkordanzFileUtils.arrayListWithContentsOfFileInAssets(getActivity(), assetFolder, targetsFileName, fileType);

        // Targets data only for certain lists
        if (tempTargets != null) {
            // Targets are taken over as soon as the file exists, independent of the consistency
            // check below.
            mTargets = tempTargets;
        }

        // Check ID, Title, and Targets for correctness
        if (   (tempTitles != null)
            && (tempIds != null)
            && (tempTitles.size() == tempIds.size())
            && ((tempTargets == null) || (tempTargets.size() == tempTitles.size()))
           )
        {

            // Set vars
            mTitles = tempTitles;
            // Titles and ids are adopted only together, when both exist, have equal length and any
            // targets match that length; otherwise both stay empty and the list shows no rows.
            mIds = tempIds;
        }
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {

        // Check if user purchased class
        String classId = mIds.get(position);
        // Only the Leitgedanken and Unsere Familie modules gate entries, each through its own auth
        // check on the entry id; the same test grays the row in getView.
        if (    ((mModuleId.equalsIgnoreCase(Constants.MODULE_ID_LEITGEDANKEN) && mAuthDataManager.checkIdStringIfDisabledJahrgangLeitgedanken(classId)))
             || ((mModuleId.equalsIgnoreCase(Constants.MODULE_ID_UNSERE_FAMILIE) && mAuthDataManager.checkIdStringIfDisabledJahrgangUnsereFamilie(classId)))
           )
        {
            // Information for user, article not purchased
            showPurchaseAlert();

        } else {

            // Call ModuleListFragment or ArtifactFragment
            String target = null;
            // An empty mTargets leaves target null, which falls through to the artifact branch.
            if (mTargets.size() > 0) {
                target = mTargets.get(position);
            }

            if ((target == null) || (target.equalsIgnoreCase(TARGET_ARTIFACT))) {
                // Call ArtifactFragment
                moduleListFragmentListener.showArtifactFragment(mModuleId, mIds.get(position), mTitles.get(position));
            } else if (target.equalsIgnoreCase(TARGET_LIST)) {
                // Call ModuleListFragment
                moduleListFragmentListener.showModuleListFragment(mModuleId, mIds.get(position), mTitles.get(position));
            }
        }
    }

    private void showPurchaseAlert() {

        // Inflated with a null parent because the dialog supplies its own container.
        View promptsView = getActivity().getLayoutInflater().inflate(R.layout.dialog_cancel_ok, null);

        ((TextView) promptsView.findViewById(R.id.title)).setText("Modul kaufen");
        ((TextView) promptsView.findViewById(R.id.message)).setText("Um dieses Modul anzeigen zu können, müssen Sie es zunächst erwerben. Wollen Sie weitere Informationen, um das Modul gleich kaufen zu können?");
        final Button buttonLeft = (Button) promptsView.findViewById(R.id.buttonLeft);
        buttonLeft.setText("Jetzt nicht");
        final Button buttonRight = (Button) promptsView.findViewById(R.id.buttonRight);
        buttonRight.setText("Ja");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        // Created before the listeners are attached, so both click handlers can close over the
        // same dialog instance.
        final AlertDialog dialog = alertDialogBuilder.create();

        buttonLeft.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        buttonRight.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before handing over to the host, so the prompt is not left open over
                // the screen the host shows next.
                dialog.dismiss();
                // Let the host activity show the purchase screen
                moduleListFragmentListener.showAuth();
            }
        });

        dialog.setInverseBackgroundForced(true);
        dialog.show();
    }

    /**
     * Reads the fragment's mTitles, mIds and mModuleId by position, so it relies on loadData
     * having aligned the lists.
     */
    private class ModuleListFragmentAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            // ListView requires every value returned by getItemViewType to be below this count;
            // three types are used here.
            return Constants.COUNT_LIST_ITEM_VIEW_TYPES;
        }

        @Override
        public int getCount() {

            return mTitles.size();
        }

        @Override
        public Object getItem(int position) {
            // No item objects are exposed; rows are built directly from the title and id lists.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position){
            // A title starting with the section prefix becomes a heading row.
            if (mTitles.get(position).startsWith(Constants.PREFIX_SECTIONTITLE)) {
                return Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR;
            }
            else {
                // The whole list uses thumbnail rows when it is an Unsere Familie list whose id is
                // GEN_ followed by four characters, for example GEN_2000.
                if ((mModuleId.equalsIgnoreCase(Constants.MODULE_ID_UNSERE_FAMILIE)) && (mListId.length() == 8) && (mListId.startsWith("GEN_")) ) {
                    return Constants.LIST_ITEM_VIEW_TYPE_UF_IMAGE;
                } else {
                    return Constants.LIST_ITEM_VIEW_TYPE_BASIC;
                }
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // Separators report disabled, so ListView does not deliver their clicks to
            // onListItemClick.
            return getItemViewType(position) != Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled convertView already has this position's layout, because ListView reuses
            // rows per view type.
            View v = convertView;
            int type = getItemViewType(position);

            // Inflate a new list item if none can be reused
            if (v == null) {

                if (type == Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR) {
                    // Texttrenner
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_separator, parent, false);
                } else if (type == Constants.LIST_ITEM_VIEW_TYPE_BASIC)  {
                    // Basic
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_basic, parent, false);
                } else if (type == Constants.LIST_ITEM_VIEW_TYPE_UF_IMAGE)  {
                    // Unsere Familie Jahrgangs-Overview
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_uf_image, parent, false);
                }
            }

            String text = mTitles.get(position);

            // Separator titles lose their first four characters before display.
            if (type == Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR) {
                // Texttrenner
                text = text.substring(4);
            }

            // Put text in list item
            TextView tv = (TextView) v.findViewById(R.id.title);
            tv.setText(text);

            // Check user authorization information
            String classId = mIds.get(position);
            // Locked entries stay visible but grayed; tapping them leads to the purchase prompt in
            // onListItemClick.
            if (    ((mModuleId.equalsIgnoreCase(Constants.MODULE_ID_LEITGEDANKEN) && mAuthDataManager.checkIdStringIfDisabledJahrgangLeitgedanken(classId)))
                 || ((mModuleId.equalsIgnoreCase(Constants.MODULE_ID_UNSERE_FAMILIE) && mAuthDataManager.checkIdStringIfDisabledJahrgangUnsereFamilie(classId)))
               ) {
                // Gray text, deactivated
                tv.setTextColor(0xffcccccc);
            } else {
                // Normal text, activated
                tv.setTextColor(getResources().getColor(R.color.color_text));
            }

            // Unsere Familie Jahrgangs-Overview: add thumbNail
            if ((mModuleId.equalsIgnoreCase(Constants.MODULE_ID_UNSERE_FAMILIE)) && (mListId.length() == 8) && (mListId.startsWith("GEN_")) ) {
                // Thumbnail number from list id and row: for GEN_2000, 2000 - 1995 = 5, then 5 *
                // 24 + position + 1, so row 0 loads UF0121.bmp and row 23 loads UF0144.bmp. A
                // non-numeric suffix makes parseInt throw NumberFormatException.
                int thumbNo = Integer.parseInt(mListId.substring(4)) - 1995;
                thumbNo = thumbNo * 24 + position + 1;
                Drawable drawable = KonkordanzFileUtils.drawableWithContentsOfFileInAssets(getActivity(), "BKModules/UnsereFamilie/Thumbs", "UF"+String.format("%04d", thumbNo), "bmp");
                // A missing asset yields null, and the image view is then left as it is.
                if (drawable != null) {
                    ImageView iv = (ImageView)v.findViewById(R.id.imageView);
                    iv.setImageDrawable(drawable);
                }
            }

            return v;
        }
    }
}
