/*
 * Lists parkings from the MPFilterSearch singleton and forwards taps by position to the host
 * activity, which must implement ListFragmentItemClickListener. The adapter is created in
 * onActivityCreated, so sortBy and refresh rely on that having run first; before then adapter is
 * null. sortBy swaps the rows for a filtered or sorted result, and refresh restores the full
 * parking list.
 */
package com.solvalia.solvalia;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solvalia.solvalia.adapter.ParkingListAdapter;
import com.solvalia.solvalia.api.MPFilterSearch;

public class ListviewFragment extends ListFragment {
	public static final String ARG_ITEM_ID = "search_list_fragment";

	ParkingListAdapter adapter;
	FragmentActivity activity;

	ListFragmentItemClickListener ifaceItemClickListener;
	public interface ListFragmentItemClickListener {
		void goToDetail(int itemID);
	}

	public static ListviewFragment newInstance() {
		return new ListviewFragment();
	}

	public ListviewFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the host does not implement the interface, the failed cast is only logged and the
			// listener stays null.
			ifaceItemClickListener = (ListFragmentItemClickListener) activity;
		} catch (Exception e) {
			Log.e("MYDEBUG", "ListviewFragment error");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_listview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter starts with the full parking list from the singleton.
		adapter = new ParkingListAdapter(this.getActivity(),
				android.R.layout.select_dialog_item, MPFilterSearch.getInstance().getArrayListParkings());
		setListAdapter(adapter);
	}

	public void sortBy(String sortBy) {
		adapter.clear();
		// Clearing first replaces the rows instead of appending to them, and notifyDataSetChanged
		// redraws the list with the new result of filter(sortBy).
		adapter.addAll(MPFilterSearch.getInstance().filter(sortBy));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position is sent as the item ID, so it indexes the adapter's current order, which
		// may have been changed by sortBy.
		ifaceItemClickListener.goToDetail(position);
	}

	public void refresh() {
		adapter.clear();
		adapter.addAll(MPFilterSearch.getInstance().getArrayListParkings());
		adapter.notifyDataSetChanged();
	}

	public void applyPadding(int dp) {
		if (getListView() != null) {
			// Left and right padding are fixed at 10, and dp goes to setPadding unconverted as the
			// bottom padding in pixels; applyPadding(56) gives padding (10, 0, 10, 56).
			getListView().setPadding(10, 0, 10, dp);
		}
	}
}
