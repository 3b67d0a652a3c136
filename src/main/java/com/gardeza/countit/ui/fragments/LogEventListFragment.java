package com.gardeza.countit.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gardeza.commons.ui.fragments.RefreshableFragment;
import com.gardeza.countit.ui.ItemDetailsActivity;
import com.gardeza.countit.ui.adapters.LogEventAdapter;
import com.gardeza.inventory.R;

/**
 * Fragment that manages the list of all the events that have occurred for an item.
 *
 */
public class LogEventListFragment extends RefreshableFragment {

	// Adapter in charge of the event list
	private LogEventAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_log_event_list, container, false);
		setUiComponents(view);
		return view;
	}

	public static RefreshableFragment create() {
		return new LogEventListFragment();
	}

	/**
	 * Sets the activities components with logic.
	 */
	private void setUiComponents(View view) {
		// Initialize the views.
		ListView eventsList = (ListView) view.findViewById(R.id.lv_actions);
		mAdapter = new LogEventAdapter(getActivity().getApplicationContext(),
				((ItemDetailsActivity) getActivity()).getData());
		eventsList.setAdapter(mAdapter);
		eventsList.setEmptyView(view.findViewById(R.id.tv_empty));
	}

	@Override
	public void refresh() {
		mAdapter.setData(((ItemDetailsActivity) getActivity()).getData());
	}
}
