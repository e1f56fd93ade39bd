/*
 * Keyword search screen for feeds. Go or Enter runs QuickAddOrSearchFeedAsyncTask, and its result
 * either reports a quick subscription and clears the stored search rows, or restarts loader 0.
 * That loader queries the content provider's search_feed path, joined with subscriptions, for
 * mCurrentQuery and hands the cursor to SearchFeedListViewAdapter. The same cursor is kept in
 * mCursor so that row taps and row add buttons can read url, _id and title. Subscribing runs
 * SubscribeFeedAsyncTask, which raises and clears an updating flag in SearchFeedDatabase around
 * the task. setRefreshing shows the loading view and locks the inputs for as long as a search
 * runs.
 */
package net.soltedex.readable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import net.soltedex.readable.asynctask.CancelledCallbackInterface;
import net.soltedex.readable.asynctask.PostExecuteCallbackInterface;
import net.soltedex.readable.asynctask.PreExecuteCallbackInterface;
import net.soltedex.readable.asynctask.QuickAddOrSearchFeedAsyncTask;
import net.soltedex.readable.asynctask.SubscribeFeedAsyncTask;
import net.soltedex.readable.search.SearchFeedDatabase;
import net.soltedex.readable.settings.Settings;

public class SubscribeFeedFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
AdapterView.OnItemClickListener, View.OnClickListener, View.OnKeyListener, AbsListView.OnScrollListener {

    private LinearLayout mLoadingView;
    private ListView mFeedListView;
    private LinearLayout mEmptyView;
    private EditText mKeywordEditText;
    private Button mGoButton;

    /**
     * Created with no cursor; the loader callbacks swap cursors in and out.
     */
    private SearchFeedListViewAdapter mFeedListViewAdapter;

    /**
     * Taken from SubscribeActivity on each resume and replaced by the typed keyword on Go; used in
     * the loader URI and in the quick-add message.
     */
    private String mCurrentQuery;

    /**
     * Read from Settings in onActivityCreated and passed to every task, database call and loader
     * argument bundle here.
     */
    private String mUserId;

    private Theme mTheme;

    /**
     * Written by onScroll and read by onScrollStateChanged.
     */
    private boolean mLastItemVisible;

    /**
     * Mirrors the last state applied by setRefreshing.
     */
    private boolean mIsRefreshing;

    /**
     * Last cursor delivered to onLoadFinished; positions from the list and from the add buttons
     * index into it, so it must match the adapter's data.
     */
    private Cursor mCursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 構成変更時もフラグメントを保持する
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // フラグメントで、setContentViewの代わりに、このメソッド内でレイアウトを生成する
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(
                R.layout.subscribe_feed_fragment, container, false);

        mEmptyView = (LinearLayout) linearLayout.findViewById(R.id.empty_view);
        mLoadingView = (LinearLayout) linearLayout.findViewById(R.id.loading_view);

        mFeedListView = (ListView) linearLayout
                .findViewById(R.id.subscribe_feed_fragment_listview);

        mKeywordEditText = (EditText) linearLayout
                .findViewById(R.id.subscribe_feed_fragment_edittext);

        mGoButton = (Button) linearLayout.findViewById(R.id.subscribe_feed_fragment_go_button);

        return linearLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // ユーザIDを取得
        mUserId = Settings.getUserId(getActivity());

        // テーマを取得
        mTheme = new Theme();
        // Colors read from the activity's theme; the window background is applied to the list.
        mTheme.parse(getActivity());

        // セットアップ
        mFeedListView.setBackgroundColor(mTheme.getWindowBackgroundColor());

        // dividerを無効にする
        mFeedListView.setDividerHeight(0);
        mFeedListView.setOnItemClickListener(this);
        mFeedListView.setOnScrollListener(this);

        mFeedListViewAdapter = new SearchFeedListViewAdapter(getActivity(), null);
        // Each row's add button reports to this fragment's onClick, which tells it apart by the id
        // search_feed_listview_item_add.
        mFeedListViewAdapter.setOnAddButtonClickListener(this);
        mFeedListView.setAdapter(mFeedListViewAdapter);

        // リスナーを登録
        mGoButton.setOnClickListener(this);
        // Enter in the field is routed to the Go button by onKey.
        mKeywordEditText.setOnKeyListener(this);
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Activityが保持している検索文字列をEditTextにセットする
        SubscribeActivity subscribeActivity = (SubscribeActivity)getActivity();
        // The host must be SubscribeActivity or the cast throws ClassCastException.
        mCurrentQuery = subscribeActivity.getCurrentQuery();
        // An empty or null query leaves whatever text the field already holds.
        if (!TextUtils.isEmpty(mCurrentQuery)) {
            mKeywordEditText.setText(mCurrentQuery);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.search_feed_listview_item_add: {
                // アイテムの追加ボタンがタッチされた場合
                // タグから位置を取得

                int position = (Integer) v.getTag();
                mCursor.moveToPosition(position);
                String url = mCursor
                        .getString(mCursor.getColumnIndex("url"));
                String id = mCursor
                        .getString(mCursor.getColumnIndex("_id"));
                String title = mCursor.getString(mCursor
                        .getColumnIndex("title"));
                subscribe(id, title, url);
                break;

            }
            case R.id.subscribe_feed_fragment_go_button: {
                // Goボタンがタッチされた場合

                // キーワードを取得する
                String keyword = mKeywordEditText.getText().toString();

                // An empty keyword does nothing: no keyboard change, no loading state, no task.
                if (!TextUtils.isEmpty(keyword)) {
                    
                    // Stored before the task runs, because onCreateLoader builds the URI from it
                    // and the quick-add message shows it.
                    mCurrentQuery = keyword;

                    // IMEを閉じる
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(mKeywordEditText.getWindowToken(), 0);

                    // ローディング表示
                    setRefreshing(true);

                    // キーワード検索AsyncTaskを実行する
                    String authority = Settings.getAuthority(getActivity());
                    // The keyword, provider authority and user id go to the task through its
                    // constructor.
                    QuickAddOrSearchFeedAsyncTask quickAddOrSearchFeedAsyncTask = new QuickAddOrSearchFeedAsyncTask(
                            getActivity(), keyword, authority, mUserId);
                    quickAddOrSearchFeedAsyncTask
                            .setPostExecuteCallback(new PostExecuteCallbackInterface() {

                                @Override
                                public void onUpdateUi(Bundle bundle) {

                                    // The result code picks the branch. QUICK_ADD clears the search
                                    // rows and shows the message. SEARCH_FEED reloads the list, and
                                    // onLoadFinished later turns refreshing off.
                                    switch (bundle.getInt("result", 0)) {
                                    case QuickAddOrSearchFeedAsyncTask.QUICK_ADD: {
                                        Activity activity = getActivity();
                                        // instanceof is false for null, so without an attached
                                        // activity this branch skips the database clear, the
                                        // message and setRefreshing.
                                        if (activity instanceof Activity) {

                                            String authority = Settings.getAuthority(activity);

                                            // SearchFeedDatabaseを削除
                                            SearchFeedDatabase.deleteAll(activity, authority,
                                                    mUserId);

                                            // getResources needs the fragment to be attached.
                                            if (isAdded()) {
                                                Utils.toast(
                                                        activity,
                                                        String.format(
                                                                getResources().getString(
                                                                        R.string.message_add_subscription),
                                                                mCurrentQuery));
                                            }
                                            setRefreshing(false);
                                        }
                                        break;
                                    }
                                    case QuickAddOrSearchFeedAsyncTask.SEARCH_FEED: {
                                        // loaderをリスタートする
                                        if (isAdded()) {
                                            // Loader id 0 with reset=true makes onCreateLoader
                                            // drop the old rows before building the new query;
                                            // restartLoader replaces any earlier loader with this
                                            // id.
                                            int id = 0;
                                            Bundle args = new Bundle();
                                            args.putString("user_id", mUserId);
                                            args.putBoolean("reset", true);

                                            if (isAdded()) {
                                                getLoaderManager().restartLoader(id, args,
                                                        SubscribeFeedFragment.this);
                                            }
                                        }

                                        break;
                                    }
                                    // Any other result, including 0 when the bundle has no
                                    // "result" key, changes nothing on screen.
                                    default:
                                        // デフォルトでは何もしない
                                        break;
                                    }
                                }
                            });

                    quickAddOrSearchFeedAsyncTask
                            .setCancelledCallback(new CancelledCallbackInterface() {

                                @Override
                                public void onUpdateUi() {
                                    // A cancelled search unlocks the field and the Go button
                                    // again.
                                    setRefreshing(false);
                                }
                            });
                    quickAddOrSearchFeedAsyncTask.execute("");
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Assumes the list position equals the row number in mCursor.
        mCursor.moveToPosition(position);

        // Htmlのurl
        final String htmlUrl = mCursor.getString(mCursor
                .getColumnIndex("html_url"));
        final String url = mCursor.getString(mCursor
                .getColumnIndex("url"));
        final String _id = mCursor.getString(mCursor
                .getColumnIndex("_id"));
        final String title = mCursor.getString(mCursor
                .getColumnIndex("title"));

        // subscription_urlがnullでない＝購読済みの場合
        if (!mCursor.isNull(mCursor.getColumnIndex("subscription_url"))) {
            // すでに購読済みのフィード

            if (!TextUtils.isEmpty(htmlUrl)) {
                // html_url is preferred; url is used when html_url is null or empty.
                Utils.startBrowser(getActivity(), htmlUrl);

            } else {
                Utils.startBrowser(getActivity(), url);
            }

        }
        // 購読していない場合
        else {
            AlertDialog.Builder dlgBldr = new AlertDialog.Builder(getActivity());
            dlgBldr.setTitle(title);
            // Choice 0 opens the browser and 1 subscribes, so the order of the string array
            // entries must match these cases.
            dlgBldr.setItems(R.array.search_feed_listview_action_entry,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case 0:
                                // ブラウザで開く
                                if (!TextUtils.isEmpty(htmlUrl)) {
                                    Utils.startBrowser(getActivity(), htmlUrl);
                                } else {
                                    Utils.startBrowser(getActivity(), url);
                                }
                                break;

                            case 1:
                                // 購読
                                subscribe(_id, title, url);
                                break;

                            default:
                                break;
                            }
                        }
                    });

            Dialog alertDialog = dlgBldr.create();
            alertDialog.show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // argsのバンドルはここでチェックする
        Loader<Cursor> result = null;

        // Comes from the args bundle built in the SEARCH_FEED branch of onClick.
        String userId = args.getString("user_id");

        // Without a user id no loader is built and null is returned, after the loading state is
        // cleared.
        if (TextUtils.isEmpty(userId)) {
            // ユーザIDが取得できなかった場合
            setRefreshing(false);
        } else {
            String authority = Settings.getAuthority(getActivity());

            if (args.getBoolean("reset", false)) {
                // Empties the list at once so old results are not shown while the new query runs.
                mFeedListViewAdapter.swapCursor(null);
                mFeedListViewAdapter.notifyDataSetInvalidated();
            }

            // For user id 42 and query "android news" the tail is
            // search_feed?userId=42&method=left_join_subscription&query=android%20news; only the
            // query is encoded.
            Uri uri = Uri.parse("content://" + authority + "/"
                    + "search_feed" + "?"
                    + "userId" + "=" + userId + "&"
                    + "method" + "="
                    + "left_join_subscription" + "&"
                    + "query" + "=" + Uri.encode(mCurrentQuery));

            // フィード一覧を検索するローダーを作成
            result = new CursorLoader(getActivity(), uri, null, null, null, null);
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // A null cursor and a cursor with zero rows both show the empty view.
        if (data instanceof Cursor && data.getCount() >= 1) {
            if (mEmptyView instanceof LinearLayout) {
                mEmptyView.setVisibility(View.GONE);
            }

        } else {
            if (mEmptyView instanceof LinearLayout) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }

        // Stored before the swap, so click handlers always read the cursor the adapter is showing.
        mCursor = data;

        // リセットならカーソルを外す
        if (loader.isReset() && mFeedListViewAdapter instanceof SearchFeedListViewAdapter) {
            mFeedListViewAdapter.swapCursor(null);
        }

        if (mFeedListViewAdapter instanceof SearchFeedListViewAdapter) {
            mFeedListViewAdapter.swapCursor(data);
        }

        // Ends the loading state that the Go button started.
        setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        if (mFeedListViewAdapter instanceof SearchFeedListViewAdapter) {
            // Only the adapter's reference is cleared here; mCursor keeps the last cursor.
            mFeedListViewAdapter.swapCursor(null);
        }
    }

    public void setRefreshing(boolean refreshing) {

        // Before onCreateView has run, the views are null and the call changes nothing, including
        // mIsRefreshing.
        if (mLoadingView instanceof LinearLayout) {

            if (refreshing) {
                if (mGoButton instanceof Button) {
                    mGoButton.setEnabled(false);
                }

                if (mKeywordEditText instanceof EditText) {
                    mKeywordEditText.setEnabled(false);
                }
                mLoadingView.setVisibility(View.VISIBLE);
                mIsRefreshing = true;

            } else {
                if (mGoButton instanceof Button) {
                    mGoButton.setEnabled(true);
                }
                if (mKeywordEditText instanceof EditText) {
                    mKeywordEditText.setEnabled(true);
                }

                mLoadingView.setVisibility(View.GONE);
                mIsRefreshing = false;
            }
        }
    }

    /**
     * Returns the last state applied, which stays false if setRefreshing ran before the views
     * existed.
     */
    public boolean isRefreshing() {

        return mIsRefreshing;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        boolean result = false;

        // Only the Enter key-down is consumed; the key-up and every other key return false, so the
        // EditText handles them as usual.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                // mGoButtonをtapさせる
                mGoButton.performClick();
                result = true;
                break;

            default:
                break;
            }
        }

        return result;
    }

    /**
     * title and url go to the task; id is used only to flag that row as updating in
     * SearchFeedDatabase. The flag is raised before execution and cleared on success or on
     * cancellation.
     */
    private void subscribe(final String id, final String title, String url) {

        String authority = Settings.getAuthority(getActivity());

        SubscribeFeedAsyncTask subscribeFeedAsyncTask = new SubscribeFeedAsyncTask(getActivity(),
                title, url, authority, mUserId);
        subscribeFeedAsyncTask.setPreExecuteCallback(new PreExecuteCallbackInterface() {

            @Override
            public void onUpdateUi() {
                // 更新中フラグを立てる

                String authority = Settings.getAuthority(getActivity());
                // Sets the updating flag on the search row identified by id.
                SearchFeedDatabase.setUpdating(getActivity(), true, id, authority, mUserId);
            }
        });
        subscribeFeedAsyncTask.setPostExecuteCallback(new PostExecuteCallbackInterface() {

            @Override
            public void onUpdateUi(Bundle bundle) {
                // 更新中フラグを解除する

                String authority = Settings.getAuthority(getActivity());
            // Clears the flag set in the pre-execute callback.
            SearchFeedDatabase.setUpdating(getActivity(), false, id, authority, mUserId);

                if (isAdded()) {
                    // Shown only while attached, because getResources needs an attached fragment.
                    Toast.makeText(getActivity(),
                            String.format(getResources().getString(R.string.message_add_subscription), title),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        subscribeFeedAsyncTask.setCancelledCallback(new CancelledCallbackInterface() {

            @Override
            public void onUpdateUi() {
                // Cancellation also clears the flag and notifies the provider so that the list
                // reloads the row.
                setRefreshing(false);


                String authority = Settings.getAuthority(getActivity());
                SearchFeedDatabase.setUpdating(getActivity(), false, id, authority, mUserId);


                // SearchFeedContentProviderのnotifyChangeをする
                SearchFeedDatabase.notifyChange(getActivity(), authority, mUserId);
            }
        });
        subscribeFeedAsyncTask.execute("");
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

        // 最終アイテムが表示されるようになったかを判定する

        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
            // 最終アイテムが可視状態になった場合

            mLastItemVisible = true;
        } else {
            // 最終アイテムは非可視状態の場合

            mLastItemVisible = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // 最終アイテムが可視状態にあって、スクロールがidleになった場合
        if (scrollState == SCROLL_STATE_IDLE && mLastItemVisible) {
            // 次のページを表示する→まだ実装しない
            onLastItemVisible();
        }
    }

    private void onLastItemVisible() {
    }
}
