package com.handmark.pulltorefresh.extras.listfragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Stand-in for the PullToRefresh library's extras module, which is not served as an artifact;
 * written for this app from its callers and the library's public API.
 *
 * A support ListFragment whose list is a PullToRefreshListView. The standard ListFragment layout
 * is kept, so setListShown and setListShownNoAnimation still switch between the progress
 * indicator and the list. Only the plain ListView is swapped for the pull-to-refresh one, whose
 * inner ListView carries android.R.id.list and is therefore what getListView returns.
 */
public class PullToRefreshListFragment extends ListFragment {
	private PullToRefreshListView mPullToRefreshListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);

		ListView listView = (ListView) layout.findViewById(android.R.id.list);
		ViewGroup listContainer = (ViewGroup) listView.getParent();
		int index = listContainer.indexOfChild(listView);
		listContainer.removeViewAt(index);

		mPullToRefreshListView = new PullToRefreshListView(inflater.getContext());
		listContainer.addView(mPullToRefreshListView, index, listView.getLayoutParams());

		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mPullToRefreshListView = null;
	}

	/**
	 * Null before onCreateView and after onDestroyView.
	 */
	public final PullToRefreshListView getPullToRefreshListView() {
		return mPullToRefreshListView;
	}
}
