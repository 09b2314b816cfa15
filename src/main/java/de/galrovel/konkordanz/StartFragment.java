/*
 * Start screen with one list row per module, a login button and an impressum area. Each row is
 * coloured by AuthDataManager: tapping an enabled module asks the host to open its top-level list,
 * tapping a locked one opens a purchase dialog whose Ja button leads to the auth screen. Row
 * heights are recomputed on every getView from the display height so the modules fill the space
 * below the status and action bars and above the impressum, and on tall screens scrolling is
 * switched off. All navigation goes through StartFragmentListener, taken from the activity in
 * onAttach, so the activity must implement it.
 */
package de.galrovel.konkordanz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.galrovel.konkordanz.commons.AuthDataManager;
import de.galrovel.konkordanz.commons.Constants;
import de.galrovel.konkordanz.puku.PukuBasicUtils;

public class StartFragment extends Fragment {
	/**
	 * Set in onAttach, which runs before onCreateView, and used by every click handler; it is the
	 * hosting activity itself.
	 */
	StartFragmentListener startFragmentListener;
	private AuthDataManager mAuthDataManager;
	private ImageButton mButtonAuth;
	private ListView mListViewModules;
	private LinearLayout mLayoutImpressum;
	private StartFragmentAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// Without this call onCreateOptionsMenu and onOptionsItemSelected would not be invoked for
		// this fragment.
		setHasOptionsMenu(true);
		
		mAuthDataManager = AuthDataManager.getInstance(getActivity());
		
		View v = inflater.inflate(R.layout.fragment_start, parent, false);
		
		mListViewModules = (ListView) v.findViewById(R.id.listViewModules);
		
		mButtonAuth = (ImageButton) v.findViewById(R.id.buttonAuth);
		mLayoutImpressum = (LinearLayout) v.findViewById(R.id.layoutImpressum);

		mButtonAuth.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { pushAuthButton(); }
		});
		
		mLayoutImpressum.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { pushViewImpressum(); }
		});
		
		adapter = new StartFragmentAdapter();
		mListViewModules.setAdapter(adapter);
		mListViewModules.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Enablement is checked at tap time rather than taken from the row's colour, so a
				// login whose adapter refresh has not yet run still opens the module; the position
				// indexes both MODULE_IDS and MODULE_TITLES.
				if (mAuthDataManager.enabledModuleForModuleIndex(position) == true) {
					String moduleId = Constants.MODULE_IDS[position];
					String moduleTitle = Constants.MODULE_TITLES[position];
					startFragmentListener.showModuleListFragment(moduleId, Constants.TOP_LIST_ID, moduleTitle);
				} else {
					showPurchaseAlert();
				}
			}
		});
		
		DisplayMetrics metrics = new DisplayMetrics();
	    Display display = getActivity().getWindowManager().getDefaultDisplay();
	    display.getMetrics(metrics);
	    int displayHeightPX = metrics.heightPixels;
	    int displayHeightDP = PukuBasicUtils.pxToDp(displayHeightPX);

		// Above 675 dp every ACTION_MOVE event is consumed, so the list cannot scroll, while DOWN
		// and UP return false and still reach the item click listener; on shorter displays
		// scrolling stays on, since the 52 dp row minimum can make the rows taller than the list.
		if (displayHeightDP > 675) {
		    mListViewModules.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            return (event.getAction() == MotionEvent.ACTION_MOVE);
		        }
		    });
		}
		
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.start, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails unless the activity implements StartFragmentListener; the rethrown
		// exception names the activity so the cause shows in the crash.
		try { startFragmentListener = (StartFragmentListener) activity; }
		catch (ClassCastException e) { throw new ClassCastException(activity.toString() + " must implement StartFragmentListener"); }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true so the event is not passed further; any other item falls
		// through to the default handling.
		if (item.getItemId() == R.id.menu_search) {
			startFragmentListener.showSearchFragment();
            return true;
        } else if (item.getItemId() == R.id.menu_favorites) {
        	startFragmentListener.showFavoritesFragment();
            return true;
        }
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Rows carry no data objects: getItem returns null and the id is the position, so everything a
	 * row shows is derived from its position.
	 */
	private class StartFragmentAdapter extends BaseAdapter {
        @Override
        public int getCount() { 
        	return countOfListViewItems();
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
        public View getView(int position, View view, ViewGroup parent) {
        	// A recycled row keeps the height and colours of its former position, so both are set
        	// again on every call.
        	if (view == null) view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_start, parent, false);

            int dynamicHeight = calculateHeightForListViewItem();
    		ViewGroup.LayoutParams params = view.getLayoutParams();
    		params.height = dynamicHeight;
    		view.setLayoutParams(params);

    		// Locked modules are drawn in middle grey, enabled ones in the normal text colour;
    		// notificationAuthLoginSuccessful repaints the rows when this changes.
    		if (mAuthDataManager.enabledModuleForModuleIndex(position) == true) {
	        	((TextView) view.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.color_text));
	        	((TextView) view.findViewById(R.id.subtitle)).setTextColor(getResources().getColor(R.color.color_text));
	        } else {
	        	((TextView) view.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.color_gray_middle));
	        	((TextView) view.findViewById(R.id.subtitle)).setTextColor(getResources().getColor(R.color.color_gray_middle));
	        }
    		
    		// Positions 0 to 5 each have their own title, subtitle and icon; every other position
    		// falls into default and shows the start_icon_6 row.
    		switch (position) {
	    		case 0:
	    			((TextView) view.findViewById(R.id.title)).setText("Katechismus");
	    			((TextView) view.findViewById(R.id.subtitle)).setText("der Neuapostolischen Kirche");
	    			((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.mipmap.start_icon_0);
	    			break;
	    		case 1:
	    			((TextView) view.findViewById(R.id.title)).setText("Liedtexte");
	    			((TextView) view.findViewById(R.id.subtitle)).setText("aus dem Chorbuch");
	    			((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.mipmap.start_icon_1);
	    			break;
	    		case 2:
	    			((TextView) view.findViewById(R.id.title)).setText("Liedkonkordanz");
	    			((TextView) view.findViewById(R.id.subtitle)).setText("zum Gesangbuch");
	    			((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.mipmap.start_icon_2);
	    			break;
	    		case 3:
	    			((TextView) view.findViewById(R.id.title)).setText("Lehre und Erkenntnis");
	    			((TextView) view.findViewById(R.id.subtitle)).setText("Gesamtausgabe");
	    			((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.mipmap.start_icon_3);
	    			break;
	    		case 4:
	    			((TextView) view.findViewById(R.id.title)).setText("Die Bibel");
	    			((TextView) view.findViewById(R.id.subtitle)).setText("Lutherbibel 2017");
	    			((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.mipmap.start_icon_4);
	    			break;
	    		case 5:
	    			((TextView) view.findViewById(R.id.title)).setText("Leitgedanken");
	    			((TextView) view.findViewById(R.id.subtitle)).setText("zum Gottesdienst");
	    			((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.mipmap.start_icon_5);
	    			break;
	    		default:
	    			((TextView) view.findViewById(R.id.title)).setText("Unsere Familie");
	    			((TextView) view.findViewById(R.id.subtitle)).setText("Die Zeitschrift der Neuapost. Kirche");
	    			((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.mipmap.start_icon_6);
	    			break;
    		}
    		
    		return view;
        }
	}
	
	public void notificationAuthLoginSuccessful() {
		// adapter is null until onCreateView has run; notifyDataSetChanged makes the list call
		// getView again, which re-reads each module's enabled state.
		if (adapter != null) adapter.notifyDataSetChanged();
	}
	
	/**
	 * Result in pixels. Example: 1920 px height, 231 px of bars, a 150 px impressum and a 20 px
	 * top margin give 1519. 1519 / 7 - 1 = 216 px, which stays above a 52 dp minimum of 156 px at
	 * density 3.
	 */
	private int calculateHeightForListViewItem() {
		// The full display height is reduced by the bars, the impressum's height as declared in
		// its layout params rather than a measured one, and the list's top margin.
		int heightPixels = getResources().getDisplayMetrics().heightPixels;
		RelativeLayout.LayoutParams layoutParamsListViewModules = (RelativeLayout.LayoutParams) mListViewModules.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsImpressum = mLayoutImpressum.getLayoutParams();
        int heightAndroidStandardBars = heightOfAndroidStandardBars();
        int heightImpressum = layoutParamsImpressum.height;
        int heightTop = heightPixels - heightAndroidStandardBars - heightImpressum - layoutParamsListViewModules.topMargin;
        // Integer division rounds down; the result is then raised to at least 52 dp, so on a short
        // display the rows can add up to more than the list's height.
        int heightForSingleItemListView = (heightTop / countOfListViewItems()) - 1;
        int minimumHeightForSingleItemListView = PukuBasicUtils.dpToPx(52);
        if (heightForSingleItemListView < minimumHeightForSingleItemListView) heightForSingleItemListView = minimumHeightForSingleItemListView;
        return heightForSingleItemListView;
	}
	
	/**
	 * Drives both the adapter's row count and the height division, so it must be above zero.
	 */
	private int countOfListViewItems() {
		return Constants.MODULES_COUNT;
	}
	
	private int heightOfAndroidStandardBars() {
		// Starts at 0, so a missing status bar dimension adds nothing.
		int result = 0;
		
		// Statusbar height
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        
        // Actionbar height
        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        int actionBarSize = (int) styledAttributes.getDimension(0, 0);
        result = result + actionBarSize;
        styledAttributes.recycle();
        
        return result;
	}

	private void pushAuthButton() {
        startFragmentListener.showAuth();
	}
	
	private void pushViewImpressum() {
		LayoutInflater alertDialogInflater = getActivity().getLayoutInflater();
		// Inflated without a parent because the AlertDialog takes the view through setView.
		View layout = alertDialogInflater.inflate(R.layout.dialog_cancel_ok_2, null);
			
		((TextView) layout.findViewById(R.id.title)).setText("Impressum");
		((TextView) layout.findViewById(R.id.message)).setText("\nBeispiel Konkordanz\n\nMuster Verlag GmbH\nMusterstraße 1\nGebäude B2\n12345 Musterstadt\nFon +49 (0) 1234 5678-0\nFax +49 (0) 1234 5678-100\nE-Mail: info@verlag.example\n\n© " + Constants.LEGALNOTICE_YEAR + " Alle Rechte vorbehalten\n\nVersion " + Constants.LEGALNOTICE_VERSION + "\n\nIcons: www.icons8.com");
		
		Button buttonTop = ((Button) layout.findViewById(R.id.buttonTop));
		buttonTop.setText("Lizenzvereinbarung");
		
		Button buttonBottom = ((Button) layout.findViewById(R.id.buttonBottom));
		buttonBottom.setText(R.string.Button_Close);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);

		final AlertDialog alertDialog = builder.create();
		buttonBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		buttonTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses before navigating, since the dialog belongs to the activity window and
				// would otherwise stay over the licence screen.
				alertDialog.dismiss();
				startFragmentListener.showLicence();
			}
		});
		alertDialog.setInverseBackgroundForced(true);
		alertDialog.show();
 	}
	
	/**
	 * Same dialog pattern with the two-button layout: Jetzt nicht only dismisses, Ja dismisses and
	 * then opens the auth screen through the listener.
	 */
	private void showPurchaseAlert() {
		LayoutInflater alertDialogInflater = getActivity().getLayoutInflater();
		View layout = alertDialogInflater.inflate(R.layout.dialog_cancel_ok, null);
			
		((TextView) layout.findViewById(R.id.title)).setText("Modul kaufen");
		((TextView) layout.findViewById(R.id.message)).setText("Um dieses Modul anzeigen zu können, müssen Sie es zunächst erwerben. Wollen Sie weitere Informationen, um das Modul gleich kaufen zu können?");
		
		Button buttonLeft = ((Button) layout.findViewById(R.id.buttonLeft));
		buttonLeft.setText("Jetzt nicht");
		
		Button buttonRight = ((Button) layout.findViewById(R.id.buttonRight));
		buttonRight.setText("Ja");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);

		final AlertDialog alertDialog = builder.create();
		buttonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		buttonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				startFragmentListener.showAuth();
			}
		});
		alertDialog.setInverseBackgroundForced(true);
		alertDialog.show();
	}
	
	/**
	 * Implemented by StartActivity; being package-private, it can only be implemented by classes
	 * in this package.
	 */
	interface StartFragmentListener {
		void showSearchFragment();
        void showFavoritesFragment();
        void showAuth();
        void showLicence();
        void showModuleListFragment(String moduleId, String listId, String listTitle);
    }
}
