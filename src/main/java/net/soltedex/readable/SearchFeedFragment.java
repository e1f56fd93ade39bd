/*
 * Shows feed search results in a list and lets the user open a feed in a browser or subscribe to
 * it. On resume it takes the host activity's query and passes it to refresh, which runs a
 * background task to update the stored search results and then restarts loader 0 with a reset
 * flag. onCreateLoader builds a content URI from the authority, user id and mCurrentQuery, and
 * onLoadFinished swaps the returned cursor into the adapter, toggles the empty view and hides the
 * loading view. The same cursor is kept in mCursor so that row clicks and add-button clicks can
 * read the clicked row by position. subscribe marks a row as updating in SearchFeedDatabase before
 * its task runs and clears the mark when the task finishes or is cancelled.
 */
package net.soltedex.readable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import net.soltedex.readable.asynctask.CancelledCallbackInterface;
import net.soltedex.readable.asynctask.PostExecuteCallbackInterface;
import net.soltedex.readable.asynctask.PreExecuteCallbackInterface;
import net.soltedex.readable.asynctask.SubscribeFeedAsyncTask;
import net.soltedex.readable.asynctask.UpdateSearchFeedListViewAsyncTask;
import net.soltedex.readable.search.SearchFeedDatabase;
import net.soltedex.readable.settings.Settings;

public class SearchFeedFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener {
	private ListView mSearchFeedListView;
	private SearchFeedListViewAdapter mSearchFeedListViewAdapter;

	private LinearLayout mLoadingView;

	private Cursor mCursor;

	private boolean mIsRefreshing;

	private Theme mTheme;

	private String mUserId;

	/**
	 * Starts empty, so the first non-empty query always counts as new. onCreateLoader reads it
	 * into the URI, so refresh sets it before the task that later restarts the loader.
	 */
	private String mCurrentQuery = "";

	private UpdateSearchFeedListViewAsyncTask mUpdateSearchFeedListViewAsyncTask;

	/**
	 * Written by onScroll and read by onScrollStateChanged, so the end-of-list check runs only
	 * once scrolling stops.
	 */
	private boolean mLastItemVisible;

	private LinearLayout mEmptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.search_feed_fragment, container, false);

		mEmptyView = (LinearLayout) layout.findViewById(R.id.empty_view);
		mLoadingView = (LinearLayout) layout.findViewById(R.id.loading_view);

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// refresh sends this user id to the update task and the loader bundle, and onResume always
		// runs after this method.
		mUserId = Settings.getUserId(getActivity());

		mTheme = new Theme();
		mTheme.parse(getActivity());

		mSearchFeedListView = (ListView) getView().findViewById(R.id.search_feed_fragment_listview);
		mSearchFeedListView.setBackgroundColor(mTheme.getWindowBackgroundColor());
		mSearchFeedListView.setDividerHeight(0);
		mSearchFeedListView.setOnItemClickListener(this);
		mSearchFeedListView.setOnScrollListener(this);

		// The adapter starts with no cursor until the first load finishes. This fragment is the
		// add-button listener, so onClick receives each button with its row position as the tag.
		mSearchFeedListViewAdapter = new SearchFeedListViewAdapter(getActivity(), null);
		mSearchFeedListViewAdapter.setOnAddButtonClickListener(this);
		mSearchFeedListView.setAdapter(mSearchFeedListViewAdapter);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The cast requires the host to be a SearchActivity. An unchanged query makes refresh
		// return early, so resuming does not run the same search again.
		SearchActivity searchActivity = (SearchActivity) getActivity();
		String query = searchActivity.getCurrentQuery();
		refresh(query);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Stays null when the bundle has no user id, and then the loading view is hidden because
		// no load will follow.
		Loader<Cursor> loader  = null;

		String userId = bundle.getString("user_id");
		if (TextUtils.isEmpty(userId)) {
			setRefreshing(false);

		} else {
			String authority = Settings.getAuthority(getActivity());

			// refresh always passes reset=true, which clears the old query's rows right away
			// instead of leaving them visible until the new cursor arrives.
			boolean reset = bundle.getBoolean("reset", false);
			if (reset) {
				mSearchFeedListViewAdapter.swapCursor(null);
				mSearchFeedListViewAdapter.notifyDataSetInvalidated();
			}

			// search_feed/left_join_subscription
			String uriString = "content://" + authority + "/search_feed?"
					+ "userId=" + userId
					+ "&method=left_join_subscription"
					+ "&query=" + Uri.encode(mCurrentQuery);
			// Uri.encode escapes the query, so a query such as "a&b" becomes "a%26b" and cannot
			// split into a second URI parameter.
			Uri uri = Uri.parse(uriString);

			// Now create and return a CursorLoader that will take care of
			// creating a Cursor for the data being displayed.
			loader = new CursorLoader(getActivity(), uri, null, null, null, null);
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor and a cursor with zero rows both show the empty view.
		if (cursor instanceof Cursor && 1 <= cursor.getCount()) {
			if (mEmptyView instanceof LinearLayout) {
				mEmptyView.setVisibility(View.GONE);
			}

		} else {
			if (mEmptyView instanceof LinearLayout) {
				mEmptyView.setVisibility(View.VISIBLE);
			}
		}

		// Kept for the click handlers, whose list positions match this cursor's rows because the
		// adapter is backed by the same cursor.
		mCursor = cursor;

		if (loader.isReset()) {
			if (mSearchFeedListViewAdapter instanceof SearchFeedListViewAdapter) {
				mSearchFeedListViewAdapter.swapCursor(null);
			}
		}

		if (mSearchFeedListViewAdapter instanceof SearchFeedListViewAdapter) {
			mSearchFeedListViewAdapter.swapCursor(cursor);
		}

		// Ends the loading state that refresh started.
		setRefreshing(false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mSearchFeedListViewAdapter instanceof SearchFeedListViewAdapter) {
			mSearchFeedListViewAdapter.swapCursor(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String htmlUrl;
		String url;
		String _id;
		String title;
		
		// Moves the shared cursor, so the column reads below take the clicked row's values.
		mCursor.moveToPosition(position);

		htmlUrl  = mCursor.getString(mCursor.getColumnIndex("html_url"));
		url      = mCursor.getString(mCursor.getColumnIndex("url"));
		_id      = mCursor.getString(mCursor.getColumnIndex("_id"));
		title    = mCursor.getString(mCursor.getColumnIndex("title"));

		// A non-null subscription_url sends the click straight to the browser, using html_url when
		// present and url otherwise. Other rows get a dialog offering to open or to subscribe.
		if (!mCursor.isNull(mCursor.getColumnIndex("subscription_url"))) {
			if (!TextUtils.isEmpty(htmlUrl)) {
				Utils.startBrowser(getActivity(), htmlUrl);

			} else {
				Utils.startBrowser(getActivity(), url);
			}

		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setItems(R.array.search_feed_listview_action_entry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the index into the dialog's string-array entries: 0 opens
							// the feed in the browser, 1 subscribes.
							switch (which) {
							case 0:
								if (!TextUtils.isEmpty(htmlUrl)) {
									Utils.startBrowser(getActivity(), htmlUrl);

								} else {
									Utils.startBrowser(getActivity(), url);
								}
								break;

							case 1:
								subscribe(_id, title, url);
								break;

							default: break;
							}
						}
					})
					.create()
					.show();
		}
	}

	/**
	 * Both the view and mIsRefreshing are left unchanged when the loading view does not exist yet,
	 * for example before onCreateView runs.
	 */
	public void setRefreshing(final boolean isRefreshing) {
		if (mLoadingView instanceof LinearLayout) {
			if (isRefreshing) {
				mLoadingView.setVisibility(View.VISIBLE);
				mIsRefreshing = true;

			} else {
				mLoadingView.setVisibility(View.GONE);
				mIsRefreshing = false;
			}
		}
	}

	public boolean isRefreshing() {
		return mIsRefreshing;
	}

	public void refresh(String query) {
		// Empty or repeated queries are ignored. For example, after a search for "news",
		// refresh("news") does nothing, while refresh("tech") starts a new search.
		if (!TextUtils.isEmpty(query) && !query.equals(mCurrentQuery)) {
			mCurrentQuery = query;

			if (mUpdateSearchFeedListViewAsyncTask instanceof UpdateSearchFeedListViewAsyncTask
					&& (mUpdateSearchFeedListViewAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
				// Its cancel callback would run after the new task starts and hide its loading view.
				mUpdateSearchFeedListViewAsyncTask.setCancelledCallback(null);
				mUpdateSearchFeedListViewAsyncTask.cancel(true);
			}

			setRefreshing(true);

			// Run the task that updates the search feed list, then reload it.
			String authority = Settings.getAuthority(getActivity());
			// Each call builds a new task, because an AsyncTask can be executed only once.
			mUpdateSearchFeedListViewAsyncTask = new UpdateSearchFeedListViewAsyncTask(getActivity(), authority, mUserId, query);
			mUpdateSearchFeedListViewAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {
				@Override
				public void onUpdateUi(Bundle bundle) {
					// getLoaderManager must not be called once the fragment is detached, because
					// the task may finish after the user has left.
					if (isAdded()) {
						int id = 0;
						Bundle restartLoaderBundle = new Bundle();
						restartLoaderBundle.putString("user_id", mUserId);
						restartLoaderBundle.putBoolean("reset", true);
						if (isAdded()) {
							// restartLoader drops any running loader with id 0 and calls
							// onCreateLoader again with this bundle, which picks up the new
							// mCurrentQuery.
							getLoaderManager().restartLoader(id, restartLoaderBundle, SearchFeedFragment.this);
						}
					}
				}
			});
			// Only the current task keeps this callback, because refresh removes it from any
			// running task before cancelling that task.
			mUpdateSearchFeedListViewAsyncTask.setCancelledCallback(new CancelledCallbackInterface() {
				@Override
				public void onUpdateUi() {
					setRefreshing(false);
				}
			});
			mUpdateSearchFeedListViewAsyncTask.execute("");
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.search_feed_listview_item_add:
			// bindView in the adapter stores the row's cursor position as the button's tag.
			int position = (Integer) view.getTag();

			mCursor.moveToPosition(position);

			String url = mCursor.getString(mCursor.getColumnIndex("url"));
			String id  = mCursor.getString(mCursor.getColumnIndex("_id"));
			String title = mCursor.getString(mCursor.getColumnIndex("title"));

			subscribe(id, title, url);
			break;

		default:
			break;
		}
	}

	/**
	 * The pre-execute callback marks the row as updating, so the adapter swaps its add button for
	 * a progress bar. The post-execute and cancel callbacks clear that mark, and cancelling also
	 * calls notifyChange so the list reloads.
	 */
	private void subscribe(
			final String id,
			final String feedTitle,
			final String feedUrl) {

		String authority = Settings.getAuthority(getActivity());
		SubscribeFeedAsyncTask subscribeFeedAsyncTask = new SubscribeFeedAsyncTask(getActivity(), feedTitle, feedUrl, authority, mUserId);
		subscribeFeedAsyncTask.setPreExecuteCallback(new PreExecuteCallbackInterface() {
			@Override
			public void onUpdateUi() {
				String authority = Settings.getAuthority(getActivity());
				SearchFeedDatabase.setUpdating(getActivity(), true, id, authority, mUserId);
			}
		});
		subscribeFeedAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {
			@Override
			public void onUpdateUi(Bundle bundle) {
				String authority = Settings.getAuthority(getActivity());
				SearchFeedDatabase.setUpdating(getActivity(), false, id, authority, mUserId);

				// getResources needs an attached fragment, so the toast is skipped if the user has
				// left.
				if (isAdded()) {
					String message = String.format(getResources().getString(R.string.message_add_subscription), feedTitle);
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				}
			}
		});
		subscribeFeedAsyncTask.setCancelledCallback(new CancelledCallbackInterface() {
			@Override
			public void onUpdateUi() {
				String authority = Settings.getAuthority(getActivity());
				SearchFeedDatabase.setUpdating(getActivity(), false, id, authority, mUserId);
				SearchFeedDatabase.notifyChange(getActivity(), authority, mUserId);
			}
		});
		subscribeFeedAsyncTask.execute("");
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True when the visible range reaches within one row of the end. For example, first 10,
		// visible 9, total 20 gives 19 >= 19, which is true. An empty list always gives false.
		mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && mLastItemVisible) {
			onLastItemVisible();
		}
	}

	public void onLastItemVisible() {
	}
}
