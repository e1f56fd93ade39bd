/*
 * Shows the starred articles that match the host search screen's current query in a list, and lets
 * the user open, share, star or mark read each one, or play or download its podcast. On resume,
 * refresh starts a background update for the query. When that finishes, loader 0 is restarted, its
 * CursorLoader queries the content provider, and onLoadFinished stores the cursor in mCursor and
 * hands it to the adapter. Context menu and star handlers move that shared cursor to the tapped
 * row, read its columns and launch tasks that change the article's state. A successful return from
 * the article pager notifies the search list and recounts unread articles.
 */
package net.soltedex.readable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import net.soltedex.readable.article.ArticleStateDatabase;
import net.soltedex.readable.asynctask.CancelledCallbackInterface;
import net.soltedex.readable.asynctask.MarkReadByArticleIdAsyncTask;
import net.soltedex.readable.asynctask.MarkStarredByArticleIdAsyncTask;
import net.soltedex.readable.asynctask.PostExecuteCallbackInterface;
import net.soltedex.readable.asynctask.RemoveReadByArticleIdAsyncTask;
import net.soltedex.readable.asynctask.RemoveStarredByArticleIdAsyncTask;
import net.soltedex.readable.asynctask.UpdateSearchStarredArticleListViewAsyncTask;
import net.soltedex.readable.asynctask.UpdateSubscriptionUnreadCountAsyncTask;
import net.soltedex.readable.search.SearchStarredArticleDatabase;
import net.soltedex.readable.settings.Settings;

/**
 * Acts as its own loader callbacks, row click listener, star click listener (onClick) and scroll
 * listener. It expects a SearchActivity as host, since onResume casts to it.
 */
public class SearchStarredArticleFragment extends Fragment implements
	LoaderManager.LoaderCallbacks<Cursor>,
	AdapterView.OnItemClickListener,
	View.OnClickListener,
	AbsListView.OnScrollListener {
	
	private ListView mSearchStarredArticleListView;
	private ArticleListViewAdapter mSearchStarredArticleListViewAdapter;
	private LinearLayout mLoadingView;
	private LinearLayout mEmptyView;
	/**
	 * Mirrors the loading view's visibility; it is written only by setRefreshing and read by
	 * isRefreshing.
	 */
	private boolean mIsRefreshing;	
	private int mCurrentTheme;
	private Theme mTheme;
	private UpdateSubscriptionUnreadCountAsyncTask mUpdateSubscriptionUnreadCountAsyncTask;
	private UpdateSearchStarredArticleListViewAsyncTask mUpdateSearchStarredArticleListViewAsyncTask;
	/**
	 * Request code used when starting the pager, checked in onActivityResult to recognize the
	 * pager's result.
	 */
	private static int FROM_ARTICLE_PAGER_ACTIVITY = 0;
	private String mUserId;
	/**
	 * Written by onScroll and read once scrolling settles in onScrollStateChanged.
	 */
	private boolean mLastItemVisible;
	/**
	 * Latest cursor delivered by the loader, also given to the adapter. Handlers move its position
	 * to the row they act on, so its position is not stable between calls.
	 */
	private Cursor mCursor;
	/**
	 * Starts empty so the first non-empty query passed to refresh always differs and triggers a
	 * load. Afterwards it is the query behind the loaded rows and is passed to the state-changing
	 * tasks.
	 */
	private String mCurrentQuery = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the empty and loading views are kept here; the list view is looked up in
		// onActivityCreated.
		FrameLayout layout = (FrameLayout)inflater.inflate(R.layout.search_starred_article_fragment, container, false);
		mEmptyView = (LinearLayout)layout.findViewById(R.id.empty_view);
		mLoadingView = (LinearLayout)layout.findViewById(R.id.loading_view);
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    mUserId = Settings.getUserId(getActivity());
		mTheme = new Theme();
		mTheme.parse(getActivity());
		mSearchStarredArticleListView = (ListView)getView().findViewById(R.id.search_starred_article_fragment_listview);
		mSearchStarredArticleListView.setBackgroundColor(mTheme.getWindowBackgroundColor());
		mSearchStarredArticleListView.setDividerHeight(0);
		mSearchStarredArticleListView.setOnItemClickListener(this);
		mSearchStarredArticleListView.setOnScrollListener(this);
		// The adapter starts with no cursor, and rows appear only once onLoadFinished swaps one
		// in. Star taps inside rows come back to this fragment's onClick.
		mSearchStarredArticleListViewAdapter = new ArticleListViewAdapter(getActivity(), null);
		mSearchStarredArticleListViewAdapter.setOnStarClickListener(this);
		mSearchStarredArticleListView.setAdapter(mSearchStarredArticleListViewAdapter);
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(mSearchStarredArticleListView);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The cast requires the host to be SearchActivity. Because refresh ignores a query equal
		// to mCurrentQuery, resuming with an unchanged query does not reload.
		SearchActivity searchActivity = (SearchActivity)getActivity();
		String query = searchActivity.getCurrentQuery();
		refresh(query);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, view, menuInfo);
	    MenuInflater inflater = getActivity().getMenuInflater();
	    inflater.inflate(R.menu.article_listview_context_menu, menu);
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The menu info position selects the row, and the shared cursor is moved there before its
		// id is read.
		mCursor.moveToPosition(info.position);
		String authority = Settings.getAuthority(getActivity());
		String articleId = mCursor.getString(mCursor.getColumnIndex("id"));
		// Exactly one item of each mark/remove pair stays visible, chosen from the article's
		// current state in ArticleStateDatabase. A read article shows only remove read and an
		// unread one only mark read; stars work the same way.
		if(ArticleStateDatabase.isRead(getActivity(), articleId, authority, mUserId)) {
		    MenuItem item = menu.findItem(R.id.article_listview_context_menu_mark_read);
		    item.setVisible(false);
		} else {
		    MenuItem item = menu.findItem(R.id.article_listview_context_menu_remove_read);
		    item.setVisible(false);
		}
		if(ArticleStateDatabase.isStarred(getActivity(), articleId, authority, mUserId)) {
		    MenuItem item = menu.findItem(R.id.article_listview_context_menu_mark_starred);
		    item.setVisible(false);
		} else {
		    MenuItem item = menu.findItem(R.id.article_listview_context_menu_remove_starred);
		    item.setVisible(false);
		}
		String audioPodcastHref = mCursor.getString(mCursor.getColumnIndex("enclosure_audio_href"));
		String videoPodcastHref = mCursor.getString(mCursor.getColumnIndex("enclosure_video_href"));
		// The podcast entry stays only when the row has an audio or a video enclosure link.
		if(TextUtils.isEmpty(audioPodcastHref) && TextUtils.isEmpty(videoPodcastHref)) {
			MenuItem item = menu.findItem(R.id.article_listview_context_menu_podcast);
			item.setVisible(false);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isHandled = false;
		String authority = Settings.getAuthority(getActivity());
	    // Every row-based case first moves mCursor to the position in the item's menu info, since
	    // other handlers may have left it elsewhere.
	    switch (item.getItemId()) {
	    	case R.id.article_listview_context_menu_open_in_browser:
		        AdapterView.AdapterContextMenuInfo openInBrowserInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		        mCursor.moveToPosition(openInBrowserInfo.position);
		        String openInBrowserHref = mCursor.getString(mCursor.getColumnIndex("href"));
		        Utils.startBrowser(getActivity(), openInBrowserHref);
		        isHandled = true;
		        break;
	    	case R.id.article_listview_context_menu_share:
		        AdapterView.AdapterContextMenuInfo shareInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		        mCursor.moveToPosition(shareInfo.position);
		        String shareTitle = mCursor.getString(mCursor.getColumnIndex("title"));
		        String shareHref = mCursor.getString(mCursor.getColumnIndex("href"));
		        Utils.startShare(getActivity(), shareTitle, shareHref, getResources().getString(R.string.title_share));
		        isHandled = true;
		        break;
	    	case R.id.article_listview_context_menu_mark_read:
		        AdapterView.AdapterContextMenuInfo markReadInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		        mCursor.moveToPosition(markReadInfo.position);
		        String markReadArticleId = mCursor.getString(mCursor.getColumnIndex("id"));
		        // Each of the four state tasks gets the article id, the fixed search subscription
		        // id, the authority, the user and the current query.
		        MarkReadByArticleIdAsyncTask markReadByArticleIdAsyncTask = new MarkReadByArticleIdAsyncTask(
		            getActivity(),
		            markReadArticleId,
		            SearchStarredArticleDatabase.SUBSCRIPTION_ID,
		            authority,
		            mUserId,
		            true
		        );
		        markReadByArticleIdAsyncTask.setQueryParam(mCurrentQuery);
		        markReadByArticleIdAsyncTask.execute("");
		        isHandled = true;
		        break;
	    	case R.id.article_listview_context_menu_remove_read:
		        AdapterView.AdapterContextMenuInfo removeReadInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		        mCursor.moveToPosition(removeReadInfo.position);
		        String removeReadArticleId = mCursor.getString(mCursor.getColumnIndex("id"));
		        RemoveReadByArticleIdAsyncTask removeReadByArticleIdAsyncTask = new RemoveReadByArticleIdAsyncTask(
		            getActivity(),
		            removeReadArticleId,
		            SearchStarredArticleDatabase.SUBSCRIPTION_ID,
		            authority,
		            mUserId,
		            true
		        );
		        removeReadByArticleIdAsyncTask.setQueryParam(mCurrentQuery);
		        removeReadByArticleIdAsyncTask.execute("");
		        isHandled = true;
		        break;
	    	case R.id.article_listview_context_menu_mark_starred:
		        AdapterView.AdapterContextMenuInfo markStarredInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		        mCursor.moveToPosition(markStarredInfo.position);
		        String markStarredArticleId = mCursor.getString(mCursor.getColumnIndex("id"));
		        MarkStarredByArticleIdAsyncTask markStarredByArticleIdAsyncTask = new MarkStarredByArticleIdAsyncTask(
		            getActivity(),
		            markStarredArticleId,
		            SearchStarredArticleDatabase.SUBSCRIPTION_ID,
		            authority,
		            mUserId,
		            true
		        );
		        markStarredByArticleIdAsyncTask.setQueryParam(mCurrentQuery);
		        markStarredByArticleIdAsyncTask.execute("");
		        isHandled = true;
		        break;
	    	case R.id.article_listview_context_menu_remove_starred:
		        AdapterView.AdapterContextMenuInfo removeStarredInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		        mCursor.moveToPosition(removeStarredInfo.position);
		        String removeStarredArticleId = mCursor.getString(mCursor.getColumnIndex("id"));
		        RemoveStarredByArticleIdAsyncTask removeStarredByArticleIdAsyncTask = new RemoveStarredByArticleIdAsyncTask(
		            getActivity(),
		            removeStarredArticleId,
		            SearchStarredArticleDatabase.SUBSCRIPTION_ID,
		            authority,
		            mUserId,
		            true
		        );
		        removeStarredByArticleIdAsyncTask.setQueryParam(mCurrentQuery);
		        removeStarredByArticleIdAsyncTask.execute("");
		        isHandled = true;
		        break;
	    	case R.id.article_listview_context_menu_podcast:
	    		AdapterView.AdapterContextMenuInfo podcastInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	    		mCursor.moveToPosition(podcastInfo.position);
	    		final String podcastTitle = mCursor.getString(mCursor.getColumnIndex("title"));
	    		final String audioPodcastType = mCursor.getString(mCursor.getColumnIndex("enclosure_audio_type"));
	    		final String audioPodcastHref = mCursor.getString(mCursor.getColumnIndex("enclosure_audio_href"));
	    		final String videoPodcastType = mCursor.getString(mCursor.getColumnIndex("enclosure_video_type"));
	    		final String videoPodcastHref = mCursor.getString(mCursor.getColumnIndex("enclosure_video_href"));
	    		// Audio wins when both enclosures exist; the video branch is used only when the
	    		// audio link is empty.
	    		if(!TextUtils.isEmpty(audioPodcastHref)) {
	    			// guessFileName derives a name from the link for the dialog message, so a link
	    			// whose path ends in ep12.mp3 shows ep12.mp3; an empty result shows no_name.
	    			String name = URLUtil.guessFileName(audioPodcastHref, null, null);
	    			if(TextUtils.isEmpty(name)) {
	    				name = "no_name";
	    			}
	    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    			builder
	    			.setTitle(getResources().getString(R.string.title_podcast))
	    			.setMessage(name)
	    			.setPositiveButton(getResources().getString(R.string.button_podcast_download), new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					// Download saves into the public Downloads directory through
	    					// Utils.downloader.
	    					Utils.downloader(getActivity(), audioPodcastHref, Environment.DIRECTORY_DOWNLOADS);
	    				}
	    			})
	    			.setNeutralButton(getResources().getString(R.string.button_podcast_play), new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					Uri uri = Uri.parse(audioPodcastHref);
	    					Intent intent = new Intent(Intent.ACTION_VIEW);
	    					MimeType mime = new MimeType();
	    					// The enclosure type is mapped to an Android MIME type, and when the
	    					// mapping is empty the play button does nothing. If no installed app
	    					// handles the type, the exception is only logged.
	    					String mimeType = mime.getAndroidMimeType(audioPodcastType);
	    					if(!TextUtils.isEmpty(mimeType)) {
	    						intent.setDataAndType(uri, mimeType);
	    						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    						try {
	    							startActivity(intent);
	    						} catch(ActivityNotFoundException e) {
	    							e.printStackTrace();
	    						}
	    					}
	    				}
	    			}).create().show();
	    		} else if(!TextUtils.isEmpty(videoPodcastHref)) {
	    			String name = URLUtil.guessFileName(videoPodcastHref, null, null);
	    			if(TextUtils.isEmpty(name)) {
	    				name = "no_name";
	    			}
	    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    			builder
	    			.setTitle(getResources().getString(R.string.title_podcast))
	    			.setMessage(name)
	    			.setPositiveButton(getResources().getString(R.string.button_podcast_download), new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					Utils.downloader(getActivity(), videoPodcastHref, Environment.DIRECTORY_DOWNLOADS);
	    				}
	    			})
	    			.setNeutralButton(getResources().getString(R.string.button_podcast_play), new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					Uri uri = Uri.parse(videoPodcastHref);
	    					Intent intent = new Intent(Intent.ACTION_VIEW);
	    					MimeType mime = new MimeType();
	    					String mimeType = mime.getAndroidMimeType(videoPodcastType);
	    					if(!TextUtils.isEmpty(mimeType)) {
	    						intent.setDataAndType(uri, mimeType);
	    						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    						try {
	    							startActivity(intent);
	    						} catch(ActivityNotFoundException e) {
	    							e.printStackTrace();
	    						}
	    					}
	    				}
	    			}).setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();
	    				}
	    			})
	    			.create().show();
	    		}
	    		isHandled = true;
	    		break;
	    	default:
	    		// Items not from this menu go to the default handling, whose result is returned.
	    		isHandled = super.onContextItemSelected(item);
	    }
	    return isHandled;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		CursorLoader loader = null;
		// The arguments come from refresh's post-execute callback: user_id, with reset set to
		// true. With no user id, no loader is built, the loading view is hidden and null is
		// returned.
		String userId = bundle.getString("user_id");
		if(TextUtils.isEmpty(userId)) {
			setRefreshing(false);
		} else {
			String authority = Settings.getAuthority(getActivity());
			boolean reset = bundle.getBoolean("reset", false);
			// Reset clears the adapter first, so rows from the previous query vanish while the new
			// query loads.
			if(reset) {
				mSearchStarredArticleListViewAdapter.swapCursor(null);
				mSearchStarredArticleListViewAdapter.notifyDataSetInvalidated();
			}
			// Only the query is URI-encoded, so a query of a b is sent as a%20b; the user id and
			// subscription id are concatenated as they are.
			Uri uri = Uri.parse("content://" + authority + "/search_starred_article?subscriptionId=" + SearchStarredArticleDatabase.SUBSCRIPTION_ID + "&userId=" + userId + "&query=" + Uri.encode(mCurrentQuery));
			loader = new CursorLoader(getActivity(), uri, null, null, null, null);
		}
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor fails the instanceof test, so both null and zero rows show the empty view;
		// one or more rows hide it.
		if((cursor instanceof Cursor) && (cursor.getCount() >= 1)) {
			if(mEmptyView instanceof LinearLayout) {
				mEmptyView.setVisibility(View.GONE);
			}
		} else {
			if(mEmptyView instanceof LinearLayout) {
				mEmptyView.setVisibility(View.VISIBLE);
			}
		}
		// Kept so the menu and star handlers can read rows from it.
		mCursor = cursor;
		if(loader.isReset()) {
			if(mSearchStarredArticleListViewAdapter instanceof ArticleListViewAdapter) {
				mSearchStarredArticleListViewAdapter.swapCursor(null);
			}
		}
		if(mSearchStarredArticleListViewAdapter instanceof ArticleListViewAdapter) {
			mSearchStarredArticleListViewAdapter.swapCursor(cursor);
		}
		// Loading ends here even for an empty result.
		setRefreshing(false);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if(mSearchStarredArticleListViewAdapter instanceof ArticleListViewAdapter) {
			mSearchStarredArticleListViewAdapter.swapCursor(null);
		}
	}
	
	/**
	 * Empty queries and the query already loaded are ignored. Otherwise any running update task is
	 * cancelled without its cancel callback, the loading view is shown and a new update task runs
	 * for the query. On success its callback restarts loader 0 with reset, ending in
	 * onLoadFinished hiding the loading view, while a cancellation just hides it.
	 */
	public void refresh(String query) {
		if(TextUtils.isEmpty(query)) {
			return;
		}
		if(query.equals(mCurrentQuery)) {
			return;
		}
		// Set before the task starts because onCreateLoader builds its URI from mCurrentQuery, not
		// from the task's own copy of the query.
		mCurrentQuery = query;
		if((mUpdateSearchStarredArticleListViewAsyncTask instanceof UpdateSearchStarredArticleListViewAsyncTask) &&
			(mUpdateSearchStarredArticleListViewAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {
			// Its cancel callback would run after the new task starts and hide its loading view.
			mUpdateSearchStarredArticleListViewAsyncTask.setCancelledCallback(null);
			mUpdateSearchStarredArticleListViewAsyncTask.cancel(true);
		}
		setRefreshing(true);
		String authority = Settings.getAuthority(getActivity());
		mUpdateSearchStarredArticleListViewAsyncTask = new UpdateSearchStarredArticleListViewAsyncTask(
			getActivity(),
			authority,
			mUserId,
			query
		);
		mUpdateSearchStarredArticleListViewAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {
			@Override
			public void onUpdateUi(Bundle extras) {
				int loaderId = 0;
				Bundle args = new Bundle();
				args.putString("user_id", mUserId);
				args.putBoolean("reset", true);
				// Once the fragment is no longer added there is no loader manager to use, so the
				// reload is skipped.
				if(isAdded()) {
					getLoaderManager().restartLoader(loaderId, args, SearchStarredArticleFragment.this);
				}
			}
		});
		mUpdateSearchStarredArticleListViewAsyncTask.setCancelledCallback(new CancelledCallbackInterface() {
			@Override
			public void onUpdateUi() {
				setRefreshing(false);
			}
		});
		mUpdateSearchStarredArticleListViewAsyncTask.execute("");
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The pager gets the search subscription id, the query as its title and the tapped
		// position; its result comes back to onActivityResult.
		Intent intent = new Intent(getActivity(), ArticleViewPagerActivity.class);
		intent.putExtra("user_id", mUserId);
		intent.putExtra("subscription_id", SearchStarredArticleDatabase.SUBSCRIPTION_ID);
		intent.putExtra("subscription_title", mCurrentQuery);
		intent.putExtra("current_position", position);
	    // SINGLE_TOP reuses a pager already at the top of the task instead of stacking a new one.
	    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, FROM_ARTICLE_PAGER_ACTIVITY);
	}
	
	/**
	 * Changes take effect only after onCreateView has found the loading view; before that, neither
	 * the view nor mIsRefreshing changes.
	 */
	public void setRefreshing(boolean isRefreshing) {
		if(mLoadingView instanceof LinearLayout) {
			if(isRefreshing) {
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
	
	@Override
	public void onClick(View view) {
		// The clicked view is the star's square area in a row. Its parent holds the star image,
		// and its tag must hold an Integer row position or the cast fails.
		SquareLayoutForListView squareLayoutForListView = (SquareLayoutForListView)view;
		RelativeLayout relativeLayout = (RelativeLayout)squareLayoutForListView.getParent();
		ImageView imageViewStar = (ImageView)relativeLayout.findViewById(R.id.article_listview_item_star);
		int position = (Integer)squareLayoutForListView.getTag();
		mCursor.moveToPosition(position);
		String authority = Settings.getAuthority(getActivity());
		String articleId = mCursor.getString(mCursor.getColumnIndex("id"));
		// The icon is switched right away, before the background task updates the database, so the
		// row reflects the tap at once.
		if(ArticleStateDatabase.isStarred(getActivity(), articleId, authority, mUserId)) {
			imageViewStar.setImageResource(mTheme.getArticleListViewStarredIcon());
			RemoveStarredByArticleIdAsyncTask removeStarredByArticleIdAsyncTask = new RemoveStarredByArticleIdAsyncTask(
			    getActivity(),
			    articleId,
			    SearchStarredArticleDatabase.SUBSCRIPTION_ID,
			    authority,
			    mUserId,
			    true
			);
			removeStarredByArticleIdAsyncTask.setQueryParam(mCurrentQuery);
			removeStarredByArticleIdAsyncTask.execute("");
		} else {
			imageViewStar.setImageResource(mTheme.getArticleListViewStarredOnIcon());
			MarkStarredByArticleIdAsyncTask markStarredByArticleIdAsyncTask = new MarkStarredByArticleIdAsyncTask(
			    getActivity(),
			    articleId,
			    SearchStarredArticleDatabase.SUBSCRIPTION_ID,
			    authority,
			    mUserId,
			    true
			);
			markStarredByArticleIdAsyncTask.setQueryParam(mCurrentQuery);
			markStarredByArticleIdAsyncTask.execute("");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful return from the pager counts; other request codes or results change
		// nothing.
		if(requestCode == FROM_ARTICLE_PAGER_ACTIVITY && resultCode == Activity.RESULT_OK) {
			String authority = Settings.getAuthority(getActivity());
			// The search list for this query is told about changes made in the pager, then unread
			// counts are recomputed in the background.
			ArticleStateDatabase.notifyChangeForSearchList(
			    getActivity(),
			    SearchStarredArticleDatabase.SUBSCRIPTION_ID,
			    authority,
			    mUserId,
			    mCurrentQuery
			);
			// In view mode VIEW_ALL the list scrolls to the article the pager was last showing. It
			// falls back to the first row if the extra is missing.
			if(Settings.getView(getActivity()) == Settings.VIEW_ALL) {
				int position = intent.getIntExtra("CURRENT_POSITION", 0);
				mSearchStarredArticleListView.setSelection(position);
			}
			mUpdateSubscriptionUnreadCountAsyncTask = new UpdateSubscriptionUnreadCountAsyncTask(getActivity(), authority, mUserId);
			mUpdateSubscriptionUnreadCountAsyncTask.execute("");
		}
	}
	
	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True when at most one row lies below the visible ones: with the first at 10, 5 visible
		// and 16 in total, 15 >= 15 holds. An empty list never counts.
		mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		// The end-of-list check runs only once scrolling stops, not on every scroll callback.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if(mLastItemVisible) {
				onLastItemVisible();
			}
		}
	}
	
	private void onLastItemVisible() {
	}
	
}
