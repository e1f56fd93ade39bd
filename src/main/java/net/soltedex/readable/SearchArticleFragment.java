/*
 * Shows the articles that match a search query as a list, and lets the user open, share, mark read
 * or starred, or play and download podcast enclosures of each one. When the host SearchActivity's
 * query changes, refresh runs an update task, and its completion restarts a CursorLoader whose
 * content URI carries the query; onLoadFinished then hands the cursor to the list adapter and
 * switches the empty and loading views. That cursor is kept in mCursor and shared by the context
 * menu, the star button handler and the item actions, each of which first moves it to the row's
 * position. State changes go through async tasks that take the same "search_article" subscription
 * id and the current query, and returning from the article pager sends a change notification and
 * recounts unread articles.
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
import net.soltedex.readable.asynctask.UpdateSearchArticleListViewAsyncTask;
import net.soltedex.readable.asynctask.UpdateSubscriptionUnreadCountAsyncTask;
import net.soltedex.readable.settings.Settings;

public class SearchArticleFragment extends Fragment implements 
                                                              LoaderManager.LoaderCallbacks<Cursor>,
                                                              AdapterView.OnItemClickListener,
                                                              View.OnClickListener,
                                                              AbsListView.OnScrollListener {
    /**
     * Request code for the article pager; onActivityResult acts only on results that carry this
     * value.
     */
    private static final int FROM_ARTICLE_PAGER_ACTIVITY = 0;
    
    /**
     * Kept so that a newer refresh can find a task that is still running and cancel it before
     * starting a new one.
     */
    private UpdateSearchArticleListViewAsyncTask mUpdateSearchArticleListViewAsyncTask;
    private UpdateSubscriptionUnreadCountAsyncTask mUpdateSubscriptionUnreadCountAsyncTask;
    
    private LinearLayout mEmptyView;
    private LinearLayout mLoadingView;
    
    /**
     * The last cursor delivered by the loader, also held by the adapter; row positions from the
     * list index straight into it, so it must stay the same cursor the adapter shows.
     */
    private Cursor mCursor;
    private ListView mSearchArticleListView;
    private ArticleListViewAdapter mSearchArticleListViewAdapter;
    
    /**
     * Starts empty so that the first non-empty query passed to refresh always counts as a change
     * and starts a load.
     */
    private String mCurrentQuery = "";
    private String mUserId;
    
    private Theme mTheme;
    
    /**
     * Set by onScroll and read by onScrollStateChanged once scrolling stops.
     */
    private boolean mLastItemVisible;
    /**
     * Mirrors the loading view's visibility as last set by setRefreshing.
     */
    private boolean mIsRefreshing;
    
    public SearchArticleFragment() {}    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        // Only the empty and loading views are looked up here; the list view is found in
        // onActivityCreated, after getView() returns this layout.
        FrameLayout layout = (FrameLayout)inflater.inflate(R.layout.search_article_fragment, container, false);
        
        mEmptyView = (LinearLayout)layout.findViewById(R.id.empty_view);
        mLoadingView = (LinearLayout)layout.findViewById(R.id.loading_view);
        
        return layout;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The user id is read once; every loader URI, state task and pager intent from this
        // fragment uses this cached value.
        mUserId = Settings.getUserId(getActivity());
        
        mTheme = new Theme();
        mTheme.parse(getActivity());
        
        mSearchArticleListView = (ListView)getView().findViewById(R.id.search_article_fragment_listview);
        
        mSearchArticleListView.setBackgroundColor(mTheme.getWindowBackgroundColor());
        // A divider height of zero removes the gaps between rows, so the rows sit directly on the
        // themed background.
        mSearchArticleListView.setDividerHeight(0);
        
        mSearchArticleListView.setOnItemClickListener(this);
        mSearchArticleListView.setOnScrollListener(this);
        
        // The adapter starts with no cursor; onLoadFinished supplies one once the first load
        // completes.
        mSearchArticleListViewAdapter = new ArticleListViewAdapter(getActivity(), null);
        // Star taps in each row are sent to this fragment's onClick, which reads the row position
        // from the tapped view's tag.
        mSearchArticleListViewAdapter.setOnStarClickListener(this);
        mSearchArticleListView.setAdapter(mSearchArticleListViewAdapter);
        
        // Long-presses on rows then call onCreateContextMenu with an AdapterContextMenuInfo that
        // holds the row position.
        registerForContextMenu(mSearchArticleListView);
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        SearchActivity searchActivity = (SearchActivity)getActivity();
        String query = searchActivity.getCurrentQuery();
        
        // Because refresh ignores a query equal to mCurrentQuery, resuming with an unchanged query
        // does not reload the list.
        refresh(query);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        // The full menu is inflated first, and then the entries that do not fit this article are
        // hidden, so each read or starred pair shows only one action.
        getActivity().getMenuInflater().inflate(R.menu.article_listview_context_menu, menu);
        
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        // The long-pressed row's position indexes straight into the shared cursor, so the columns
        // read below belong to that article.
        mCursor.moveToPosition(adapterContextMenuInfo.position);
        
        String authority = Settings.getAuthority(getActivity());
        String articleId = mCursor.getString(mCursor.getColumnIndex("id"));
        
        // If the article is already read, "mark read" is hidden and "remove read" stays; otherwise
        // the reverse happens. The starred pair below follows the same rule.
        if (ArticleStateDatabase.isRead(getActivity(), articleId, authority, mUserId)) {
            MenuItem menuItem = menu.findItem(R.id.article_listview_context_menu_mark_read);
            menuItem.setVisible(false);
        } else {
            MenuItem menuItem = menu.findItem(R.id.article_listview_context_menu_remove_read);
            menuItem.setVisible(false);
        }
        
        if (ArticleStateDatabase.isStarred(getActivity(), articleId, authority, mUserId)) {
            MenuItem menuItem = menu.findItem(R.id.article_listview_context_menu_mark_starred);
            menuItem.setVisible(false);
        } else {
            MenuItem menuItem = menu.findItem(R.id.article_listview_context_menu_remove_starred);
            menuItem.setVisible(false);
        }
        
        String podcastAudioHref = mCursor.getString(mCursor.getColumnIndex("enclosure_audio_href"));
        String podcastVideoHref = mCursor.getString(mCursor.getColumnIndex("enclosure_video_href"));
        
        // The podcast entry stays visible when either enclosure link is non-empty;
        // TextUtils.isEmpty treats null and "" alike.
        if (TextUtils.isEmpty(podcastAudioHref) == true &&
            TextUtils.isEmpty(podcastVideoHref) == true) {
            MenuItem menuItem = menu.findItem(R.id.article_listview_context_menu_podcast);
            menuItem.setVisible(false);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // True tells the framework the item was handled; only the default branch takes the result
        // from super.
        boolean ret = true;
        
        String authority = Settings.getAuthority(getActivity());
        
        switch(menuItem.getItemId()) {
            case R.id.article_listview_context_menu_open_in_browser:
                {
                    AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
                    
                    // Each case moves the shared cursor to the row the menu was opened on before
                    // reading its columns, because other handlers may have left it on another row.
                    mCursor.moveToPosition(adapterContextMenuInfo.position);
                    
                    String href = mCursor.getString(mCursor.getColumnIndex("href"));
                    
                    Utils.startBrowser(getActivity(), href);
                }
                break;
                
            case R.id.article_listview_context_menu_share:
                {
                    AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
                    
                    mCursor.moveToPosition(adapterContextMenuInfo.position);
                    
                    String title = mCursor.getString(mCursor.getColumnIndex("title"));
                    String href = mCursor.getString(mCursor.getColumnIndex("href"));
                    
                    Utils.startShare(getActivity(), title, href, getResources().getString(R.string.title_share));
                }
                break;
                
            case R.id.article_listview_context_menu_mark_read:
                {
                    AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
                    
                    mCursor.moveToPosition(adapterContextMenuInfo.position);
                    
                    String articleId = mCursor.getString(mCursor.getColumnIndex("id"));
                    
                    // The "search_article" id and the query passed through setQueryParam go with
                    // the change, so it can be tied to this search list; the trailing true is
                    // passed the same way in every state task here.
                    MarkReadByArticleIdAsyncTask markReadByArticleIdAsyncTask = new MarkReadByArticleIdAsyncTask(getActivity(),
                                                                                                                 articleId,
                                                                                                                 "search_article",
                                                                                                                 authority,
                                                                                                                 mUserId,
                                                                                                                 true);
                    markReadByArticleIdAsyncTask.setQueryParam(mCurrentQuery);
                    // execute runs off the UI thread; this method returns at once and the menu
                    // closes before the change is stored.
                    markReadByArticleIdAsyncTask.execute("");
                }
                break;
                
            case R.id.article_listview_context_menu_remove_read:
                {
                    AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
                    
                    mCursor.moveToPosition(adapterContextMenuInfo.position);
                    
                    String articleId = mCursor.getString(mCursor.getColumnIndex("id"));
                    
                    RemoveReadByArticleIdAsyncTask removeReadByArticleIdAsyncTask = new RemoveReadByArticleIdAsyncTask(getActivity(),
                                                                                                                       articleId,
                                                                                                                       "search_article",
                                                                                                                       authority,
                                                                                                                       mUserId,
                                                                                                                       true);
                    removeReadByArticleIdAsyncTask.setQueryParam(mCurrentQuery);
                    removeReadByArticleIdAsyncTask.execute("");
                }
                break;
                
            case R.id.article_listview_context_menu_mark_starred:
                {
                    AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
                    
                    mCursor.moveToPosition(adapterContextMenuInfo.position);
                    
                    String articleId = mCursor.getString(mCursor.getColumnIndex("id"));
                    
                    MarkStarredByArticleIdAsyncTask markStarredByArticleIdAsyncTask = new MarkStarredByArticleIdAsyncTask(getActivity(),
                                                                                                                          articleId,
                                                                                                                          "search_article",
                                                                                                                          authority,
                                                                                                                          mUserId,
                                                                                                                          true);
                    markStarredByArticleIdAsyncTask.setQueryParam(mCurrentQuery);
                    markStarredByArticleIdAsyncTask.execute("");
                }
                break;
                
            case R.id.article_listview_context_menu_remove_starred:
                {
                    AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
                    
                    mCursor.moveToPosition(adapterContextMenuInfo.position);
                    
                    String articleId = mCursor.getString(mCursor.getColumnIndex("id"));
                    
                    RemoveStarredByArticleIdAsyncTask removeStarredByArticleIdAsyncTask = new RemoveStarredByArticleIdAsyncTask(getActivity(),
                                                                                                                                articleId,
                                                                                                                                "search_article",
                                                                                                                                authority,
                                                                                                                                mUserId,
                                                                                                                                true);
                    removeStarredByArticleIdAsyncTask.setQueryParam(mCurrentQuery);
                    removeStarredByArticleIdAsyncTask.execute("");
                }
                break;
                
            case R.id.article_listview_context_menu_podcast:
                {
                    AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
                    
                    mCursor.moveToPosition(adapterContextMenuInfo.position);
                    
                    mCursor.getString(mCursor.getColumnIndex("title"));
                    
                    final String podcastAudioType = mCursor.getString(mCursor.getColumnIndex("enclosure_audio_type"));
                    final String podcastAudioHref = mCursor.getString(mCursor.getColumnIndex("enclosure_audio_href"));
                    
                    final String podcastVideoType = mCursor.getString(mCursor.getColumnIndex("enclosure_video_type"));
                    final String podcastVideoHref = mCursor.getString(mCursor.getColumnIndex("enclosure_video_href"));
                    
                    // An audio enclosure takes priority: the video branch runs only when the audio
                    // link is empty.
                    if (TextUtils.isEmpty(podcastAudioHref) == false) {
                        // With null content disposition and mime type, the file name is guessed
                        // from the URL alone and is shown as the dialog message; "no_name" stands
                        // in when nothing can be derived.
                        String name = URLUtil.guessFileName(podcastAudioHref, null, null);
                        
                        if (TextUtils.isEmpty(name) == true) {
                            name = "no_name";
                        }
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getResources().getString(R.string.title_podcast))
                               .setMessage(name)
                               .setPositiveButton(getResources().getString(R.string.button_podcast_download), new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {
                                       // Downloads go to the public Downloads directory name given
                                       // by Environment.DIRECTORY_DOWNLOADS.
                                       Utils.downloader(getActivity(), podcastAudioHref, Environment.DIRECTORY_DOWNLOADS);
                                   }
                               })
                               .setNeutralButton(getResources().getString(R.string.button_podcast_play), new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {
                                       Uri uri = Uri.parse(podcastAudioHref);
                                       Intent intent = new Intent(Intent.ACTION_VIEW);
                                       MimeType mimeType = new MimeType();
                                       // The enclosure's declared type is mapped to a type that
                                       // Android understands; if the mapping comes back empty, no
                                       // intent is started and the tap does nothing.
                                       final String type = mimeType.getAndroidMimeType(podcastAudioType);
                                       
                                       if (TextUtils.isEmpty(type) == false) {
                                           intent.setDataAndType(uri, type);
                                           // FLAG_ACTIVITY_NEW_TASK starts the player in its own
                                           // task rather than on top of the search activity's
                                           // stack.
                                           intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                           
                                           try {
                                               startActivity(intent);
                                           }catch(ActivityNotFoundException e) {
                                               // When no installed app can handle the type and URI,
                                               // the exception is only logged, and the user sees
                                               // nothing.
                                               e.printStackTrace();
                                           }
                                       }
                                   }
                               })
                               .create().show();
                    }else if (TextUtils.isEmpty(podcastVideoHref) == false) {
                        // The same steps as the audio branch, applied to the video enclosure and
                        // its type.
                        String name = URLUtil.guessFileName(podcastVideoHref, null, null);
                        
                        if (TextUtils.isEmpty(name) == true) {
                            name = "no_name";
                        }
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getResources().getString(R.string.title_podcast))
                               .setMessage(name)
                               .setPositiveButton(getResources().getString(R.string.button_podcast_download), new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {
                                       Utils.downloader(getActivity(), podcastVideoHref, Environment.DIRECTORY_DOWNLOADS);
                                   }
                               })
                               .setNeutralButton(getResources().getString(R.string.button_podcast_play), new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {
                                       Uri uri = Uri.parse(podcastVideoHref);
                                       Intent intent = new Intent(Intent.ACTION_VIEW);
                                       MimeType mimeType = new MimeType();
                                       final String type = mimeType.getAndroidMimeType(podcastVideoType);
                                       
                                       if (TextUtils.isEmpty(type) == false) {
                                           intent.setDataAndType(uri, type);
                                           intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                           
                                           try {
                                               startActivity(intent);
                                           }catch(ActivityNotFoundException e) {
                                               e.printStackTrace();
                                           }
                                       }
                                   }
                               })
                               .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {
                                       dialog.dismiss();
                                   }
                               })
                               .create().show();
                    }
                }
                break;
                
            default:
                // Items this fragment does not know are passed to Fragment's default handling,
                // which decides the return value.
                ret = super.onContextItemSelected(menuItem);
                break;
        }
        
        return ret;
    }
    
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int count = 0;
        
        // A null cursor fails instanceof, so count stays 0 and the empty view is shown.
        if (cursor instanceof Cursor) {
            count = cursor.getCount();
        }
        
        // For example, a search with 3 hits hides the empty view, and one with 0 hits shows it.
        if (count >= 1) {
            // The instanceof check also guards against a null view field, for example when the
            // view has not been created.
            if (mEmptyView instanceof LinearLayout) {
                mEmptyView.setVisibility(View.GONE);
            }
        }else {
            if (mEmptyView instanceof LinearLayout) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
        
        // The cursor is stored before the adapter swap, so the handlers that index by position
        // read from the same data the list shows.
        mCursor = cursor;
        
        // If the loader has been reset, the adapter first drops its cursor and then takes the one
        // just delivered.
        if (loader.isReset() == true) {
            if (mSearchArticleListViewAdapter instanceof ArticleListViewAdapter) {
                mSearchArticleListViewAdapter.swapCursor(null);
            }
        }
        
        if (mSearchArticleListViewAdapter instanceof ArticleListViewAdapter) {
            mSearchArticleListViewAdapter.swapCursor(cursor);
        }
    
        // Hides the loading view that refresh showed, whether the search found any articles or
        // not.
        setRefreshing(false);
    }
    
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the cursor so the list no longer reads from it once the loader
        // has reset. mCursor is left pointing at it.
        if (mSearchArticleListViewAdapter instanceof ArticleListViewAdapter) {
            mSearchArticleListViewAdapter.swapCursor(null);
        }
    }
    
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        
        // args must not be null here; the only caller shown, refresh's completion callback, always
        // passes a bundle with "user_id" and "reset".
        String userId = args.getString("user_id");
        
        // Without a user id no loader is made; null is returned and the loading view is hidden, so
        // the spinner does not stay on.
        if (TextUtils.isEmpty(userId) == false) {
            String authority = Settings.getAuthority(getActivity());
            
            // The old results are cleared and the list invalidated right away, so rows from the
            // previous query are not shown while the new query loads.
            if (args.getBoolean("reset")) {
                mSearchArticleListViewAdapter.swapCursor(null);
                mSearchArticleListViewAdapter.notifyDataSetInvalidated();
            }
            
            // The query text is encoded into the URI when the loader is created, so a later
            // change to mCurrentQuery has no effect until the loader is restarted. The
            // subscription id "search_article" here must match the one given to the state tasks
            // and to the pager, so that change notifications and positions line up with this list.
            final Uri uri = Uri.parse("content://" + authority + "/search_article?subscriptionId=search_article&userId=" + userId + "&query=" + Uri.encode(mCurrentQuery));
            
            // All arguments after the URI are null: the selection, ordering and columns are left
            // to the provider that serves this URI.
            loader = new CursorLoader(getActivity(),
                                      uri,
                                      null,
                                      null,
                                      null,
                                      null);
        }else {
            setRefreshing(false);
        }
        
        return loader;
    }
    
    public void refresh(String query) {
        // An empty query is ignored and leaves the current list unchanged.
        if (TextUtils.isEmpty(query) == false) {
            // A repeated query is ignored too. For example, if mCurrentQuery is "cats", calling
            // refresh("cats") again does nothing, but refresh("dogs") starts a new search.
            if (query.equals(mCurrentQuery) == false) {
                // The new query is stored before any loading starts, because onCreateLoader, the
                // state tasks and the pager intent all read mCurrentQuery.
                mCurrentQuery = query;
    
                if (mUpdateSearchArticleListViewAsyncTask instanceof UpdateSearchArticleListViewAsyncTask &&
                    mUpdateSearchArticleListViewAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                    // Its cancel callback would run after the new task starts and hide its
                    // loading view.
                    mUpdateSearchArticleListViewAsyncTask.setCancelledCallback(null);
                    mUpdateSearchArticleListViewAsyncTask.cancel(true);
                }
    
                // The loading view is shown here and hidden again in onLoadFinished, in the cancel
                // callback, or when onCreateLoader finds no user id.
                setRefreshing(true);
    
                String authority = Settings.getAuthority(getActivity());
    
                mUpdateSearchArticleListViewAsyncTask = new UpdateSearchArticleListViewAsyncTask(getActivity(), authority, mUserId, query);
                mUpdateSearchArticleListViewAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {
                    public void onUpdateUi(Bundle extras) {
                        // The loader always uses id 0, so restartLoader replaces the previous
                        // search's loader instead of adding another one.
                        final int id = 0;
                        Bundle args = new Bundle();
    
                        args.putString("user_id", mUserId);
                        // "reset" makes onCreateLoader clear the adapter before the new loader
                        // runs.
                        args.putBoolean("reset", true);
    
                        // The task may finish after the fragment has been detached, and
                        // getLoaderManager may only be used while it is added, so the restart is
                        // skipped in that case.
                        if (SearchArticleFragment.this.isAdded() == true) {
                            getLoaderManager().restartLoader(id, args, SearchArticleFragment.this);
                        }
                    }
                });
    
                mUpdateSearchArticleListViewAsyncTask.setCancelledCallback(new CancelledCallbackInterface() {
                    public void onUpdateUi() {
                        // If the task is cancelled while this callback is still set, the loading
                        // view is hidden so it does not stay on the screen.
                        setRefreshing(false);
                    }
                });
    
                // The update task runs first; the list is reloaded only through the post-execute
                // callback above, once the task has finished.
                mUpdateSearchArticleListViewAsyncTask.execute("");
            }
        }
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The pager is given the same subscription id and query as the loader, and the row's
        // position, so it can open the same result set at the tapped article.
        Intent intent = new Intent(getActivity(), ArticleViewPagerActivity.class);
        
        intent.putExtra("user_id", mUserId);
        intent.putExtra("subscription_id", "search_article");
        // The query is sent as the subscription title.
        intent.putExtra("subscription_title", mCurrentQuery);
        intent.putExtra("current_position", position);
        
        // SINGLE_TOP keeps an instance of the pager that is already on top of the stack, instead
        // of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        startActivityForResult(intent, FROM_ARTICLE_PAGER_ACTIVITY);
    }
    
    /**
     * Nothing changes, not even mIsRefreshing, while mLoadingView is null, which is the case until
     * onCreateView has run.
     */
    public void setRefreshing(boolean refreshing) {
        if (mLoadingView instanceof LinearLayout) {
            if (refreshing == true) {
                mLoadingView.setVisibility(View.VISIBLE);
                mIsRefreshing = true;
            }else {
                mLoadingView.setVisibility(View.GONE);
                mIsRefreshing = false;
            }
        }
    }
    
    /**
     * Reports the flag last set by setRefreshing, not whether a task or loader is actually
     * running.
     */
    public boolean isRefreshing() {
        return mIsRefreshing;
    }
    
    public void onClick(View view) {
        // Only the star area of a row is wired to this listener, so the view is cast to that type;
        // its parent row holds the star image.
        SquareLayoutForListView squareLayoutForListView = (SquareLayoutForListView)view;
        final RelativeLayout relativeLayout = (RelativeLayout)squareLayoutForListView.getParent();
        ImageView imageViewStar = (ImageView)relativeLayout.findViewById(R.id.article_listview_item_star);
        
        // The adapter must put the row position on the star view as an Integer tag; a missing tag
        // would fail on unboxing.
        int position = (Integer)squareLayoutForListView.getTag();
        
        // The tag's position indexes into the shared cursor, the same way the context menu's
        // position does.
        mCursor.moveToPosition(position);
        
        String authority = Settings.getAuthority(getActivity());
        
        String articleId = mCursor.getString(mCursor.getColumnIndex("id"));
        
        // The stored starred state decides the action: a starred article is unstarred and any
        // other is starred. The icon changes at once, before the async task has stored the change.
        if (ArticleStateDatabase.isStarred(getActivity(), articleId, authority, mUserId)) {
            imageViewStar.setImageResource(mTheme.getArticleListViewStarredIcon());
            
            RemoveStarredByArticleIdAsyncTask removeStarredByArticleIdAsyncTask = new RemoveStarredByArticleIdAsyncTask(getActivity(),
                                                                                                                        articleId,
                                                                                                                        "search_article",
                                                                                                                        authority,
                                                                                                                        mUserId,
                                                                                                                        true);
            // The query is passed as in the context menu's starred actions, so the change is tied
            // to this search list.
            removeStarredByArticleIdAsyncTask.setQueryParam(mCurrentQuery);
            removeStarredByArticleIdAsyncTask.execute("");
        }else {
            imageViewStar.setImageResource(mTheme.getArticleListViewStarredOnIcon());
            
            MarkStarredByArticleIdAsyncTask markStarredByArticleIdAsyncTask = new MarkStarredByArticleIdAsyncTask(getActivity(),
                                                                                                                  articleId,
                                                                                                                  "search_article",
                                                                                                                  authority,
                                                                                                                  mUserId,
                                                                                                                  true);
            markStarredByArticleIdAsyncTask.setQueryParam(mCurrentQuery);
            markStarredByArticleIdAsyncTask.execute("");
        }
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, and so is a result other than RESULT_OK, such as a
        // cancelled one.
        if (requestCode == FROM_ARTICLE_PAGER_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                String authority = Settings.getAuthority(getActivity());
            
                // Sends a change signal for this user's search list under the current query, using
                // the same "search_article" id as the loader URI.
                ArticleStateDatabase.notifyChangeForSearchList(getActivity(), "search_article", authority, mUserId, mCurrentQuery);
            
                // The pager's last position is applied to the list only when the view setting is
                // VIEW_ALL.
                if (Settings.getView(getActivity()) == Settings.VIEW_ALL) {
                    // A missing extra gives position 0, which selects the first row.
                    int position = data.getIntExtra("CURRENT_POSITION", 0);
                
                    mSearchArticleListView.setSelection(position);
                }
            
                // A new unread count task is created on each return and the field points to the
                // latest one; earlier ones are not cancelled.
                mUpdateSubscriptionUnreadCountAsyncTask = new UpdateSubscriptionUnreadCountAsyncTask(getActivity(), authority, mUserId);
                mUpdateSubscriptionUnreadCountAsyncTask.execute("");
            }
        }
    }
    
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The flag is true when the visible window reaches the second-to-last row or beyond. For
        // example, with 20 items, first 15 and 4 visible, 15 + 4 = 19 >= 19 gives true; with first
        // 14 it is 18, which gives false. An empty list is always false.
        mLastItemVisible = totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 1);
    }
    
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // onLastItemVisible runs only once scrolling has come to rest near the end, not on every
        // onScroll call during a fling.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mLastItemVisible == true) {
            onLastItemVisible();
        }
    }
    
    private void onLastItemVisible() {
    }
}
