/*
 * Shows search results in three action-bar tabs, for feeds, articles and starred articles, each
 * backed by a fragment that is created on first selection under the tag f1, f2 or f3 and is
 * afterwards only shown or hidden. The query comes from a search or view intent, or from the saved
 * state when the activity is recreated. Each query is stored in the recent-suggestions history and
 * set as the title. onNewIntent also passes the query to the selected tab's fragment. The action
 * bar holds a SearchView whose submissions come back to this activity, and a menu item that clears
 * the search history after confirmation.
 */
package net.soltedex.readable;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.SearchView;

import net.soltedex.readable.settings.Settings;

public class SearchActivity extends Activity implements TabListener {
    /**
     * Request code that onActivityResult switches on.
     */
    private static final int FROM_ARTICLE_PAGER_ACTIVITY = 0;
    /**
     * Starts empty and is replaced by each search or view intent; it becomes null if such an
     * intent carries no query extra.
     */
    private String mCurrentQuery = "";
    /**
     * Set only in onCreateOptionsMenu, so it stays null until the menu has been created.
     */
    private MenuItem mSearchMenuItem;
    /**
     * These three stay null until onTabSelected creates them or onCreate restores them by tag.
     */
    private SearchFeedFragment mSearchFeedFragment;
    private SearchArticleFragment mSearchArticleFragment;
    private SearchStarredArticleFragment mSearchStarredArticleFragment;
    private Theme mTheme;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set theme
        mTheme = new Theme();
        // The theme has to be applied before setContentView inflates the views to take effect.
        setTheme(Theme.getCurrentThemeResourceId(getApplicationContext()));

        // actionbar
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        // requestFeature must come before setContentView, which would otherwise throw. It is the
        // requested action-bar feature that gives getActionBar below a bar to return.
        setContentView(R.layout.search_activity);

        // set orientation
        int orientation = Settings.getOrientation(getApplicationContext());
        // ORIENTATION_AUTO follows the sensor, ORIENTATION_PORTRAIT locks portrait, and any
        // other value locks landscape.
        if (orientation == Settings.ORIENTATION_AUTO) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (orientation == Settings.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The transparent icon hides the app icon while keeping the Up affordance.
        actionBar.setIcon(android.R.color.transparent);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // A recreated activity gets back from the framework the fragments it had added, under
        // their tags, so the tabs show those instead of adding new ones over them.
        mSearchFeedFragment = (SearchFeedFragment) getFragmentManager().findFragmentByTag("f1");
        mSearchArticleFragment = (SearchArticleFragment) getFragmentManager().findFragmentByTag("f2");
        mSearchStarredArticleFragment = (SearchStarredArticleFragment) getFragmentManager().findFragmentByTag("f3");
        // Adding the first tab selects it, so onTabSelected creates (or shows the restored) feeds
        // fragment here.
        actionBar.addTab(actionBar.newTab()
                .setText(getResources().getString(R.string.search_tab_feeds))
                .setTabListener(this));
        actionBar.addTab(actionBar.newTab()
                .setText(getResources().getString(R.string.search_tab_articles))
                .setTabListener(this));
        actionBar.addTab(actionBar.newTab()
                .setText(getResources().getString(R.string.search_tab_starred))
                .setTabListener(this));

        // Runs while tab 0 is still selected. The articles tab is selected only afterwards, which
        // hides the feeds fragment and creates (or shows the restored) articles one.
        handleIntent(getIntent(), savedInstanceState);

        // Switching to index 1 calls onTabUnselected for tab 0 and then onTabSelected for tab 1
        // within one transaction.
        actionBar.setSelectedNavigationItem(1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) ||
                Intent.ACTION_VIEW.equals(intent.getAction())) {
            // instanceof is false for null, so this skips collapsing when the menu has not been
            // created yet.
            if (mSearchMenuItem instanceof MenuItem) {
                mSearchMenuItem.collapseActionView();
            }
            // get query
            mCurrentQuery = intent.getStringExtra(SearchManager.QUERY);
            // save query
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                    getApplicationContext(),
                    "net.soltedex.readable.keywordhistory",
                    SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            // The authority and DATABASE_MODE_QUERIES must match the suggestions provider, here
            // and in every other SearchRecentSuggestions below. With DATABASE_MODE_QUERIES one
            // line per query is stored, so the second line is null.
            suggestions.saveRecentQuery(mCurrentQuery, null);
            setTitle(mCurrentQuery);

            // Only the fragment of the tab currently selected is given the new query here.
            ActionBar.Tab selectedTab = getActionBar().getSelectedTab();
            switch (selectedTab.getPosition()) {
            case 0: // feeds
                // The check is false when this tab has never been selected, since its fragment is
                // then still null.
                if (mSearchFeedFragment instanceof SearchFeedFragment) {
                    mSearchFeedFragment.refresh(mCurrentQuery);
                }
                break;
            case 1: // articles
                if (mSearchArticleFragment instanceof SearchArticleFragment) {
                    mSearchArticleFragment.refresh(mCurrentQuery);
                }
                break;
            case 2: // starred
                if (mSearchStarredArticleFragment instanceof SearchStarredArticleFragment) {
                    mSearchStarredArticleFragment.refresh(mCurrentQuery);
                }
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void finish() {
        // The caller always gets RESULT_OK with CURRENT_POSITION -1; setResult has to come before
        // super.finish to be delivered.
        Intent intent = new Intent();
        intent.putExtra("CURRENT_POSITION", -1);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // keep the current query
        savedInstanceState.putString("current_query", mCurrentQuery);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_activity_menu, menu);

        // Search View (ActionView)
        mSearchMenuItem = menu.findItem(R.id.menu_search);
        // COLLAPSE_ACTION_VIEW lets the SearchView expand from its icon and fold back; ALWAYS
        // keeps the item in the bar.
        mSearchMenuItem.setShowAsActionFlags(
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW |
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
        searchView.setSubmitButtonEnabled(true);
        searchView
                .setOnQueryTextFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // collapse the search view on any focus change
                        mSearchMenuItem.collapseActionView();
                    }
                });
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case R.id.menu_clear_search_history:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(
                    getResources().getString(
                        R.string.title_clear_search_history))
                .setMessage(
                    getResources().getString(
                        R.string.message_clear_search_history))
                .setPositiveButton(
                    getResources().getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // clearHistory runs a delete on the suggestions provider, so it runs
                            // on a separate thread, off the UI thread.
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                                            getApplicationContext(),
                                            "net.soltedex.readable.keywordhistory",
                                            SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
                                    suggestions.clearHistory();
                                }
                            });
                            t.start();
                        }
                    })
                .setNegativeButton(
                    getResources().getString(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                AlertDialog clearHistoryDialog = builder.create();
                clearHistoryDialog.show();
                // Returning true marks the item as handled, so the superclass does not see it.
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            // The home item is the Up arrow enabled in onCreate; it ends the activity through the
            // overridden finish, which sets the result.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private void handleIntent(Intent intent, Bundle savedInstanceState) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) ||
                Intent.ACTION_VIEW.equals(intent.getAction())) {

            // A null bundle means a fresh start. On recreation the saved query is used instead,
            // because getIntent still returns the launching intent while the newer query from
            // onNewIntent was only kept in the bundle.
            if (savedInstanceState == null) {
                // get query
                mCurrentQuery = intent.getStringExtra(SearchManager.QUERY);
            } else {
                mCurrentQuery = savedInstanceState.getString("current_query");
            }

            // save query
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                    getApplicationContext(),
                    "net.soltedex.readable.keywordhistory",
                    SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            // On recreation the restored query is saved to the history again.
            suggestions.saveRecentQuery(mCurrentQuery, null);

            setTitle(mCurrentQuery);

            ActionBar.Tab selectedTab = getActionBar().getSelectedTab();
            switch (selectedTab.getPosition()) {
            case 0: // feeds

                break;
            case 1: // articles

                break;
            case 2: // starred

                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case FROM_ARTICLE_PAGER_ACTIVITY:
            if (resultCode == RESULT_OK) {
                intent.getIntExtra("CURRENT_POSITION", 0);
            }
            break;
        }
    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {
        switch (tab.getPosition()) {
            case 0: // feeds
                // A fragment that was restored or created earlier is only shown, so a second copy
                // is never added over it.
                if (mSearchFeedFragment instanceof SearchFeedFragment) {
                    ft.show(mSearchFeedFragment);
                } else {
                    mSearchFeedFragment = (SearchFeedFragment) Fragment.instantiate(this,
                        SearchFeedFragment.class.getName());
                    mSearchFeedFragment.setArguments(Bundle.EMPTY);
                    // The tag lets onCreate find this fragment again after recreation. Adding to
                    // android.R.id.content stacks the fragments in the window's root container,
                    // and onTabUnselected hides the ones that are not in front.
                    ft.add(android.R.id.content, mSearchFeedFragment, "f1");
                }
                break;
            case 1: // articles
                if (mSearchArticleFragment instanceof SearchArticleFragment) {
                    ft.show(mSearchArticleFragment);
                } else {
                    mSearchArticleFragment = (SearchArticleFragment) Fragment.instantiate(this,
                        SearchArticleFragment.class.getName());
                    mSearchArticleFragment.setArguments(Bundle.EMPTY);
                    ft.add(android.R.id.content, mSearchArticleFragment, "f2");
                }
                break;
            case 2: // starred
                if (mSearchStarredArticleFragment instanceof SearchStarredArticleFragment) {
                    ft.show(mSearchStarredArticleFragment);
                } else {
                    mSearchStarredArticleFragment = (SearchStarredArticleFragment) Fragment.instantiate(this,
                        SearchStarredArticleFragment.class.getName());
                    mSearchStarredArticleFragment.setArguments(Bundle.EMPTY);
                    ft.add(android.R.id.content, mSearchStarredArticleFragment, "f3");
                }
                break;
        }
    }

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
        // A tab can only be unselected after onTabSelected has run for it, and that always sets
        // its field, so the fragment hidden here is not null.
        switch (tab.getPosition()) {
            case 0: // feeds
                ft.hide(mSearchFeedFragment);
                break;
            case 1: // articles
                ft.hide(mSearchArticleFragment);
                break;
            case 2: // starred
                ft.hide(mSearchStarredArticleFragment);
                break;
        }
    }

    /**
     * Returns the latest query: empty before any search intent, and possibly null after an intent
     * without a query extra.
     */
    public String getCurrentQuery() {
        return mCurrentQuery;
    }
}
