/*
 * Hosts the feed search-and-subscribe screen and holds the search query across rotation. On a
 * first launch the query comes from the launching intent's "received_text" extra; after recreation
 * it comes from the saved "current_query" state. It then applies the stored theme, the action bar
 * and the orientation setting. The feed fragment is added under tag "f1" only on a first launch,
 * and the fragment reads the query back through getCurrentQuery.
 */
package net.soltedex.readable;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.Window;

import net.soltedex.readable.settings.Settings;

public class SubscribeActivity extends FragmentActivity {

    /**
     * Either created in onCreate or, after recreation, looked up by the tag "f1".
     */
    private SubscribeFeedFragment mSubscribeFeedFragment;
    private Theme mTheme;

    /**
     * onCreate overwrites this, and getStringExtra gives null when the intent has no received_text
     * extra, so readers test it with TextUtils.isEmpty.
     */
    private String mCurrentQuery = "";

    // 表示方向の設定
    private static final int ORIENTATION_AUTO = 0;
    private static final int ORIENTATION_PORTRAIT = 1;
    private static final int ORIENTATION_LANDSCAPE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // ２回目以降の起動(向きの変更後など)か
        if (savedInstanceState == null) {
            // 最初の起動の場合
            Intent intent = getIntent();
            mCurrentQuery = intent.getStringExtra("received_text");
        } else {
            // ２回目以降の起動の場合
            mCurrentQuery = savedInstanceState.getString("current_query");
        }

        // テーマをセットする
        mTheme = new Theme();
        // The theme has to be set before setContentView so that the inflated layout picks it up.
        setTheme(Theme.getCurrentThemeResourceId(getApplicationContext()));

        // ActionBarを有効にする
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        // 画面の向きを設定する
        setContentView(R.layout.subscribe_activity);
        // 0 maps to sensor rotation and 1 to portrait; any other stored value falls through to
        // landscape.
        int orientation = Settings.getOrientation(getApplicationContext());
        if (orientation == ORIENTATION_AUTO) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (orientation == ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setTitle(getResources().getString(R.string.title_subscribe));

        // A recreated activity already has its fragment back from the framework under tag f1.
        if (savedInstanceState != null) {
            mSubscribeFeedFragment = (SubscribeFeedFragment) getFragmentManager().findFragmentByTag("f1");
            return;
        }

        // Fragmentを生成する
        mSubscribeFeedFragment = (SubscribeFeedFragment) Fragment.instantiate(this,
                SubscribeFeedFragment.class.getName());
        // The fragment gets an empty argument bundle; the query reaches it through getCurrentQuery
        // instead.
        mSubscribeFeedFragment.setArguments(Bundle.EMPTY);

        // FragmentManagerのインスタンスを取得します。
        FragmentManager fragmentManager = getFragmentManager();
        // FragmentTransactionのインスタンスを取得します。
        FragmentTransaction fragmentTransaction =
                fragmentManager.beginTransaction();

        // Fragmentをタグ付きで追加する
        fragmentTransaction
                .add(android.R.id.content, mSubscribeFeedFragment, "f1")
                .commit();
    }

    @Override
    protected void onStart() {

        super.onStart();


        // ActionBarを設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Shows the Up affordance without the app icon; tapping it is handled in
            // onMenuItemSelected.
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Restored in onCreate so a rotation keeps the query instead of re-reading the intent.
        savedInstanceState.putString("current_query", mCurrentQuery);

        // super.onSaveInstanceStateはこれより後に
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // ActionBarのホームのアイコンをタッチ時
        if (android.R.id.home == item.getItemId()) {
            // The item is still passed on to super after finish, and its return value is what the
            // method returns.
            finish();
        }

        return super.onMenuItemSelected(featureId, item);
    }
    
    /**
     * Read by SubscribeFeedFragment in each onResume.
     */
    public String getCurrentQuery() {
        return mCurrentQuery;
    }
}
