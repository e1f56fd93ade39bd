package net.soltedex.readable;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.soltedex.readable.article.ArticleState;
import net.soltedex.readable.article.ArticleStateDatabase;
import net.soltedex.readable.asynctask.MarkReadByArticleIdAsyncTask;
import net.soltedex.readable.asynctask.MarkStarredByArticleIdAsyncTask;
import net.soltedex.readable.asynctask.RemoveStarredByArticleIdAsyncTask;
import net.soltedex.readable.oauth.OAuth;
import net.soltedex.readable.settings.Settings;

/**
 * SuppressLint("NewApi") together with TargetApi lets the class call framework APIs such as
 * getActionBar and invalidateOptionsMenu without lint errors. The runtime SDK check in onStart is
 * the only version check in the class.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ArticleViewPagerActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
                                                                          LoaderManager.LoaderCallbacks<Cursor>,
                                                                          View.OnClickListener,
                                                                          ReadableGestureDetector.OnReadableGestureListener {

        /**
         * Title shown in the action bar. It is set in onCreate and set again after each load and
         * each page change.
         */
        private String mSubscriptionTitle;
        /**
         * Subscription whose articles are paged. When it is null or empty, onCreateLoader builds
         * no loader.
         */
        private String mSubscriptionId;
        private String mUserId;
        /**
         * Resolved in onCreate. Its window background colour paints the pager and is put back on a
         * web view when Back returns to its first history entry.
         */
        private Theme mTheme;
        private OAuth mOAuth;
        /**
         * The pager whose page index is kept equal to mCurrentPosition and to the cursor row being
         * read.
         */
        private ArticleViewPager mArticleViewPager;
        /**
         * Receives the cursor through swapCursor and supplies the web view of the current page to
         * the menu, click and key handlers.
         */
        private ArticleViewPagerAdapter mArticleViewPagerAdapter;
        private ActionBar mActionBar;
        private ImageButton mStarImageButton;
        /**
         * Hidden and shown with slide animations by onMove, and shown again by onPageSelected. The
         * isShown checks make each animation run only when visibility actually changes.
         */
        private LinearLayout mArticleViewPagerBottomBar;
        /**
         * Given to the adapter so touches on article pages reach onMove through the listener
         * interface.
         */
        private ReadableGestureDetector mReadableGestureDetector;
        /**
         * Null until the first load finishes, which is why the click and menu handlers test it
         * first. Readers must move it to mCurrentPosition before calling getString.
         */
        private Cursor mCursor;
        /**
         * Stays visible until a non-empty cursor arrives in onLoadFinished.
         */
        private View mLoadingView = null;
        /**
         * Set in onCreateOptionsMenu. Its action view holds the index text view.
         */
        private MenuItem mIndexMenuItem;
        /**
         * Written by onPrepareOptionsMenu with the one-based position and the article count, for
         * example "3/10".
         */
        private TextView mActionBarIndexTextView;
        /**
         * Visible only when the current article has an audio or a video enclosure href.
         */
        private ImageButton mPlayPodcastImageButton;
        /**
         * Zero-based row in the cursor and page in the pager. For example, the third article is 2
         * and is shown as "3/…".
         */
        private int mCurrentPosition = 0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                mTheme = new Theme();
                // The theme has to be applied before setContentView so that the inflated layout
                // resolves the theme's attributes.
                setTheme(Theme.getCurrentThemeResourceId(getApplicationContext()));
                // Android accepts requestFeature only before setContentView and throws otherwise,
                // so this call has to stay above the next line.
                getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
                setContentView(R.layout.article_view_pager_activity);
                // Parsed after the content view exists. The colour it yields is used a few lines
                // below for the pager background.
                mTheme.parse(this);

                // ORIENTATION_AUTO follows the sensor and ORIENTATION_PORTRAIT locks portrait. Any
                // other value locks landscape.
                int orientation = Settings.getOrientation(getApplicationContext());
                if (orientation == Settings.ORIENTATION_AUTO) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR );
                } else if (orientation == Settings.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                mOAuth                    = new OAuth(getApplicationContext());
                // The activity is both the context and the listener, so movement on the article
                // pages is reported back to onMove.
                mReadableGestureDetector  = new ReadableGestureDetector(this, this);
                mLoadingView              = (View) findViewById(R.id.loading_view);
                mArticleViewPagerBottomBar = (LinearLayout) findViewById(R.id.article_view_pager_bottom_bar);

                mActionBar = getActionBar();
                // Shows the title and the home area in the action bar.
                mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE |
			                     ActionBar.DISPLAY_SHOW_HOME);

                // Turns on the Up affordance and hides the icon. Up is handled in
                // onMenuItemSelected, which finishes the activity.
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setDisplayShowHomeEnabled(false);

                // A missing extra gives null, which TextUtils.isEmpty in onCreateLoader treats the
                // same as an empty value.
                mUserId          = getIntent().getStringExtra("user_id");
                mSubscriptionId  = getIntent().getStringExtra("subscription_id");
                mSubscriptionTitle         = getIntent().getStringExtra("subscription_title");
                // A saved position wins over the intent's, so that after recreation, such as a
                // rotation, the user stays on the page they reached rather than the one first
                // opened.
                if (savedInstanceState != null) {
                        mCurrentPosition = savedInstanceState.getInt("current_position");
                } else {
                        mCurrentPosition = getIntent().getIntExtra("current_position", 0);
                }

                mArticleViewPager = (ArticleViewPager) findViewById(R.id.article_view_pager);
                mArticleViewPager.setOnPageChangeListener(this);
                // Keeps one page alive on each side of the current one, so a neighbour is ready
                // when swiping, while pages further away are released.
                mArticleViewPager.setOffscreenPageLimit(1);
                mArticleViewPager.setWillNotCacheDrawing(false);
                mArticleViewPager.setBackgroundColor(mTheme.getWindowBackgroundColor());
                // The adapter starts with no cursor. Rows arrive later through swapCursor in
                // onLoadFinished.
                mArticleViewPagerAdapter = new ArticleViewPagerAdapter(
                        this, null, Bundle.EMPTY
                );
                mArticleViewPagerAdapter.setReadableGestureDetector(mReadableGestureDetector);

                // Until the first load finishes, the attached adapter has no cursor to page
                // through.
                mArticleViewPager.setAdapter(mArticleViewPagerAdapter);

                setTitle(mSubscriptionTitle);

                // Each bottom bar button uses this activity as its listener, and onClick tells
                // them apart by view id.
                ImageButton previousButton = (ImageButton) findViewById(R.id.article_view_pager_bottom_bar_previous_button);
                previousButton.setOnClickListener(this);

                ImageButton browserButton = (ImageButton) findViewById(R.id.article_view_pager_bottom_bar_browser_button);
                browserButton.setOnClickListener(this);

                ImageButton shareButton = (ImageButton) findViewById(R.id.article_view_pager_bottom_bar_share_button);
                shareButton.setOnClickListener(this);

                mStarImageButton = (ImageButton) findViewById(R.id.article_view_pager_bottom_bar_star_button);
                mStarImageButton.setOnClickListener(this);

                mPlayPodcastImageButton = (ImageButton) findViewById(R.id.article_view_pager_bottom_bar_play_podcast_button);
                mPlayPodcastImageButton.setOnClickListener(this);

                ImageButton nextButton = (ImageButton) findViewById(R.id.article_view_pager_bottom_bar_next_button);
                nextButton.setOnClickListener(this);

                // restartLoader, unlike initLoader, drops any existing loader with id 0 and calls
                // onCreateLoader again, so the query is always built from the extras just read.
                getSupportLoaderManager().restartLoader(0, null, this);
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
                // Stored under the same key that onCreate reads back from the saved bundle.
                savedInstanceState.putInt("current_position", mCurrentPosition);
                super.onSaveInstanceState(savedInstanceState);
        }

        @Override
        protected void onStart () {
                super.onStart();

                // getActionBar exists only from Honeycomb on, so the Up flag is set again only on
                // those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        getActionBar().setDisplayHomeAsUpEnabled(true);
                }
        }

        @Override
        public void finish() {
                // The extra key is CURRENT_POSITION, so the launching screen can read which
                // article the user reached. Up in onMenuItemSelected and the default Back handling
                // both end here.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("CURRENT_POSITION", mCurrentPosition);
                setResult(Activity.RESULT_OK, resultIntent);
                super.finish();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Stays null when either the subscription id or the user id is missing, and in
                // that case no query is made.
                Loader<Cursor> loader = null;

                if ((!TextUtils.isEmpty(mSubscriptionId)) && (!TextUtils.isEmpty(mUserId))) {
                        String articleAuthority = Settings.getAuthority(getApplicationContext());
                        String articleUrlString = "content://" + articleAuthority +
                                                  "/article?subscriptionId=" + Uri.encode(mSubscriptionId) +
                                                  "&userId=" + mUserId +
                                                  "&method=left_join_article_state";

                        Uri articleUri = Uri.parse(articleUrlString);
                        // Projection, selection, arguments and sort order are all null, so the
                        // provider picks the columns and row order. The pager's page order follows
                        // that row order.
                        loader = new CursorLoader(
                                getApplicationContext(),
                                articleUri,
                                null,
                                null,
                                null,
                                null
                        );
                 }

                return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
              
                // Kept so that page changes, clicks, the menu and volume keys can read the same
                // rows.
                mCursor = cursor;

                // instanceof on a field already typed as ArticleViewPager is true exactly when the
                // field is non-null, so this works as a null check.
                if (mArticleViewPager instanceof ViewPager) {
                        mArticleViewPagerAdapter.swapCursor(cursor);
                        // ViewPager reports onPageSelected only when the item changes. Landing on
                        // the page already shown fires nothing, which is why the per-page work
                        // below is done here as well.
                        mArticleViewPager.setCurrentItem(mCurrentPosition);
                }

                // A null or empty cursor skips all of this, and the loading view stays visible.
                if ((mCursor instanceof Cursor) && (mCursor.getCount() > 0)) {

                           // The cursor must point at the current row before the id and enclosure
                           // columns are read.
                           mCursor.moveToPosition(mCurrentPosition);
                           setTitle(mSubscriptionTitle);

                           // Both invalidations lead to onPrepareOptionsMenu, which redraws the
                           // index text from mCurrentPosition and the new row count.
                           supportInvalidateOptionsMenu();
                           invalidateOptionsMenu();

                           String articleId = mCursor.getString(
                                                mCursor.getColumnIndex(
                                                        "id"
                                                 )
                           );

                           // Read and starred flags come from ArticleStateDatabase for this
                           // article, authority and user, not from the cursor columns.
                           ArticleState articleState = ArticleStateDatabase.getArticleState(
                                                getApplicationContext(),
                                                articleId,
                                                Settings.getAuthority(getApplicationContext()),
                                                mUserId
                                 );

                           // The read task starts only for unread articles, so revisiting a page
                           // does not queue it again.
                           if (!articleState.isRead()) {
                                   String articleAuthority = Settings.getAuthority(getApplicationContext());

                                   MarkReadByArticleIdAsyncTask asyncTask = new MarkReadByArticleIdAsyncTask(
                                                this,
                                                articleId,
                                                mSubscriptionId,
                                                articleAuthority,
                                                mUserId,
                                                false
                                   );

                                   asyncTask.execute("");
                           }

                           // The icon mirrors the stored starred flag, so the star button starts
                           // in the right state after a load.
                           if (articleState.isStarred()) {
                                   mStarImageButton.setImageResource(R.drawable.ic_article_view_pager_bottom_bar_star_on);
                           } else {
                                   mStarImageButton.setImageResource(R.drawable.ic_article_view_pager_bottom_bar_star);
                           }

                           String audioPodcastHref = mCursor.getString(
                                                mCursor.getColumnIndex(
                                                        "enclosure_audio_href"
                                                )
                           );

                           String videoPodcastHref = mCursor.getString(
                                                mCursor.getColumnIndex(
                                                        "enclosure_video_href"
                                                )
                           );

                           // The button is hidden only when both hrefs are null or empty. For
                           // example, an empty audio href and a non-empty video href keep it
                           // visible.
                           if ((TextUtils.isEmpty(audioPodcastHref))
                                  &&
                               (TextUtils.isEmpty(videoPodcastHref))) {

                               mPlayPodcastImageButton.setVisibility(View.GONE);
                           } else {

                               mPlayPodcastImageButton.setVisibility(View.VISIBLE);
                           }

                           // The loading view is hidden only here, once a non-empty cursor has
                           // been applied.
                           mLoadingView.setVisibility(View.GONE);
                 }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
                // Each page change, whether from a swipe, a button or a volume key, lands here.
                setTitle(mSubscriptionTitle);

                // If a swipe in onMove hid the bottom bar, it slides back in when a new page is
                // chosen.
                if (!mArticleViewPagerBottomBar.isShown()) {
                        Animation slideUpAnimation = AnimationUtils.loadAnimation(
							    getApplicationContext(),
							    R.anim.slide_up
						     );
                        mArticleViewPagerBottomBar.startAnimation(slideUpAnimation);
                        mArticleViewPagerBottomBar.setVisibility(View.VISIBLE);
                }

                // The position must be updated before the menu invalidation below, so that the
                // index text shows the new page.
                mCurrentPosition = position;

                supportInvalidateOptionsMenu();
                invalidateOptionsMenu();

                // Points the shared cursor at the newly selected row before reading its id and
                // enclosure columns.
                mCursor.moveToPosition(position);

                String articleId = mCursor.getString(
                                        mCursor.getColumnIndex(
                                                "id"
                                        )
                );

                ArticleState articleState = ArticleStateDatabase.getArticleState(
                                        getApplicationContext(),
                                        articleId,
                                        Settings.getAuthority(getApplicationContext()),
                                        mUserId
                );

                // Same read-marking rule as in onLoadFinished: the task starts only for an unread
                // article.
                if (!articleState.isRead()) {
                        String articleAuthority = Settings.getAuthority(getApplicationContext());

                        MarkReadByArticleIdAsyncTask asyncTask = new MarkReadByArticleIdAsyncTask(
                                        this,
                                        articleId,
                                        mSubscriptionId,
                                        articleAuthority,
                                        mUserId,
                                        false
                        );

                        asyncTask.execute("");
                }

                // Refreshes the star icon from the stored state of the newly selected article.
                if (articleState.isStarred()) {
                         mStarImageButton.setImageResource(R.drawable.ic_article_view_pager_bottom_bar_star_on);
                } else {
                         mStarImageButton.setImageResource(R.drawable.ic_article_view_pager_bottom_bar_star);
                }

                String audioPodcastHref = mCursor.getString(
                                        mCursor.getColumnIndex(
                                                "enclosure_audio_href"
                                        )
                );

                String videoPodcastHref = mCursor.getString(
                                        mCursor.getColumnIndex(
                                                "enclosure_video_href"
                                        )
                );

                // Shows the podcast button when either enclosure href is present, and hides it
                // when both are null or empty.
                if ((TextUtils.isEmpty(audioPodcastHref))
                       &&
                    (TextUtils.isEmpty(videoPodcastHref))) {

                        mPlayPodcastImageButton.setVisibility(View.GONE);
                } else {

                         mPlayPodcastImageButton.setVisibility(View.VISIBLE);
                }
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
           
              // Before the first load there is no count, so the index text is left as it is.
              if (mCursor instanceof Cursor) {
                      // The position is zero-based and the display is one-based. For example,
                      // position 2 in a 10-row cursor shows "3/10".
                      String indexString = String.valueOf(mCurrentPosition+1) + "/" + String.valueOf(mCursor.getCount());
                      mActionBarIndexTextView.setText(indexString);
              }
              return super.onPrepareOptionsMenu(menu);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
           
               MenuInflater inflater = getMenuInflater();
               inflater.inflate(R.menu.article_pager_activity_menu, menu);

               mIndexMenuItem = menu.findItem(R.id.article_pager_menu_index);
               // Caches the text view inside the item's action view. onPrepareOptionsMenu runs
               // after this method, so the view is set by the time it is written.
               mActionBarIndexTextView = (TextView) mIndexMenuItem.getActionView().findViewById(R.id.action_bar_index_textview);
               return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {

               // Home (Up) finishes the activity, which also sets the position result in finish,
               // and the event still goes to super.
               if (android.R.id.home == item.getItemId()) {
                       finish();
               }
               return super.onMenuItemSelected(featureId, item);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
               // Stays false only when the pager has no adapter. Once an adapter exists, every
               // item, including unknown ones, is reported as handled.
               boolean result = false;
               ArticleViewPagerAdapter articleViewPagerAdapter = (ArticleViewPagerAdapter) mArticleViewPager.getAdapter();

               if (articleViewPagerAdapter instanceof ArticleViewPagerAdapter) {
                       WebView webview = articleViewPagerAdapter.getCurrentWebview();

                       switch (item.getItemId()) {
                       case R.id.article_pager_menu_refresh:
                               if (webview instanceof WebView) {
                                       WebBackForwardList webBackForwardList = webview.copyBackForwardList();
                                       // Reload happens only when the web view is past its first
                                       // history entry. On index 0 the refresh item does nothing.
                                       if (webBackForwardList.getCurrentIndex() !=0) {
                                               webview.reload();
                                       }
                               }
	                       break;
                       default:
                               break;
                       }

                       result = true;
               }

               return result;
        }

        public void markStarredByArticleId(String articleId, String subscriptionId, String articleAuthority, String userId) {

                // The icon switches right away, before the background task has finished.
                mStarImageButton.setImageResource(R.drawable.ic_article_view_pager_bottom_bar_star_on);
                MarkStarredByArticleIdAsyncTask asyncTask = new MarkStarredByArticleIdAsyncTask(
                                                                 this,
                                                                 articleId,
                                                                 subscriptionId,
                                                                 articleAuthority,
                                                                 userId,
                                                                 false
                                                            );
                asyncTask.execute("");
        }

        public void removeStarredByArticleId(String articleId, String subscriptionId, String articleAuthority, String userId) {

                // The outline icon shows at once, while the task removes the starred flag in the
                // background.
                mStarImageButton.setImageResource(R.drawable.ic_article_view_pager_bottom_bar_star);
                RemoveStarredByArticleIdAsyncTask asyncTask = new RemoveStarredByArticleIdAsyncTask(
                                                                     this,
                                                                     articleId,
                                                                     subscriptionId,
                                                                     articleAuthority,
                                                                     userId,
                                                                     false
                                                                    );
                asyncTask.execute("");
        }

        @Override
        public void onClick(final View view) {

               // Nothing on the bottom bar reacts until a cursor has been loaded.
               if (mCursor instanceof Cursor) {
                       ArticleViewPagerAdapter articlePagerAdapter = (ArticleViewPagerAdapter) mArticleViewPager.getAdapter();
                       if (articlePagerAdapter instanceof ArticleViewPagerAdapter) {
                               WebView webview = articlePagerAdapter.getCurrentWebview();

                               switch (view.getId()) {
                                       case R.id.article_view_pager_bottom_bar_previous_button:
                                               // On the first article, position 0, Previous is
                                               // ignored. Otherwise the pre-decrement changes the
                                               // position before the pager moves, and
                                               // onPageSelected then stores the same value.
                                               if (mCurrentPosition > 0) {
                                                       mArticleViewPager.setCurrentItem(--mCurrentPosition);
                                               }
				               break;
                                       case R.id.article_view_pager_bottom_bar_browser_button:
                                           {
                                               // Positions the cursor so that the href fallback
                                               // below reads the article on screen.
                                               mCursor.moveToPosition(mCurrentPosition);
                                               String urlTitle = webview.getTitle();
                                               String articleUrl = webview.getUrl();

                                               // When the web view reports the title
                                               // "__Readable__", the cursor's href column is used
                                               // instead of the web view's own URL.
                                               if ((urlTitle instanceof String) && (urlTitle.equals("__Readable__"))) {

                                                       articleUrl = mCursor.getString(
                                                                       mCursor.getColumnIndex(
                                                                               "href"
                                                                       )
                                                       );
                                               }
				               Utils.startBrowser(this, articleUrl);
					   }
                                           break;
                                       case R.id.article_view_pager_bottom_bar_star_button:
                                           {
                                               mCursor.moveToPosition(mCurrentPosition);

                                               String articleAuthority = Settings.getAuthority(getApplicationContext());
                                               String articleId = mCursor.getString(
                                                                      mCursor.getColumnIndex(
                                                                              "id"
                                                                      )
                                               );

				               // The toggle goes by the stored starred flag, not by the icon, and
				               // then calls the matching star or unstar method.
				               boolean isStarred = ArticleStateDatabase.isStarred(
                                                                          getApplicationContext(),
                                                                          articleId,
                                                                          Settings.getAuthority(getApplicationContext()),
                                                                          mUserId
                                                   );

                                               if (isStarred) {
					               removeStarredByArticleId(articleId, mSubscriptionId, articleAuthority, mUserId);
				               } else {
					               markStarredByArticleId(articleId, mSubscriptionId, articleAuthority, mUserId);
                                               }
                                           }
				           break;
                                       case R.id.article_view_pager_bottom_bar_share_button:
                                           {
                                               mCursor.moveToPosition(mCurrentPosition);
                                               String urlTitle = webview.getTitle();
                                               String articleUrl = webview.getUrl();

                                               // With the same "__Readable__" title, both the
                                               // shared title and the URL come from the cursor's
                                               // title and href columns instead of the web view.
                                               if ((urlTitle instanceof String) && (urlTitle.equals("__Readable__"))) {

                                                       urlTitle = mCursor.getString(
                                                                      mCursor.getColumnIndex(
                                                                              "title"
                                                                      )
                                                       );

                                                       articleUrl = mCursor.getString(
                                                                      mCursor.getColumnIndex(
                                                                              "href"
                                                                      )
                                                       );
                                               }
				               // Passes the share title string resource along with the article
				               // title and URL.
				               Utils.startShare(this, urlTitle, articleUrl, getResources().getString(R.string.title_share));
                                           }
				           break;

                                       case R.id.article_view_pager_bottom_bar_play_podcast_button:
                                           {
                                               mCursor.moveToPosition(mCurrentPosition);

                                               // The four enclosure values are final because the
                                               // anonymous dialog listeners below capture them.
                                               final String audioPodcastMimeType = mCursor.getString(
                                                                     mCursor.getColumnIndex(
                                                                             "enclosure_audio_type"
                                                                     )
                                               );

                                               final String audioPodcastHref = mCursor.getString(
                                                                            mCursor.getColumnIndex(
                                                                                    "enclosure_audio_href"
                                                                            )
                                                                     );

                                               final String videoPodcastMimeType = mCursor.getString(
                                                                     mCursor.getColumnIndex(
                                                                             "enclosure_video_type"
                                                                     )
                                               );

                                               final String videoPodcastHref = mCursor.getString(
                                                                            mCursor.getColumnIndex(
                                                                                    "enclosure_video_href"
                                                                            )
                                               );

                                               // Audio takes precedence. When both enclosures
                                               // exist, only the audio one is offered.
                                               if (!TextUtils.isEmpty(audioPodcastHref)) {

                                                       // The name is guessed from the URL alone, because no
                                                       // content disposition or MIME type is passed. An
                                                       // empty result becomes "no_name" for the dialog
                                                       // message.
                                                       String fileName = URLUtil.guessFileName(
                                                                            audioPodcastHref,
                                                                            null,
                                                                            null
                                                                         );

                                                       if (TextUtils.isEmpty(fileName)) {
                                                               fileName = "no_name";
                                                       }

                                                       AlertDialog alertDialog = new AlertDialog.Builder(this)
                                                               .setTitle(getResources().getString(R.string.title_podcast))
                                                               .setMessage(fileName)
                                                               .setPositiveButton(
                                                                     getResources().getString(R.string.button_podcast_download),
                                                                     new DialogInterface.OnClickListener() {
								         @Override
								         public void onClick(DialogInterface dialog, int which) {
									         // Download passes the audio URL and the standard
									         // Downloads directory name to Utils.downloader.
									         Utils.downloader(getApplicationContext(), audioPodcastHref, Environment.DIRECTORY_DOWNLOADS);
								         }
							             })
                                                               .setNeutralButton(
                                                                     getResources().getString(R.string.button_podcast_play),
                                                                     new DialogInterface.OnClickListener() {
								         @Override
								         public void onClick(DialogInterface dialog, int which) {
									         Uri uri = Uri.parse(audioPodcastHref);
									         Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                                 MimeType mimeType = new MimeType();
									         // The feed's MIME type string is mapped through
									         // MimeType. If the mapping is empty, Play does
									         // nothing.
									         String mime = mimeType.getAndroidMimeType(audioPodcastMimeType);

									         if (!TextUtils.isEmpty(mime)) {
										         intent.setDataAndType(uri, mime);
			                                                                         // NEW_TASK lets the viewing app start in its own
			                                                                         // task.
			                                                                         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 						                 try {
										                 // If no installed app can view this URI and type,
										                 // ActivityNotFoundException is caught and only
										                 // printed.
										                 startActivity(intent);
									                 } catch (ActivityNotFoundException ex) {
				 						                 ex.printStackTrace();
									                 }
                                                                         }
								         }
							             })
                                                               .setNegativeButton(
                                                                     getResources().getString(R.string.button_cancel),
                                                                     new DialogInterface.OnClickListener() {
									 @Override
									 public void onClick(DialogInterface dialog, int id) {
										 // Cancel just dismisses the dialog.
										 dialog.dismiss();
									 }
								       })
                                                               .create();

                                                               alertDialog.show();

                                               } else if (!TextUtils.isEmpty(videoPodcastHref)) {

                                                          // Same dialog for a video enclosure, reached only
                                                          // when the audio href is empty.
                                                          String fileName = URLUtil.guessFileName(videoPodcastHref, null, null);
                                                          if (TextUtils.isEmpty(fileName)) {
                                                                  fileName = "no_name";
                                                          }

                                                          AlertDialog alertDialog = new AlertDialog.Builder(this)
                                                                  .setTitle(getResources().getString(R.string.title_podcast))
                                                                  .setMessage(fileName)
                                                                  .setPositiveButton(
                                                                           getResources().getString(R.string.button_podcast_download),
                                                                           new DialogInterface.OnClickListener() {
								           @Override
								           public void onClick(DialogInterface dialog, int which) {
									           // Download passes the video URL and the Downloads
									           // directory name to Utils.downloader.
									           Utils.downloader(
											   getApplicationContext(),
											   videoPodcastHref,
											   Environment.DIRECTORY_DOWNLOADS
									           );
								           }
							                 })
                                                                   .setNeutralButton(
                                                                           getResources().getString(R.string.button_podcast_play),
                                                                           new DialogInterface.OnClickListener() {
 								           @Override
							                   public void onClick(DialogInterface dialog, int which) {
								           	   Uri uri = Uri.parse(videoPodcastHref);
									           Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                                   MimeType mimeType = new MimeType();
									           // Uses the video type column, mapped the same way as
									           // the audio type.
									           String mime = mimeType.getAndroidMimeType(videoPodcastMimeType);

									           if (!TextUtils.isEmpty(mime)) {
										           intent.setDataAndType(uri, mime);
		  								           intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

									                   try {
										           	   startActivity(intent);
									                   } catch (ActivityNotFoundException ex) {
		 								           ex.printStackTrace();
									                   }
                                                                                   }
								           }
							                 })
                                                                   .setNegativeButton(
                                                                           getResources().getString(R.string.button_cancel),
                                                                           new DialogInterface.OnClickListener() {
									   @Override
									   public void onClick(DialogInterface dialog, int id) {
									           dialog.dismiss();
									   }
								           })
                                                                   .create();
									   alertDialog.show();
                                                   }
	 				       }
                                           break;

                                       case R.id.article_view_pager_bottom_bar_next_button:
                                           // Next stops at the last row. For example, with 5 rows,
                                           // position 4 is ignored, and position 3 becomes 4
                                           // before the pager moves.
                                           if (mCurrentPosition  < (mCursor.getCount() - 1)) {
                                                   mArticleViewPager.setCurrentItem(++mCurrentPosition);
                                           }
                                           break;
                                       default:
                                           break;
                               }
                       }
               }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
               boolean handled = false;

               // A repeat count of zero limits this to the first Back event of a press, so
               // auto-repeats of a held key do not walk back through several pages.
               if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                       // Back navigates inside the current article's web history first
                       ArticleViewPagerAdapter articlePagerAdapter = (ArticleViewPagerAdapter) mArticleViewPager.getAdapter();
                       if (articlePagerAdapter instanceof ArticleViewPagerAdapter) {
                               WebView webview = articlePagerAdapter.getCurrentWebview();

                               if (webview instanceof WebView && webview.canGoBack()) {
	                               WebBackForwardList webBackForwardList = webview.copyBackForwardList();
	                               // Index 1 means this step returns to the first entry, so the
	                               // theme background is restored on the web view before going
	                               // back.
	                               if (webBackForwardList.getCurrentIndex() == 1) {
	       			               webview.setBackgroundColor(mTheme.getWindowBackgroundColor());
	                               }

                                       webview.goBack();
	                               handled = true;
                               }
                       }
               }

               // When no web history was consumed, super handles Back as usual.
               return handled ? true : super.onKeyDown(keyCode, event);
        }

        @Override
	public boolean dispatchKeyEvent(KeyEvent event) {

                ArticleViewPagerAdapter articlePagerAdapter = (ArticleViewPagerAdapter) mArticleViewPager.getAdapter();

                if (articlePagerAdapter instanceof ArticleViewPagerAdapter) {
                        WebView webview = articlePagerAdapter.getCurrentWebview();

                        if (webview instanceof WebView) {

                                // The setting is read on every key event, so a change takes effect
                                // without restarting the activity.
                                boolean volumeKeyNavigation = Settings.getArticleViewVolumeKeyNavigation(getApplicationContext());

                                switch (event.getKeyCode()) {
                                case KeyEvent.KEYCODE_VOLUME_UP:
                                        // With navigation on, volume up moves back one article.
                                        // For example, from position 3 it selects 2, and at
                                        // position 0 it moves nowhere but still consumes the key.
                                        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (volumeKeyNavigation)) {
                                                int previous_position = mCurrentPosition-1;
                                                if (previous_position > -1) {
                                                        mArticleViewPager.setCurrentItem(previous_position);
                                                }
                                                return true;
                                         }

                                        // The release is consumed too, so neither half of the
                                        // press reaches the system volume handling.
                                        if ((event.getAction() == KeyEvent.ACTION_UP) && (volumeKeyNavigation)) {
                                                return true;
                                         }
                                        break;
                                case KeyEvent.KEYCODE_VOLUME_DOWN:
                                        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (volumeKeyNavigation)) {
                                                int next_position = mCurrentPosition+1;
                                                // Volume down stays within the row count. With 5
                                                // rows, position 4 consumes the key without moving.
                                                if (next_position < mCursor.getCount()) {
                                                        mArticleViewPager.setCurrentItem(next_position);
                                                }
                                                return true;
                                         }

                                        if ((event.getAction() == KeyEvent.ACTION_UP) && (volumeKeyNavigation)) {
                                                return true;
                                         }
                                        break;
                                default:
                                        break;
                                }

                                // Every key not consumed above goes to super, which reports
                                // whether it was handled.
                                return super.dispatchKeyEvent(event);
                        }
                }

                // Without a current web view (no article to show) keys still reach super, so Back
                // leaves.
                return super.dispatchKeyEvent(event);
	}

        @Override
	public boolean onMove(MotionEvent previousEvent, MotionEvent currentEvent) {

               // Both distances are previous minus current, so a positive distanceY means the
               // pointer moved up the screen.
               float distanceY = previousEvent.getY() - currentEvent.getY();
               float distanceX = previousEvent.getX() - currentEvent.getX();

               // Only mostly vertical moves of at least 10 pixels count. For example, dx 3 and dy
               // 15 qualifies, while dx 20 and dy 15, or dy 8, is ignored.
               if (!((Math.abs(distanceX) > Math.abs(distanceY))
                                  ||
                       (Math.abs(distanceY) < 10))) {

                       // Moving up hides the bar, and moving down brings it back.
                       if (distanceY > 0) {
		               // hide the bottom bar
                               if (mArticleViewPagerBottomBar.isShown()) {
		                       Animation slideDownAnimation = AnimationUtils.loadAnimation(
					                                      getApplicationContext(),
					                                      R.anim.slide_down
				                                      );
				       mArticleViewPagerBottomBar.startAnimation(slideDownAnimation);
				       mArticleViewPagerBottomBar.setVisibility(View.GONE);
                               }
                       } else {
		               // show the bottom bar
                               if (!mArticleViewPagerBottomBar.isShown()) {
                                       Animation slideUpAnimation = AnimationUtils.loadAnimation(
							    getApplicationContext(),
							    R.anim.slide_up
						     );
                                       mArticleViewPagerBottomBar.startAnimation(slideUpAnimation);
                                       mArticleViewPagerBottomBar.setVisibility(View.VISIBLE);
                               }
                       }
               }

               // Returns false in every case, whether or not the bar changed.
               return false;
	}
}
