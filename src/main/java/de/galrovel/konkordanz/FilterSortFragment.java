/*
 * A list screen where the user toggles search filters, picks one sort order, and chooses which
 * modules and year groups (Jahrgang) the search covers. The adapter draws 27 fixed rows. Each row
 * reads its checked state from FilterSortDataManager and its enabled look from AuthDataManager. A
 * tap on a row or on its radio button goes to rowClicked, which writes the change to
 * FilterSortDataManager and then calls notifyDataSetChanged, so getView reads every state again.
 * When the arguments name an explicit module, the module and year rows turn gray and read-only.
 * Tapping a locked module opens a purchase dialog whose Yes button calls showAuth on the host
 * activity, and pausing notifies the target SearchFragment.
 */
package de.galrovel.konkordanz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.galrovel.konkordanz.commons.AuthDataManager;
import de.galrovel.konkordanz.commons.Constants;
import de.galrovel.konkordanz.commons.FilterSortDataManager;
import de.galrovel.konkordanz.commons.SortType;

/**
 * Filter und Sortierung für die Suche
 */
public class FilterSortFragment extends ListFragment {
	/**
	 * The host activity must implement this; onAttach checks it, and the purchase dialog's Yes
	 * button calls showAuth.
	 */
	interface FilterSortFragmentListener {
		void showAuth();
	}

	/**
	 * A tap on the radio button itself is handled by the button and does not reach
	 * onListItemClick. This listener sends it to the same rowClicked handler, using the row
	 * position captured when the row was bound.
	 */
	private class RadioButtonClickListener implements View.OnClickListener {
		private int position;

		RadioButtonClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			rowClicked(position);
		}
	}

	private class FilterSortFragmentAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Row layout: 0 Filter header, 1–4 filters, 5 sort header, 6–8 sort choices, 9 module
			// header, 10–16 seven module rows, 17 year header, 18–26 nine year rows. The ranges in
			// getView and rowClicked depend on this count.
			return 27;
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
			// The type count must cover both separator and select types, so that recycled views
			// are only reused for rows of the same layout.
			return Constants.COUNT_LIST_ITEM_VIEW_TYPES;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0 || position == 5 || position == 9 || position == 17)
				return Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR;
			else
				return Constants.LIST_ITEM_VIEW_TYPE_BASIC_IMAGE_SELECT;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows are disabled, so the list ignores taps on them.
			return getItemViewType(position) != Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RadioButton radioButton;
			int viewType = getItemViewType(position);
			// A recycled convertView already has the right layout, because views are only recycled
			// within one view type; it is inflated only when it is null.
			if(convertView == null) {
				if (viewType == Constants.LIST_ITEM_VIEW_TYPE_SEPARATOR) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_separator, parent, false);
				}
				else if(viewType == Constants.LIST_ITEM_VIEW_TYPE_BASIC_IMAGE_SELECT) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_basic_image_select, parent, false);
				}
			}
			// Separator layouts have no radioButton, so this is null for them. Select rows are
			// reset to unchecked and get a fresh listener here, because a recycled view keeps the
			// previous row's state and position.
			radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);
			if (radioButton != null) {
				radioButton.setChecked(false);
				radioButton.setOnClickListener(new RadioButtonClickListener(position));
			}
			((TextView) convertView.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.color_text));
			switch (position) {
			case 0:
				((TextView) convertView.findViewById(R.id.title)).setText("Filter");
				break;
			case 1:
				((TextView) convertView.findViewById(R.id.title)).setText("In meinen Favoriten");
				((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.mipmap.favorite);
				// Rows 1–4 exist only as select rows, so radioButton is non-null here; each is
				// checked from its saved filter flag.
				if (mFilterSortDataManager.filterFavorites()) {
					radioButton.setChecked(true);
				}
				break;
			case 2:
				((TextView) convertView.findViewById(R.id.title)).setText("Enthält Notizen");
				((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.mipmap.notes);
				if(mFilterSortDataManager.filterNotesText()) {
					radioButton.setChecked(true);
				}
				break;
			case 3:
				((TextView) convertView.findViewById(R.id.title)).setText("Groß-/Kleinschreibung beachten");
				((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.mipmap.case_sensitive);
				if(mFilterSortDataManager.filterCaseSensitivity()) {
					radioButton.setChecked(true);
				}
				break;
			case 4:
				((TextView) convertView.findViewById(R.id.title)).setText("Alle Suchbegriffe finden");
				((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.mipmap.and_operation);
				// Row 4 is checked when the OR flag is off, so it shows AND mode; rowClicked
				// toggles that same flag.
				if(!mFilterSortDataManager.filterOrOperation()) {
					radioButton.setChecked(true);
				}
				break;
			case 5:
				((TextView) convertView.findViewById(R.id.title)).setText("Sortierung innerhalb der Module");
				break;
			case 6:
				((TextView) convertView.findViewById(R.id.title)).setText("Nach Relevanz");
				((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.mipmap.sort_relevance);
				// Rows 6–8 act as a single choice: only the row whose SortType equals the saved
				// sortType is checked, and the others stay cleared by the reset above.
				if(mFilterSortDataManager.sortType() == SortType.SORT_RELEVANCE) {
					radioButton.setChecked(true);
				}
				break;
			case 7:
				((TextView) convertView.findViewById(R.id.title)).setText("Original-Reihenfolge");
				((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.mipmap.sort_numerical);
				if(mFilterSortDataManager.sortType() == SortType.SORT_ORIGINAL) {
					radioButton.setChecked(true);
				}
				break;
			case 8:
				((TextView) convertView.findViewById(R.id.title)).setText("Nach meiner Bewertung");
				((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.mipmap.smiley_happy);
				if(mFilterSortDataManager.sortType() == SortType.SORT_RATING) {
					radioButton.setChecked(true);
				}
				break;
			case 9:
				((TextView) convertView.findViewById(R.id.title)).setText("Zu durchsuchende Module");
				break;
			}
			// Positions 10–16 map to module indexes 0–6; for example, position 12 gives module 2.
			if(position >= 10 && position < 17) {
				int moduleIndex = position - 10;
				// When an explicit module is set, every module row is gray, and only the one at
				// mExplicitModuleIndex is checked, whatever the saved activation says.
				if(mExplicitModuleId != null) {
					((TextView) convertView.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.color_gray_middle));
					if(mExplicitModuleIndex == moduleIndex) {
						radioButton.setChecked(true);
					}
					else {
						radioButton.setChecked(false);
					}
				}
				else {
					// Otherwise a licensed module shows its saved search activation, and a locked
					// one is gray and unchecked.
					if (mAuthDataManager.enabledModuleForModuleIndex(moduleIndex)) {
						((TextView) convertView.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.color_text));
						if(mFilterSortDataManager.moduleActivatedForSearch(moduleIndex)) {
							radioButton.setChecked(true);
						}
						else {
							radioButton.setChecked(false);
						}
					} else {
						((TextView) convertView.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.color_gray_middle));
						radioButton.setChecked(false);
					}
				}
				((TextView) convertView.findViewById(R.id.title)).setText(Constants.MODULE_TITLES[moduleIndex]);
				if(moduleIndex == 0)
					((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.mipmap.module_0);
				else if(moduleIndex == 1)
					((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.mipmap.module_1);
				else if(moduleIndex == 2)
					((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.mipmap.module_2);
				else if(moduleIndex == 3)
					((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.mipmap.module_3);
				else if(moduleIndex == 4)
					((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.mipmap.module_4);
				else if(moduleIndex == 5)
					((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.mipmap.module_5);
				else if(moduleIndex == 6)
					((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.mipmap.module_6);
			}
			else if(position == 17) {
				((TextView) convertView.findViewById(R.id.title)).setText("Jahrgänge Leitgedanken / Unsere Familie");
			}
			else if(position > 17 && position < 27) {
				// With MODULES_COUNT at 7, position 18 gives 18 - 7 - 10 - 1 = 0, and position 26
				// gives 8, so the titles below run from the first year row to the last.
				int jahrgangIndex = position - Constants.MODULES_COUNT - 10 - 1;
				if (mExplicitModuleId != null) {
					((TextView) convertView.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.color_gray_middle));
					radioButton.setChecked(false);
				}
				else {
					if (mAuthDataManager.enabledModuleLeitgedanken() || mAuthDataManager.enabledModuleUnsereFamilie()) {
						((TextView) convertView.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.color_text));
						// The data manager's index is reversed: jahrgangIndex 0 (the top row)
						// reads slot 8, and jahrgangIndex 8 reads slot 0.
						if (mFilterSortDataManager.jahrgangActivatedForSearch(8 - jahrgangIndex)) {
							radioButton.setChecked(true);
						} else {
							radioButton.setChecked(false);
						}
					} else {
						((TextView) convertView.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.color_gray_middle));
						radioButton.setChecked(false);
					}
				}
				// The titles are chosen by jahrgangIndex 0–8, one per year row, in the order the
				// list shows them.
				if(jahrgangIndex == 0)
					((TextView) convertView.findViewById(R.id.title)).setText("Jahrgang 2021");
				else if(jahrgangIndex == 1)
					((TextView) convertView.findViewById(R.id.title)).setText("Jahrgang 2020");
				else if(jahrgangIndex == 2)
					((TextView) convertView.findViewById(R.id.title)).setText("Jahrgang 2019");
				else if(jahrgangIndex == 3)
					((TextView) convertView.findViewById(R.id.title)).setText("Jahrgang 2018");
				else if(jahrgangIndex == 4)
					((TextView) convertView.findViewById(R.id.title)).setText("Jahrgang 2017");
				else if(jahrgangIndex == 5)
					((TextView) convertView.findViewById(R.id.title)).setText("Jahrgang 2016");
				else if(jahrgangIndex == 6)
					((TextView) convertView.findViewById(R.id.title)).setText("Jahrgang 2015");
				else if(jahrgangIndex == 7)
					((TextView) convertView.findViewById(R.id.title)).setText("Jahrgänge 2005 - 2014");
				else if(jahrgangIndex == 8)
					((TextView) convertView.findViewById(R.id.title)).setText("Jahrgänge 1989/1995 - 2004");
				((ImageView) convertView.findViewById(R.id.imageView)).setImageResource(R.mipmap.calendar);
			}
			return convertView;
		}
	}

	private AuthDataManager mAuthDataManager;
	private FilterSortDataManager mFilterSortDataManager;
	private FilterSortFragmentAdapter adapter;

	private FilterSortFragmentListener filterSortFragmentListener;

	/**
	 * Non-null when the search is limited to one module; it makes the module and year rows
	 * read-only in both getView and rowClicked.
	 */
	private String mExplicitModuleId;
	/**
	 * Index of the module to show as checked in that limited mode.
	 */
	private int mExplicitModuleIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both managers are fetched again each time the view is created, before the adapter that
		// reads them is set.
		mFilterSortDataManager = FilterSortDataManager.getInstance(getActivity());
		mAuthDataManager = AuthDataManager.getInstance(getActivity());
		Bundle arguments = getArguments();
		if(arguments != null) {
			mExplicitModuleId = arguments.getString(Constants.INTENT_EXPLICIT_MODULE_ID_STRING);
			// If the key is missing, Bundle.getInt returns 0.
			mExplicitModuleIndex = arguments.getInt(Constants.INTENT_EXPLICIT_MODULE_INDEX_INT);
		}
		adapter = new FilterSortFragmentAdapter();
		setListAdapter(adapter);
		return inflater.inflate(R.layout.fragment_filtersort, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// If a target fragment is set, it must be a SearchFragment, otherwise the cast throws; the
		// call lets it react to the changed settings.
		SearchFragment targetFrag = (SearchFragment) getTargetFragment();
		if (targetFrag != null) {
			targetFrag.notificationBackFromFilterSortView();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time instead of later, when showAuth is called from the purchase
			// dialog.
			filterSortFragmentListener = (FilterSortFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FilterSortFragmentListener");
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		rowClicked(position);
	}

	/**
	 * Header positions 0, 5, 9 and 17 do nothing. Rows 1–4 flip a flag, rows 6–8 set the sort
	 * type, and module and year rows toggle their activation only when no explicit module is set.
	 */
	private void rowClicked(int position) {
		switch (position) {
			case 0:
				break;
			case 1:
				mFilterSortDataManager.toggleFilterFavorites();
				break;
			case 2:
				mFilterSortDataManager.toggleFilterNotesText();
				break;
			case 3:
				mFilterSortDataManager.toggleFilterCaseSensitivity();
				break;
			case 4:
				mFilterSortDataManager.toggleFilterOrOperation();
				break;
			case 5:
				break;
			case 6:
				mFilterSortDataManager.setSortType(SortType.SORT_RELEVANCE);
				break;
			case 7:
				mFilterSortDataManager.setSortType(SortType.SORT_ORIGINAL);
				break;
			case 8:
				mFilterSortDataManager.setSortType(SortType.SORT_RATING);
				break;
			case 9:
				break;
		}
		if(position >= 10 && position < 17) {
			int moduleIndex = position - 10;
			if(mExplicitModuleId == null) {
				if (mAuthDataManager.enabledModuleForModuleIndex(moduleIndex)) {
					mFilterSortDataManager.toggleActivatedForSearchForModule(moduleIndex);
				} else {
					// A locked module offers the purchase instead of toggling; its activation
					// stays as it was.
					showPurchaseAlert();
				}
			}
		}
		else if(position > 17 && position < 27) {
			// Same index arithmetic and reversal as getView, so the slot toggled here is the one
			// that row displays.
			int jahrgangIndex = position - Constants.MODULES_COUNT - 10 - 1;
			if(mExplicitModuleId == null) {
				if (mAuthDataManager.enabledModuleLeitgedanken() || mAuthDataManager.enabledModuleUnsereFamilie()) {
					mFilterSortDataManager.toggleActivatedForSearchForJahrgang(8 - jahrgangIndex);
				} else {
					showPurchaseAlert();
				}
			}
		}
		// All rows are rebound, so a new sort choice clears the previously checked one and locked
		// or read-only rows show their state again.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Uses a custom layout with its own two buttons instead of the builder's buttons; both dismiss
	 * the dialog, and only the right one opens the auth screen.
	 */
	private void showPurchaseAlert() {
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_cancel_ok, null);
		((TextView) dialogView.findViewById(R.id.title)).setText("Modul kaufen");
		((TextView) dialogView.findViewById(R.id.message)).setText("Um dieses Modul in die Suche einbeziehen zu können, müssen Sie es zunächst erwerben. Wollen Sie weitere Informationen, um das Modul gleich kaufen zu können?");
		Button buttonLeft = ((Button) dialogView.findViewById(R.id.buttonLeft));
		buttonLeft.setText("Jetzt nicht");
		Button buttonRight = ((Button) dialogView.findViewById(R.id.buttonRight));
		buttonRight.setText("Ja");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogView);
		// The dialog is created before the listeners are set, so the anonymous classes can capture
		// it as a final reference.
		final AlertDialog dialog = builder.create();
		buttonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		buttonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				filterSortFragmentListener.showAuth();
			}
		});
		dialog.setInverseBackgroundForced(true);
		dialog.show();
	}
}
