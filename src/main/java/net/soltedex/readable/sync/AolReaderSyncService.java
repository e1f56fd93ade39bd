/*
 * Runs one sync pass for each received intent on the IntentService worker thread. It first pushes
 * locally changed read and starred states to the AOL Reader API. It then downloads subscriptions,
 * tags and unread counts into temp files and stores them. Finally it fetches articles feed by feed
 * and updates a progress notification. A stop broadcast sets mForceStop, which is checked between
 * phases and between feeds; on a stop or failure the method calls stopSync and falls out through
 * its nested if/else, and the SYNC_TYPE extra decides whether the feed loop rechecks auto-sync
 * settings before each download.
 */
package net.soltedex.readable.sync;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import net.soltedex.readable.ReadableNotification;
import net.soltedex.readable.Utils;
import net.soltedex.readable.aolreader.AolReaderApi;
import net.soltedex.readable.aolreader.AolReaderJson;
import net.soltedex.readable.aolreader.ParseAndStoreArticlesResult;
import net.soltedex.readable.article.ArticleDatabase;
import net.soltedex.readable.article.ArticleStateDatabase;
import net.soltedex.readable.oauth.OAuth;
import net.soltedex.readable.oauth.OAuthParams;
import net.soltedex.readable.settings.Settings;
import net.soltedex.readable.subscription.SubscriptionDatabase;
import net.soltedex.readable.subscription.SubscriptionUnreadCountDatabase;

public class AolReaderSyncService extends IntentService {
    /**
     * Values for the SYNC_TYPE extra. Only TYPE_AUTO is compared in onHandleIntent; a missing
     * extra or any other value, TYPE_MANUAL included, takes the manual branch of the feed loop.
     */
    public static final String TYPE_MANUAL = "manual";
    public static final String TYPE_AUTO = "auto";

    /*
     * 1回のAPIリクエストで取得する記事数
     */
    private static String MAX_NUMBER = "50";
    private static int MAX_TIMES = 1;

    /**
     * Written by broadcastReceiver on the main thread and read on the worker thread in
     * onHandleIntent, hence volatile. Nothing in this class sets it back to false, so once raised
     * it stays raised for this service instance.
     */
    private volatile boolean mForceStop = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so a SYNC_STOP broadcast only has an
     * effect while this instance exists. It only raises the flag; the running sync notices it at
     * its next check.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.soltedex.readable.SYNC_STOP".equals(action)) {
                mForceStop = true;
            }
        }
    };

    /**
     * The platform creates the service through this no-argument constructor; IntentService uses
     * the name for its worker thread.
     */
    public AolReaderSyncService() {
        super("AolReaderSyncService");
    }

    /**
     * Lets a caller choose the worker thread name; the platform itself goes through the
     * no-argument constructor.
     */
    public AolReaderSyncService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter = new IntentFilter();
        // This is the only action that reaches broadcastReceiver, and it must match the string
        // tested in its onReceive.
        intentFilter.addAction("net.soltedex.readable.SYNC_STOP");

        // Registered before any intent is handled, so a stop request can interrupt even the first
        // sync.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with registerReceiver in onCreate; from here on, stop broadcasts no longer reach
        // the flag.
        unregisterReceiver(broadcastReceiver);
        // Uses SYNC_UPDATE_ID, the same id as startForeground and stopSync. The progress
        // notification is cleared when the service ends, whichever path the sync took.
        ReadableNotification.clearSyncNotification(getApplicationContext(),
                ReadableNotification.SYNC_UPDATE_ID);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Every exit path ends inside
     * the nested if/else. Once no more intents are queued, IntentService stops the service and
     * onDestroy clears the progress notification.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a network connection the method does nothing: it posts no foreground
        // notification and makes no stopSync call.
        if (Utils.isConnected(getApplicationContext())) {
            // foregroundスレッドでのnotification表示
            startForeground(
                    ReadableNotification.SYNC_UPDATE_ID,
                    ReadableNotification.initUpdateSyncNotification(
                            getApplicationContext(),
                            0));

            ReadableNotification
                    .updateSyncNotification(
                            getApplicationContext(),
                            0);
            // user idを取得
            final String userId = Settings.getUserId(getApplicationContext());

            // A null or empty user id ends the run here; every later query and store call is keyed
            // by this id together with the authority.
            if (TextUtils.isEmpty(userId)) {
                stopSync();
            } else {
                // authorityを取得
                final String authority = Settings
                        .getAuthority(getApplicationContext());
                // access tokenを取得
                OAuth oauth = new OAuth(getApplicationContext());
                // getAccessToken fills the params object passed to it, and the token is read back
                // from params. An empty or null token ends the run at the next check.
                OAuthParams params = new OAuthParams();
                oauth.getAccessToken(params);
                String accessToken = params.getAccessToken();

                if (TextUtils.isEmpty(accessToken)) {
                    stopSync();
                } else {
                    // aolreader api
                    AolReaderApi api = new AolReaderApi(getApplicationContext());
                    // The token set here is used for every request below, both the four state
                    // pushes and all of the downloads.
                    api.setAccessToken(accessToken);

                    // The stop flag is checked before each of the four state pushes and again
                    // before the downloads. A stop request therefore takes effect at the next
                    // phase boundary, not in the middle of a request.
                    if (mForceStop == true) {
                        stopSync();
                    } else {
                        // 未同期の既読記事をAolReader側に反映
                        Cursor markReadCursor = ArticleStateDatabase
                                .getUnsynchronizedReadArticleIds(
                                        getApplicationContext(), authority,
                                        userId);

                        // The cursor lists locally read articles that are not yet synchronized for
                        // this authority and user. It is closed right after the API call consumes
                        // it.
                        api.markReadByArticleIds(markReadCursor);
                        markReadCursor.close();

                        if (mForceStop == true) {
                            stopSync();
                        } else {
                            // 未同期の未読記事をAolReader側に反映
                            Cursor removeReadCursor = ArticleStateDatabase
                                    .getUnsynchronizedUnreadArticleIds(
                                            getApplicationContext(), authority,
                                            userId);

                            // Same pattern for articles marked unread locally. Read changes are
                            // pushed before unread ones, then starring before unstarring.
                            api.removeReadByArticleIds(removeReadCursor);
                            removeReadCursor.close();

                            if (mForceStop == true) {
                                stopSync();
                            } else {
                                // 未同期のスター付きを反映
                                Cursor markStarredCursor = ArticleStateDatabase
                                        .getUnsynchronizedStarredArticleIds(
                                                getApplicationContext(),
                                                authority, userId);

                                api.markStarredByArticleIds(markStarredCursor);
                                markStarredCursor.close();

                                if (mForceStop == true) {
                                    stopSync();
                                } else {
                                    // Articles that were unstarred locally and are not yet
                                    // synchronized.
                                    Cursor removeStarredCursor = ArticleStateDatabase
                                            .getUnsynchronizedUnstarredArticleIds(
                                                    getApplicationContext(),
                                                    authority, userId);

                                    api.removeStarredByArticleIds(removeStarredCursor);

                                    removeStarredCursor.close();

                                    // This is the last stop check before the three downloads; the
                                    // next one comes only after all three have finished.
                                    if (mForceStop == true) {
                                        stopSync();
                                    } else {
                                        // subscription
                                        File subscriptionJsonFile = api
                                                .getSubscriptions();

                                        // getSubscriptions, getTags and getUnreadCounts each yield
                                        // a temp file or null, and instanceof doubles as the null
                                        // check. Each failure branch below deletes exactly the
                                        // files already downloaded, then stops.
                                        if (subscriptionJsonFile instanceof File) {
                                            // tag list
                                            File tagJsonFile = api.getTags();

                                            if (tagJsonFile instanceof File) {
                                                // unreadcounts
                                                File unreadCountJsonFile = api
                                                        .getUnreadCounts();

                                                if (unreadCountJsonFile instanceof File) {
                                                    // A stop that arrives during the three downloads
                                                    // discards their results: all three temp files are
                                                    // deleted and nothing is stored.
                                                    if (mForceStop == true) {
                                                        stopSync();
                                                        subscriptionJsonFile.delete();
                                                        tagJsonFile.delete();
                                                        unreadCountJsonFile.delete();
                                                    } else {
                                                        // APIの結果を保存
                                                        AolReaderJson
                                                                .parseAndStoreSubscriptions(
                                                                        getApplicationContext(),
                                                                        subscriptionJsonFile,
                                                                        tagJsonFile,
                                                                        authority,
                                                                        userId);
                                                        // Subscriptions are stored before the feed loop,
                                                        // because that loop reads its feed list back from
                                                        // SubscriptionDatabase. The temp files are deleted
                                                        // only after both parse calls have returned.
                                                        AolReaderJson
                                                                .parseAndStoreSubscriptionUnreadCount(
                                                                        getApplicationContext(),
                                                                        unreadCountJsonFile,
                                                                        authority,
                                                                        userId);
                                                        // 一時ファイル削除
                                                        subscriptionJsonFile
                                                                .delete();
                                                        // 一時ファイル削除
                                                        tagJsonFile.delete();
                                                        // 一時ファイル削除
                                                        unreadCountJsonFile
                                                                .delete();
                                                        // record time
                                                        final String timestamp = String
                                                                .valueOf(System
                                                                        .currentTimeMillis());
                                                        // feed同期
                                                        Cursor cursor = SubscriptionDatabase
                                                                .getSubscriptions(
                                                                        getApplicationContext(),
                                                                        authority,
                                                                        userId);

                                                        // A null cursor from getSubscriptions ends the run.
                                                        // The timestamp taken just above is shared by every
                                                        // getArticles call in this run.
                                                        if (cursor instanceof Cursor) {
                                                            // cursorSize is the divisor for the progress
                                                            // percentage. With an empty cursor the loop body
                                                            // never runs, so no percentage is computed.
                                                            final int cursorSize = cursor
                                                                    .getCount();

                                                            if (mForceStop == false) {
                                                                // Null when the intent carries no SYNC_TYPE extra;
                                                                // TYPE_AUTO.equals(null) is false, so such intents
                                                                // take the manual branch.
                                                                final String syncType = intent
                                                                        .getStringExtra("SYNC_TYPE");
                                                                // sync option
                                                                final boolean autoSyncEnabled = Settings
                                                                        .getAutoSyncStatus(getApplicationContext());
                                                                // The three settings are read once before the loop,
                                                                // but the Wi-Fi and charging state are queried
                                                                // afresh for each feed in the auto branch.
                                                                final boolean wifiOnly = Settings
                                                                        .getAutoSyncWifiOnly(getApplicationContext());
                                                                final boolean chargingOnly = Settings
                                                                        .getAutoSyncChargingOnly(getApplicationContext());
                                                                // A limit of 0 means no limit. Otherwise the limit
                                                                // is checked only between feeds, so newArticleCount
                                                                // can overshoot it by one feed's batch. Example:
                                                                // limit 100 and newArticleCount 90, then a feed adds
                                                                // 30, so newArticleCount becomes 120 and the loop
                                                                // stops.
                                                                final int limit = Settings
                                                                        .getAutoSyncLimit(getApplicationContext());
                                                                // 新規取得記事数
                                                                int newArticleCount = 0;
                                                                // The same string sets the article count for each
                                                                // getArticles request and is also passed to
                                                                // removeExtra after each feed.
                                                                final String number = MAX_NUMBER;
                                                                // flagのorder
                                                                final String order = "n";
                                                                // 記事取得
                                                                cursor.moveToFirst();

                                                                // Each pass handles one subscription row. The stop
                                                                // flag is tested here and again just before each
                                                                // download.
                                                                while (cursor
                                                                        .isAfterLast() == false
                                                                        && mForceStop == false
                                                                        && (limit == 0 || newArticleCount < limit)) {
                                                                    // Auto runs recheck the settings and the current
                                                                    // Wi-Fi and charging state for every feed. When a
                                                                    // check fails, the feed is skipped without a
                                                                    // request, but the cursor still advances, so the
                                                                    // loop walks all remaining rows. Example: if
                                                                    // charging stops after the third feed, the fourth
                                                                    // feed and all later ones are skipped.
                                                                    if (TYPE_AUTO
                                                                            .equals(syncType)) {
                                                                        if (autoSyncEnabled == false) {
                                                                            // nop
                                                                        } else if (wifiOnly == true
                                                                                && Utils.isWifiConnected(getApplicationContext()) == false) {
                                                                            // nop
                                                                        } else if (chargingOnly == true
                                                                                && Utils.isCharging(getApplicationContext()) == false) {
                                                                            // nop
                                                                        } else {
                                                                            // getting
                                                                            // feed_id.
                                                                            final String feedId = cursor
                                                                                    .getString(cursor
                                                                                            .getColumnIndex("id"));
                                                                            final String continuation = "";

                                                                            // break leaves the loop without calling moveToNext.
                                                                            // The code after the loop still clears notifications
                                                                            // and may report the articles counted so far.
                                                                            if (mForceStop == true) {
                                                                                break;
                                                                            }

                                                                            // A null result means this feed adds nothing to
                                                                            // newArticleCount and posts no progress.
                                                                            File articlesJsonFile = api
                                                                                    .getArticles(
                                                                                            feedId,
                                                                                            number,
                                                                                            false,
                                                                                            order,
                                                                                            timestamp,
                                                                                            continuation);

                                                                            // Without a file, parsing, counting, trimming and
                                                                            // the progress update are all skipped for this feed;
                                                                            // the cursor still moves on.
                                                                            if (articlesJsonFile instanceof File) {
                                                                                // result.mRows feeds newArticleCount, which drives
                                                                                // both the limit check and the final notification.
                                                                                ParseAndStoreArticlesResult result = AolReaderJson
                                                                                        .parseAndStoreArticles(
                                                                                                getApplicationContext(),
                                                                                                articlesJsonFile,
                                                                                                feedId,
                                                                                                authority,
                                                                                                userId);
                                                                                // remove
                                                                                // file
                                                                                articlesJsonFile
                                                                                        .delete();
                                                                                // calculate
                                                                                newArticleCount += result.mRows;
                                                                                // article
                                                                                // limitの数に達していた場合、既読の古い記事から削除する
                                                                                ArticleDatabase
                                                                                        .removeExtra(
                                                                                                getApplicationContext(),
                                                                                                feedId,
                                                                                                authority,
                                                                                                userId,
                                                                                                MAX_NUMBER,
                                                                                                order);
                                                                                // (operation
                                                                                // /
                                                                                // total)
                                                                                // * 100%
                                                                                final int pos = cursor
                                                                                        .getPosition();
                                                                                // Progress is posted only at every fifth row
                                                                                // position (0, 5, 10, ...), as a percentage of all
                                                                                // rows. Example: with 40 feeds, position 10 gives
                                                                                // (int)(10 * 100.0 / 40) = 25 percent, and positions
                                                                                // 11 to 14 post nothing.
                                                                                final int progressStep = 5;

                                                                                if (pos
                                                                                        % progressStep == 0) {
                                                                                    // Multiplying by the float 100.0F before dividing
                                                                                    // keeps the fraction; integer division of pos by
                                                                                    // cursorSize would yield 0 for every position below
                                                                                    // cursorSize.
                                                                                    final int percent = (int) (pos
                                                                                            * 100.0F / cursorSize);
                                                                                    // 通知バーに進捗率を表示
                                                                                    ReadableNotification
                                                                                            .updateSyncNotification(
                                                                                                    getApplicationContext(),
                                                                                                    percent);
                                                                                }
                                                                            }
                                                                        }
                                                                    } else { // syncType.equals(TYPE_MANUAL)
                                                                        // getting
                                                                        // feed_id.
                                                                        final String feedId = cursor
                                                                                .getString(cursor
                                                                                        .getColumnIndex("id"));
                                                                        final String continuation = "";

                                                                        if (mForceStop == true) {
                                                                            break;
                                                                        }

                                                                        // The manual branch repeats the fetch, store, trim
                                                                        // and progress steps of the auto branch, with no
                                                                        // settings, Wi-Fi or charging checks.
                                                                        File articlesJsonFile = api
                                                                                .getArticles(
                                                                                        feedId,
                                                                                        number,
                                                                                        false,
                                                                                        order,
                                                                                        timestamp,
                                                                                        continuation);

                                                                        if (articlesJsonFile instanceof File) {
                                                                            ParseAndStoreArticlesResult result = AolReaderJson
                                                                                    .parseAndStoreArticles(
                                                                                            getApplicationContext(),
                                                                                            articlesJsonFile,
                                                                                            feedId,
                                                                                            authority,
                                                                                            userId);
                                                                            // remove
                                                                            // file
                                                                            articlesJsonFile
                                                                                    .delete();
                                                                            // calculate
                                                                            newArticleCount += result.mRows;
                                                                            // article
                                                                            // limitの数に達していた場合、既読の古い記事から削除する
                                                                            ArticleDatabase
                                                                                    .removeExtra(
                                                                                            getApplicationContext(),
                                                                                            feedId,
                                                                                            authority,
                                                                                            userId,
                                                                                            MAX_NUMBER,
                                                                                            order);
                                                                            // (operation
                                                                            // /
                                                                            // total)
                                                                            // * 100%
                                                                            final int pos = cursor
                                                                                    .getPosition();
                                                                            // Same every-fifth-row progress rule as in the auto
                                                                            // branch.
                                                                            final int progressStep = 5;

                                                                            if (pos
                                                                                    % progressStep == 0) {
                                                                                final int percent = (int) (pos
                                                                                        * 100.0F / cursorSize);
                                                                                // 通知バーに進捗率を表示
                                                                                ReadableNotification
                                                                                        .updateSyncNotification(
                                                                                                getApplicationContext(),
                                                                                                percent);
                                                                            }
                                                                        }
                                                                    }

                                                                    // Advances for every row, including rows skipped by
                                                                    // the auto checks and rows whose download failed;
                                                                    // only break exits the loop without it.
                                                                    cursor.moveToNext();
                                                                }
                                                                // clear
                                                                ReadableNotification
                                                                        .clearAllNotification(getApplicationContext());
                                                                // notify
                                                                // message
                                                                if (newArticleCount <= 0) {
                                                                    // 新規記事がない場合、通知しない
                                                                } else if (Settings
                                                                        .isNotificationEnabled(getApplicationContext()) == true) {
                                                                    // Reached only when newArticleCount is greater than 0
                                                                    // and notifications are enabled. This includes loops cut
                                                                    // short by a stop request or the limit, so the
                                                                    // notification can report a partial result. The
                                                                    // total unread count is looked up under the user's
                                                                    // reading-list stream id.
                                                                    final String userStreamId = "user/"
                                                                            + userId
                                                                            + "/state/reading-list";
                                                                    // The count comes back as a string; an empty result
                                                                    // reports 0 unread in the else branch below.
                                                                    final String unreadCount = SubscriptionUnreadCountDatabase
                                                                            .getUnreadCount(
                                                                                    getApplicationContext(),
                                                                                    userStreamId,
                                                                                    authority,
                                                                                    userId);

                                                                    if (!TextUtils
                                                                            .isEmpty(unreadCount)) {
                                                                        // Integer.valueOf throws NumberFormatException if
                                                                        // the stored string is not a decimal integer.
                                                                        ReadableNotification
                                                                                .finishSyncNotification(
                                                                                        getApplicationContext(),
                                                                                        newArticleCount,
                                                                                        Integer.valueOf(unreadCount));
                                                                    } else {
                                                                        ReadableNotification
                                                                                .finishSyncNotification(
                                                                                        getApplicationContext(),
                                                                                        newArticleCount,
                                                                                        0);
                                                                    }
                                                                }
                                                            } else {
                                                                // A stop request between storing subscriptions and
                                                                // the loop skips the loop entirely and posts no
                                                                // finish notification. The cursor is still closed
                                                                // below.
                                                                stopSync();
                                                            }
                                                            // Closed on both the loop path and the stop path,
                                                            // once the feed loop no longer needs it.
                                                            cursor.close();
                                                        } else {
                                                            stopSync();
                                                        }
                                                    }
                                                } else {
                                                    // The unread-count download failed, so the
                                                    // subscription and tag temp files already written
                                                    // are removed.
                                                    stopSync();
                                                    subscriptionJsonFile.delete();
                                                    tagJsonFile.delete();
                                                }
                                            } else {
                                                // The tag download failed, so only the subscription
                                                // file exists to remove.
                                                stopSync();
                                                subscriptionJsonFile.delete();
                                            }
                                        } else {
                                            // The subscription download failed and no temp file
                                            // was created, so there is nothing to delete.
                                            stopSync();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only clears the progress notification with id SYNC_UPDATE_ID. It does not stop the service
     * or return; callers rely on their if/else nesting to end the method after calling it.
     */
    private void stopSync() {
        ReadableNotification.clearSyncNotification(getApplicationContext(),
                ReadableNotification.SYNC_UPDATE_ID);
    }
}
