/*
 * Serves the app's per-user SQLite tables through Android's ContentProvider interface, picking a
 * table from the URI path and from the userId and subscriptionId query parameters. Each data
 * method first reopens the shared mDatabase handle if it is null or closed, then matches the path
 * with mUriMatcher, creates the target table through DatabaseHelper if it is missing, and runs its
 * statement. Every write runs inside a transaction, and most writes then call notifyChange so that
 * cursors registered on the matching URIs reload. Several query branches build LEFT JOIN
 * statements by string concatenation, with fixed projections, filters taken from Settings, and a
 * LIMIT folded into the ORDER BY text.
 */
package net.soltedex.readable.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import net.soltedex.readable.Cache;
import net.soltedex.readable.DatabaseHelper;
import net.soltedex.readable.article.ArticleDatabase;
import net.soltedex.readable.article.ArticleStateDatabase;
import net.soltedex.readable.search.SearchArticleDatabase;
import net.soltedex.readable.search.SearchFeedDatabase;
import net.soltedex.readable.search.SearchStarredArticleDatabase;
import net.soltedex.readable.settings.Settings;
import net.soltedex.readable.subscription.SubscriptionDatabase;
import net.soltedex.readable.subscription.SubscriptionRelationDatabase;
import net.soltedex.readable.subscription.SubscriptionUnreadCountDatabase;

/**
 * One lazily opened database handle is shared by query, insert, bulkInsert, update and delete.
 * Only bulkInsert is declared synchronized, so the other entry points use mDatabase without any
 * lock of their own. Table names come from the per-user and per-subscription name helpers, so
 * every call must supply a non-empty userId before anything is read or written.
 */
public class InternalContentProvider extends ContentProvider {

    private static final String AUTHORITY = "net.soltedex.readable.internal";
    /**
     * Held as a String because it is only concatenated into the LIMIT clause of the joined article
     * query, where it caps that cursor at 2000 rows.
     */
    private static final String ARTICLE_MAX_NUMBER = "2000";
    /**
     * These are the match codes returned by mUriMatcher. Each is distinct and none equals
     * UriMatcher.NO_MATCH (-1), so an unknown path matches no case label in any switch.
     */
    private static final int SUBSCRIPTION = 10;
    private static final int SUBSCRIPTION_UNREAD_COUNT = 20;
    private static final int SUBSCRIPTION_RELATION = 30;
    private static final int ARTICLE = 40;
    private static final int ARTICLE_STATE = 50;
    private static final int SEARCH_FEED = 60;
    private static final int SEARCH_ARTICLE = 70;
    private static final int SEARCH_STARRED_ARTICLE = 80;

    /**
     * Built once in onCreate and only read afterwards. It maps each single-segment path to one of
     * the codes above.
     */
    private UriMatcher mUriMatcher;
    /**
     * Creates missing tables through its create...IfNotExist calls and hands out the writable
     * handle for the file at Cache.getInternalDatabasePath.
     */
    private DatabaseHelper mDatabaseHelper;
    /**
     * Null until the first data call. Every method tests it and reopens it before use, so a handle
     * closed through mDatabaseHelper.close() in delete's default branch is replaced on the next
     * call.
     */
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        // With NO_MATCH as the root code, a URI whose path is not registered gets -1 from match
        // and falls past every case.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Paths have no wildcards. Ids and options travel as query parameters, which UriMatcher
        // does not look at, so article?userId=a&subscriptionId=b still matches ARTICLE.
        mUriMatcher.addURI(AUTHORITY, "article", ARTICLE);
        mUriMatcher.addURI(AUTHORITY, "subscription", SUBSCRIPTION);
        mUriMatcher.addURI(AUTHORITY, "state", ARTICLE_STATE);
        mUriMatcher.addURI(AUTHORITY, "subscription_relation", SUBSCRIPTION_RELATION);
        mUriMatcher.addURI(AUTHORITY, "subscription_unread_count", SUBSCRIPTION_UNREAD_COUNT);
        mUriMatcher.addURI(AUTHORITY, "search_feed", SEARCH_FEED);
        mUriMatcher.addURI(AUTHORITY, "search_article", SEARCH_ARTICLE);
        mUriMatcher.addURI(AUTHORITY, "search_starred_article", SEARCH_STARRED_ARTICLE);
        // Only the helper is built here. No database is opened until the first data method calls
        // getWritableDatabase.
        mDatabaseHelper = new DatabaseHelper(getContext(), Cache.getInternalDatabasePath(getContext()));
        // There is no failure path, so the provider always reports that it loaded.
        return true;
    }

    /**
     * Every registered path reports the same directory MIME type, because each one yields a set of
     * rows. An unregistered path falls out of the switch and gets null.
     */
    @Override
    public String getType(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case ARTICLE:
                return "vnd.android.cursor.dir/net.soltedex.readable.internal";
            case SUBSCRIPTION:
                return "vnd.android.cursor.dir/net.soltedex.readable.internal";
            case ARTICLE_STATE:
                return "vnd.android.cursor.dir/net.soltedex.readable.internal";
            case SUBSCRIPTION_RELATION:
                return "vnd.android.cursor.dir/net.soltedex.readable.internal";
            case SUBSCRIPTION_UNREAD_COUNT:
                return "vnd.android.cursor.dir/net.soltedex.readable.internal";
            case SEARCH_FEED:
                return "vnd.android.cursor.dir/net.soltedex.readable.internal";
            case SEARCH_ARTICLE:
                return "vnd.android.cursor.dir/net.soltedex.readable.internal";
            case SEARCH_STARRED_ARTICLE:
                return "vnd.android.cursor.dir/net.soltedex.readable.internal";
        }
        return null;
    }

    /**
     * Deletes rows from the table chosen by path and parameters and returns the number removed. A
     * SQLiteException inside any handled case is printed rather than thrown, and the method then
     * returns whatever deletedRow held, which is 0 unless the delete itself had already returned.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // instanceof is false for null, so this single test covers both the very first call and a
        // handle that was closed earlier. Either way the handle is replaced before any statement
        // runs.
        if (!(mDatabase instanceof SQLiteDatabase) || !mDatabase.isOpen()) {
            if (mDatabase instanceof SQLiteDatabase) {
                mDatabase.close();
            }
            // Returns a writable handle through the helper, opening the file and running the
            // helper's create or upgrade step if that has not happened yet.
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        // Stays 0 when a required parameter is missing, when the path has no delete case, or when
        // the statement throws.
        int deletedRow = 0;
        switch (mUriMatcher.match(uri)) {
            case ARTICLE:
                try {
                    // Both userId and subscriptionId are needed to name the per-subscription
                    // article table. If either is null or empty, nothing is deleted, nothing is
                    // notified, and 0 is returned.
                    String userId = uri.getQueryParameter("userId");
                    String subscriptionId = uri.getQueryParameter("subscriptionId");
                    String method = uri.getQueryParameter("method");
                    String maxNumber = uri.getQueryParameter("max_number");
                    // Defaults to newest first. Passing order=o flips both keep-set subqueries
                    // below to ASC, so the rows kept become the oldest ones instead of the newest.
                    String order = "DESC";
                    String oldestFirst = "o";
                    if (oldestFirst.equals(uri.getQueryParameter("order"))) {
                        order = "ASC";
                    }
                    // TextUtils.isEmpty treats null and the empty string the same, so an absent
                    // parameter and order-only URIs are both rejected here.
                    if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(subscriptionId)) {
                        // Any other method value, including none at all, falls to the plain delete
                        // in the else branch, which uses the caller's selection.
                        if ("remove_extra".equals(method)) {
                            // Deletes articles outside both the newest max_number articles
                            // and the newest max_number unread articles
                            long limit;
                            // A missing max_number makes parseLong(null) throw
                            // NumberFormatException as well. So both absent and non-numeric values
                            // become a SQLiteException, which the outer catch prints, and the call
                            // returns 0 with no rows deleted.
                            try {
                                limit = Long.parseLong(maxNumber);
                            } catch (NumberFormatException e) {
                                throw new SQLiteException("Invalid max_number: " + maxNumber);
                            }
                            // The state table is named by user only, so one state table is joined
                            // against the article table of every subscription the user has.
                            String articleTableName = ArticleDatabase.getTableName(subscriptionId, userId);
                            String articleStateTableName = ArticleStateDatabase.getTableName(userId);
                            // Both tables are created first so that the join inside the subqueries
                            // cannot fail for a subscription or user seen for the first time.
                            mDatabaseHelper.createArticleTableIfNotExist(articleTableName);
                            mDatabaseHelper.createArticleStateTableIfNotExist(articleStateTableName);
                            // A LEFT JOIN keeps every article even when it has no state row. Such
                            // rows carry NULL in every state column, which matters for the unread
                            // test below.
                            StringBuilder table = new StringBuilder();
                            table.append(articleTableName);
                            table.append(" LEFT JOIN ");
                            table.append(articleStateTableName);
                            table.append(" ON ");
                            table.append(articleTableName);
                            table.append(".id = ");
                            table.append(articleStateTableName);
                            table.append(".article_id");
                            // This is the first keep-set: the limit rows of the article table
                            // taken by timestamp_usec in the chosen order. For limit 100 and DESC
                            // it reads <articles>._id NOT IN (SELECT _id from <articles> ORDER BY
                            // timestamp_usec DESC LIMIT 100).
                            StringBuilder notInNewestSelection = new StringBuilder();
                            notInNewestSelection.append(articleTableName);
                            notInNewestSelection.append("._id NOT IN (SELECT _id from ");
                            notInNewestSelection.append(articleTableName);
                            notInNewestSelection.append(" ORDER BY ");
                            notInNewestSelection.append("timestamp_usec");
                            notInNewestSelection.append(" ");
                            notInNewestSelection.append(order);
                            notInNewestSelection.append(" LIMIT ");
                            notInNewestSelection.append(limit);
                            notInNewestSelection.append(")");
                            // This is the second keep-set: the first limit unread articles in the
                            // same order. The WHERE is applied after the LEFT JOIN, and NULL <> 1
                            // is not true in SQLite, so an article without a state row does not
                            // count as unread here and is protected only by the first set.
                            StringBuilder notInNewestUnreadSelection = new StringBuilder();
                            notInNewestUnreadSelection.append(articleTableName);
                            notInNewestUnreadSelection.append("._id NOT IN (SELECT ");
                            notInNewestUnreadSelection.append(articleTableName);
                            notInNewestUnreadSelection.append("._id FROM ");
                            notInNewestUnreadSelection.append(table);
                            notInNewestUnreadSelection.append(" WHERE ");
                            notInNewestUnreadSelection.append(articleStateTableName);
                            notInNewestUnreadSelection.append(".is_read <> 1");
                            notInNewestUnreadSelection.append(" ORDER BY ");
                            notInNewestUnreadSelection.append(articleTableName);
                            notInNewestUnreadSelection.append(".");
                            notInNewestUnreadSelection.append("timestamp_usec");
                            notInNewestUnreadSelection.append(" ");
                            notInNewestUnreadSelection.append(order);
                            notInNewestUnreadSelection.append(" ");
                            notInNewestUnreadSelection.append("LIMIT ");
                            notInNewestUnreadSelection.append(limit);
                            notInNewestUnreadSelection.append(")");
                            // A row is deleted only if it lies outside both keep-sets. Take limit
                            // 2, DESC, articles F E D C B A newest first, with D, B and A unread.
                            // The first set keeps F and E, the second keeps D and B, so C and A
                            // are deleted and deletedRow is 2. With limit 0 both sets are empty
                            // and every row goes. A negative limit means no upper bound in SQLite,
                            // so nothing is deleted.
                            StringBuilder removeExtraSelection = new StringBuilder();
                            removeExtraSelection.append(notInNewestSelection);
                            removeExtraSelection.append(" AND ");
                            removeExtraSelection.append(notInNewestUnreadSelection);
                            // setTransactionSuccessful runs only if delete returns normally. A
                            // statement that throws makes endTransaction roll back, and the
                            // exception reaches the outer catch.
                            mDatabase.beginTransaction();
                            try {
                                // No selection arguments are passed, because the only variable
                                // value, limit, was parsed to a long before it was written into
                                // the SQL text. The caller's own selection and selectionArgs are
                                // not used on this path.
                                deletedRow = mDatabase.delete(articleTableName, removeExtraSelection.toString(), null);
                                mDatabase.setTransactionSuccessful();
                            } finally {
                                mDatabase.endTransaction();
                            }
                            // Sent after endTransaction has committed, so observers that requery
                            // see the trimmed table.
                            getContext().getContentResolver().notifyChange(uri, null);
                        } else {
                            // Plain delete: the caller's selection and selectionArgs go straight
                            // to the per-subscription table, and a null selection removes every
                            // row in it.
                            String tableName = ArticleDatabase.getTableName(subscriptionId, userId);
                            mDatabaseHelper.createArticleTableIfNotExist(tableName);
                            mDatabase.beginTransaction();
                            try {
                                deletedRow = mDatabase.delete(tableName, selection, selectionArgs);
                                mDatabase.setTransactionSuccessful();
                            } finally {
                                mDatabase.endTransaction();
                            }
                            // Observers of the request URI are told even when deletedRow is 0.
                            getContext().getContentResolver().notifyChange(uri, null);
                        }
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Deletes subscription rows for one user. The table-creation call for subscriptions is
            // the only one here that also takes userId.
            case SUBSCRIPTION:
                try {
                    String userId = uri.getQueryParameter("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        String tableName = SubscriptionDatabase.getTableName(userId);
                        mDatabaseHelper.createSubscriptionTableIfNotExist(tableName, userId);
                        mDatabase.beginTransaction();
                        try {
                            // As with the article table, a null selection empties the user's
                            // subscription table. The get_group and get_child cursors are not
                            // notified here, only the request URI.
                            deletedRow = mDatabase.delete(tableName, selection, selectionArgs);
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Same flow as SUBSCRIPTION, against the per-user relation table that query reads to
            // split top-level rows from children in get_group and get_child.
            case SUBSCRIPTION_RELATION:
                try {
                    String userId = uri.getQueryParameter("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        String tableName = SubscriptionRelationDatabase.getTableName(userId);
                        mDatabaseHelper.createSubscriptionRelationTableIfNotExist(tableName);
                        mDatabase.beginTransaction();
                        try {
                            deletedRow = mDatabase.delete(tableName, selection, selectionArgs);
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Unlike the article, subscription and relation cases, the three search cases delete
            // without calling notifyChange, so cursors watching these URIs are not told about the
            // change.
            case SEARCH_FEED:
                try {
                    String userId = uri.getQueryParameter("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        String tableName = SearchFeedDatabase.getTableName(userId);
                        mDatabaseHelper.createSearchFeedTableIfNotExist(tableName);
                        mDatabase.beginTransaction();
                        try {
                            deletedRow = mDatabase.delete(tableName, selection, selectionArgs);
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Search articles live in a per-user table created by the same helper call that
            // creates per-subscription article tables.
            case SEARCH_ARTICLE:
                try {
                    String userId = uri.getQueryParameter("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        String tableName = SearchArticleDatabase.getTableName(userId);
                        mDatabaseHelper.createArticleTableIfNotExist(tableName);
                        mDatabase.beginTransaction();
                        try {
                            deletedRow = mDatabase.delete(tableName, selection, selectionArgs);
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Starred search results also use the article table creation call. A delete here
            // touches only this per-user table, never the per-subscription article tables or the
            // state table.
            case SEARCH_STARRED_ARTICLE:
                try {
                    String userId = uri.getQueryParameter("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        String tableName = SearchStarredArticleDatabase.getTableName(userId);
                        mDatabaseHelper.createArticleTableIfNotExist(tableName);
                        mDatabase.beginTransaction();
                        try {
                            deletedRow = mDatabase.delete(tableName, selection, selectionArgs);
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Every code without a delete case lands here, including unknown paths,
            // SUBSCRIPTION_UNREAD_COUNT and ARTICLE_STATE. Closing the helper closes the handle it
            // gave out, which is mDatabase, and the next call to any method reopens it through the
            // check at its top. This call returns 0.
            default:
                mDatabaseHelper.close();
        }
        // The count is what SQLiteDatabase.delete reported for a committed statement, or 0 on
        // every other path.
        return deletedRow;
    }

    /**
     * Inserts one row into the article or subscription table. It always returns null, so callers
     * cannot learn the new row id, and paths other than those two do nothing beyond reopening the
     * handle.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!(mDatabase instanceof SQLiteDatabase) || !mDatabase.isOpen()) {
            if (mDatabase instanceof SQLiteDatabase) {
                mDatabase.close();
            }
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        // Only ARTICLE and SUBSCRIPTION are handled. Any other code skips the switch and still
        // returns null with nothing notified.
        switch (mUriMatcher.match(uri)) {
            case ARTICLE:
                try {
                    String subscriptionId = uri.getQueryParameter("subscriptionId");
                    String userId = uri.getQueryParameter("userId");
                    if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(subscriptionId)) {
                        // CONFLICT_REPLACE below means that, if the table declares a unique or
                        // primary key, a row with the same key replaces the stored one instead of
                        // failing the insert.
                        String tableName = ArticleDatabase.getTableName(subscriptionId, userId);
                        mDatabaseHelper.createArticleTableIfNotExist(tableName);
                        mDatabase.beginTransaction();
                        try {
                            // The returned row id is not used. The transaction wraps this single
                            // statement, so a throw rolls it back before the outer catch prints
                            // it.
                            mDatabase.insertWithOnConflict(
                                    tableName, null, values,
                                    SQLiteDatabase.CONFLICT_REPLACE
                            );
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        // Sent only after endTransaction returns, so observers that requery see
                        // the new row.
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Same flow as ARTICLE, but only userId is needed. This is the last case, which is why
            // it has no break.
            case SUBSCRIPTION:
                try {
                    String userId = uri.getQueryParameter("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        String tableName = SubscriptionDatabase.getTableName(userId);
                        mDatabaseHelper.createSubscriptionTableIfNotExist(tableName, userId);
                        mDatabase.beginTransaction();
                        try {
                            mDatabase.insertWithOnConflict(
                                    tableName, null, values,
                                    SQLiteDatabase.CONFLICT_REPLACE
                            );
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
        }
        return null;
    }

    /**
     * Writes an array of rows to one table in a single transaction and returns how many inserts
     * gave back a positive row id. Because it is synchronized on the provider, two bulkInsert
     * calls never run at the same time.
     */
    @Override
    public synchronized int bulkInsert(Uri uri, ContentValues[] allValues) {
        if (!(mDatabase instanceof SQLiteDatabase) || !mDatabase.isOpen()) {
            if (mDatabase instanceof SQLiteDatabase) {
                mDatabase.close();
            }
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        // Stays 0 for an empty array, a missing userId, or a path with no case here, which
        // includes any unmatched URI.
        int insertedRow = 0;
        // These are declared once because all case blocks share one switch scope. For the same
        // reason subscriptionId in the ARTICLE case is a switch-wide name.
        String userId;
        String tableName;
        switch (mUriMatcher.match(uri)) {
            // Unread counts per subscription. Besides the request URI, this case notifies the
            // get_group and get_child subscription URIs, because those queries LEFT JOIN this
            // table and show its unread_count.
            case SUBSCRIPTION_UNREAD_COUNT:
                userId = uri.getQueryParameter("userId");
                if (!TextUtils.isEmpty(userId)) {
                    tableName = SubscriptionUnreadCountDatabase.getTableName(userId);
                    mDatabaseHelper.createSubscriptionUnreadCountTableIfNotExist(tableName);
                    // Table creation and beginTransaction sit outside the try, so an exception
                    // from either one is not caught here and reaches the caller. Only failures
                    // inside the loop or during the notifications are printed.
                    mDatabase.beginTransaction();
                    try {
                        try {
                            // Each value is inserted with REPLACE. A call that returns -1 is not
                            // counted, so three values where one insert returns -1 leave
                            // insertedRow at 2.
                            for (ContentValues value : allValues) {
                                if (mDatabase.insertWithOnConflict(
                                        tableName, null, value,
                                        SQLiteDatabase.CONFLICT_REPLACE
                                ) > 0) {
                                    insertedRow++;
                                }
                            }
                            // Reached only if every insert in the loop returned without throwing.
                            // Otherwise endTransaction in the finally rolls back all rows of this
                            // batch together.
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        // Sent only after the commit, so an observer that reacts to it reads every
                        // row of the batch.
                        getContext().getContentResolver().notifyChange(uri, null);
                        // The get_child string built below is the same one the get_child branch of
                        // query sets as its cursor's notification URI, so a change to either place
                        // must be mirrored in the other. The get_group URI has the same shape,
                        // built from Settings.getAuthority and userId.
                        String authority = Settings.getAuthority(getContext());
                        StringBuilder subscriptionUri = new StringBuilder();
                        subscriptionUri.append("content://");
                        subscriptionUri.append(authority);
                        subscriptionUri.append("/subscription?userId=");
                        subscriptionUri.append(userId);
                        subscriptionUri.append("&");
                        subscriptionUri.append("method=get_group");
                        getContext().getContentResolver().notifyChange(Uri.parse(subscriptionUri.toString()), null);
                        subscriptionUri = new StringBuilder();
                        subscriptionUri.append("content://");
                        subscriptionUri.append(authority);
                        subscriptionUri.append("/subscription?userId=");
                        subscriptionUri.append(userId);
                        subscriptionUri.append("&");
                        subscriptionUri.append("method=get_child");
                        getContext().getContentResolver().notifyChange(Uri.parse(subscriptionUri.toString()), null);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Subscription rows. Unlike the other cases, no notifyChange goes to the request URI
            // itself, only to the get_group and get_child URIs built below.
            case SUBSCRIPTION:
                userId = uri.getQueryParameter("userId");
                if (!TextUtils.isEmpty(userId)) {
                    tableName = SubscriptionDatabase.getTableName(userId);
                    // The table is created before beginTransaction and outside the try, as in
                    // every case of this method.
                    mDatabaseHelper.createSubscriptionTableIfNotExist(tableName, userId);
                    mDatabase.beginTransaction();
                    try {
                        try {
                            for (ContentValues value : allValues) {
                                if (mDatabase.insertWithOnConflict(
                                        tableName, null, value,
                                        SQLiteDatabase.CONFLICT_REPLACE
                                ) > 0) {
                                    insertedRow++;
                                }
                            }
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        String authority = Settings.getAuthority(getContext());
                        StringBuilder subscriptionUri = new StringBuilder();
                        subscriptionUri.append("content://");
                        subscriptionUri.append(authority);
                        subscriptionUri.append("/subscription?userId=");
                        subscriptionUri.append(userId);
                        subscriptionUri.append("&");
                        subscriptionUri.append("method=get_group");
                        getContext().getContentResolver().notifyChange(Uri.parse(subscriptionUri.toString()), null);
                        subscriptionUri = new StringBuilder();
                        subscriptionUri.append("content://");
                        subscriptionUri.append(authority);
                        subscriptionUri.append("/subscription?userId=");
                        subscriptionUri.append(userId);
                        subscriptionUri.append("&");
                        subscriptionUri.append("method=get_child");
                        getContext().getContentResolver().notifyChange(Uri.parse(subscriptionUri.toString()), null);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Read and starred state rows. Only the request URI is notified here, and no article
            // or subscription URI is told about the new state.
            case ARTICLE_STATE:
                userId = uri.getQueryParameter("userId");
                if (!TextUtils.isEmpty(userId)) {
                    tableName = ArticleStateDatabase.getTableName(userId);
                    mDatabaseHelper.createArticleStateTableIfNotExist(tableName);
                    mDatabase.beginTransaction();
                    try {
                        try {
                            for (ContentValues value : allValues) {
                                if (mDatabase.insertWithOnConflict(
                                        tableName, null, value,
                                        SQLiteDatabase.CONFLICT_REPLACE
                                ) > 0) {
                                    insertedRow++;
                                }
                            }
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        getContext().getContentResolver().notifyChange(uri, null);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Relation rows, which query uses to decide which subscriptions are children of which
            // group. As with ARTICLE_STATE, only the request URI is notified, even though
            // get_group and get_child read this table.
            case SUBSCRIPTION_RELATION:
                userId = uri.getQueryParameter("userId");
                if (!TextUtils.isEmpty(userId)) {
                    tableName = SubscriptionRelationDatabase.getTableName(userId);
                    mDatabaseHelper.createSubscriptionRelationTableIfNotExist(tableName);
                    mDatabase.beginTransaction();
                    try {
                        try {
                            for (ContentValues value : allValues) {
                                if (mDatabase.insertWithOnConflict(
                                        tableName, null, value,
                                        SQLiteDatabase.CONFLICT_REPLACE
                                ) > 0) {
                                    insertedRow++;
                                }
                            }
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        getContext().getContentResolver().notifyChange(uri, null);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Both ids are needed because the table is named per subscription and per user. If
            // either one is missing, the batch is skipped and the count stays 0.
            case ARTICLE:
                String subscriptionId = uri.getQueryParameter("subscriptionId");
                userId = uri.getQueryParameter("userId");
                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(subscriptionId)) {
                    tableName = ArticleDatabase.getTableName(subscriptionId, userId);
                    mDatabaseHelper.createArticleTableIfNotExist(tableName);
                    mDatabase.beginTransaction();
                    try {
                        try {
                            for (ContentValues value : allValues) {
                                if (mDatabase.insertWithOnConflict(
                                        tableName, null, value,
                                        SQLiteDatabase.CONFLICT_REPLACE
                                ) > 0) {
                                    // This counts a positive row id exactly as the other cases do.
                                    insertedRow += 1;
                                }
                            }
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        getContext().getContentResolver().notifyChange(uri, null);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Search result feeds. The left_join_subscription branch of query joins this table
            // with the subscription table by url.
            case SEARCH_FEED:
                userId = uri.getQueryParameter("userId");
                if (!TextUtils.isEmpty(userId)) {
                    tableName = SearchFeedDatabase.getTableName(userId);
                    mDatabaseHelper.createSearchFeedTableIfNotExist(tableName);
                    mDatabase.beginTransaction();
                    try {
                        try {
                            for (ContentValues value : allValues) {
                                if (mDatabase.insertWithOnConflict(
                                        tableName, null, value,
                                        SQLiteDatabase.CONFLICT_REPLACE
                                ) > 0) {
                                    insertedRow++;
                                }
                            }
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        getContext().getContentResolver().notifyChange(uri, null);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Search articles, and the starred case below, go to per-user tables created by the
            // article table call. Query reads them back joined to the state table.
            case SEARCH_ARTICLE:
                userId = uri.getQueryParameter("userId");
                if (!TextUtils.isEmpty(userId)) {
                    tableName = SearchArticleDatabase.getTableName(userId);
                    mDatabaseHelper.createArticleTableIfNotExist(tableName);
                    mDatabase.beginTransaction();
                    try {
                        try {
                            for (ContentValues value : allValues) {
                                if (mDatabase.insertWithOnConflict(
                                        tableName, null, value,
                                        SQLiteDatabase.CONFLICT_REPLACE
                                ) > 0) {
                                    insertedRow++;
                                }
                            }
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        getContext().getContentResolver().notifyChange(uri, null);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case SEARCH_STARRED_ARTICLE:
                userId = uri.getQueryParameter("userId");
                if (!TextUtils.isEmpty(userId)) {
                    tableName = SearchStarredArticleDatabase.getTableName(userId);
                    mDatabaseHelper.createArticleTableIfNotExist(tableName);
                    mDatabase.beginTransaction();
                    try {
                        try {
                            for (ContentValues value : allValues) {
                                if (mDatabase.insertWithOnConflict(
                                        tableName, null, value,
                                        SQLiteDatabase.CONFLICT_REPLACE
                                ) > 0) {
                                    insertedRow++;
                                }
                            }
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        getContext().getContentResolver().notifyChange(uri, null);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        // Counts positive row ids, not distinct stored rows. With REPLACE, a value that overwrites
        // an existing row still returns a row id and counts as one.
        return insertedRow;
    }

    /**
     * Returns a cursor for the path, or null when a required parameter is missing, the path is
     * unknown, get_child lacks groupSubscriptionId, or SQLite throws. The joined branches ignore
     * the caller's columns and sortOrder and supply their own projection, order and limit.
     */
    @Override
    public Cursor query(
            Uri uri, String[] columns, String selection,
            String[] selectionArgs, String sortOrder
    ) {
        if (!(mDatabase instanceof SQLiteDatabase) || !mDatabase.isOpen()) {
            if (mDatabase instanceof SQLiteDatabase) {
                mDatabase.close();
            }
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        // Stays null on every path that does not assign it, so callers have to handle a null
        // result.
        Cursor cursor = null;
        switch (mUriMatcher.match(uri)) {
            case ARTICLE:
                try {
                    String subscriptionId = uri.getQueryParameter("subscriptionId");
                    String userId = uri.getQueryParameter("userId");
                    // method=left_join_article_state selects the joined form. Any other value, or
                    // none, runs a plain query on the raw article table with the caller's
                    // arguments.
                    String method = uri.getQueryParameter("method");
                    // In the joined form, only the literal value true registers the cursor for
                    // change notification. The plain form always registers it.
                    String notification = uri.getQueryParameter("notification");
                    if ("left_join_article_state".equals(method)) {
                        if (!TextUtils.isEmpty(subscriptionId) && !TextUtils.isEmpty(userId)) {
                            String articleTableName = ArticleDatabase.getTableName(subscriptionId, userId);
                            String articleStateTableName = ArticleStateDatabase.getTableName(userId);
                            // The LEFT JOIN on article id = state article_id keeps articles that
                            // have no state row. Their is_read and is_starred come back NULL in
                            // the cursor.
                            StringBuilder table = new StringBuilder();
                            table.append(articleTableName);
                            table.append(" LEFT JOIN ");
                            table.append(articleStateTableName);
                            table.append(" ON ");
                            table.append(articleTableName);
                            table.append(".id = ");
                            table.append(articleStateTableName);
                            table.append(".article_id");
                            // The tables are created before querying, so a new subscription or
                            // user gets an empty cursor rather than a no-such-table error.
                            mDatabaseHelper.createArticleTableIfNotExist(articleTableName);
                            mDatabaseHelper.createArticleStateTableIfNotExist(articleStateTableName);
                            // The view setting is read on every query, so changing it takes effect
                            // the next time the cursor is requeried.
                            int view = Settings.getView(getContext());
                            // Each column is qualified with its table and given a bare alias, so
                            // cursor column names are plain, such as title or is_read, whatever
                            // the per-user table names are. The aliases also keep _id and id from
                            // being ambiguous between the two joined tables.
                            StringBuilder projectionArticleList = new StringBuilder();
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append("._id AS _id");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("id");
                            projectionArticleList.append(" AS id");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("title");
                            projectionArticleList.append(" AS title");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("href");
                            projectionArticleList.append(" AS href");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("author");
                            projectionArticleList.append(" AS author");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("summary_content");
                            projectionArticleList.append(" AS summary_content");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("stripped_summary_content");
                            projectionArticleList.append(" AS stripped_summary_content");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("content_image_href");
                            projectionArticleList.append(" AS ");
                            projectionArticleList.append("content_image_href");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("enclosure_image_href");
                            projectionArticleList.append(" AS ");
                            projectionArticleList.append("enclosure_image_href");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("enclosure_audio_type");
                            projectionArticleList.append(" AS ");
                            projectionArticleList.append("enclosure_audio_type");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("enclosure_audio_href");
                            projectionArticleList.append(" AS ");
                            projectionArticleList.append("enclosure_audio_href");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("enclosure_video_type");
                            projectionArticleList.append(" AS ");
                            projectionArticleList.append("enclosure_video_type");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("enclosure_video_href");
                            projectionArticleList.append(" AS ");
                            projectionArticleList.append("enclosure_video_href");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("original_subscription_title");
                            projectionArticleList.append(" AS original_subscription_title");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("original_subscription_url");
                            projectionArticleList.append(" AS original_subscription_url");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("published");
                            projectionArticleList.append(" AS published");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("timestamp_usec");
                            projectionArticleList.append(" AS timestamp_usec");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("crawl_time_msec");
                            projectionArticleList.append(" AS crawl_time_msec");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleStateTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("is_read");
                            projectionArticleList.append(" AS is_read");
                            projectionArticleList.append(", ");
                            projectionArticleList.append(articleStateTableName);
                            projectionArticleList.append(".");
                            projectionArticleList.append("is_starred");
                            projectionArticleList.append(" AS is_starred");
                            // With VIEW_UNREAD_ONLY an unread-only filter is ANDed onto the caller's
                            // selection. Articles with no state row have is_read NULL and are
                            // filtered out as well.
                            if (view == Settings.VIEW_UNREAD_ONLY) {
                                StringBuilder unreadOnlySelection = new StringBuilder();
                                unreadOnlySelection.append(articleStateTableName);
                                unreadOnlySelection.append(".");
                                unreadOnlySelection.append("is_read");
                                unreadOnlySelection.append(" <> 1");
                                // concatenateWhere wraps each non-empty side in parentheses, so a
                                // caller selection of a OR b becomes (a OR b) AND (<state>.is_read
                                // <> 1). With an empty caller selection the result is just the
                                // unread clause. selectionArgs still line up, because the added
                                // clause has no placeholders.
                                selection = DatabaseUtils.concatenateWhere(selection, unreadOnlySelection.toString());
                            }
                            // The starred pseudo-subscription is recognised by its exact id: with
                            // userId u1, only subscriptionId user/u1/state/starred matches. The
                            // added is_starred = 1 test drops rows whose state is unstarred, and
                            // also rows with no state row, whose is_starred is NULL.
                            if (subscriptionId.equals("user/" + userId + "/state/starred")) {
                                if (TextUtils.isEmpty(selection)) {
                                    StringBuilder starredSelection = new StringBuilder();
                                    starredSelection.append(articleStateTableName);
                                    starredSelection.append(".");
                                    starredSelection.append("is_starred");
                                    starredSelection.append(" = 1");
                                    selection = starredSelection.toString();
                                } else {
                                    // A non-empty selection is joined with AND without adding
                                    // parentheses. When the unread-only filter ran above, the
                                    // selection was already parenthesised by concatenateWhere.
                                    StringBuilder selectionWithStarred = new StringBuilder();
                                    selectionWithStarred.append(selection);
                                    selectionWithStarred.append(" AND ");
                                    selectionWithStarred.append(articleStateTableName);
                                    selectionWithStarred.append(".");
                                    selectionWithStarred.append("is_starred");
                                    selectionWithStarred.append(" = 1");
                                    selection = selectionWithStarred.toString();
                                }
                            }
                            // This query overload has no limit argument, so LIMIT 2000 is appended
                            // to the ORDER BY text and ends up at the close of the SQL. The result
                            // is at most 2000 rows, those with the latest crawl_time_msec, newest
                            // first.
                            StringBuilder sortOrderArticleList = new StringBuilder();
                            sortOrderArticleList.append(articleTableName);
                            sortOrderArticleList.append(".");
                            sortOrderArticleList.append("crawl_time_msec");
                            sortOrderArticleList.append(" DESC ");
                            sortOrderArticleList.append("LIMIT ");
                            sortOrderArticleList.append(ARTICLE_MAX_NUMBER);
                            // The projection string is split on commas into the column array. Each
                            // piece keeps its leading space, which SQLite accepts, and this works
                            // only because no column expression contains a comma.
                            cursor = mDatabase.query(
                                    table.toString(),
                                    projectionArticleList.toString().split(","),
                                    selection, selectionArgs, null, null,
                                    sortOrderArticleList.toString()
                            );
                            // Without this call the joined cursor gets no notification URI and
                            // does not reload on notifyChange.
                            if ("true".equals(notification)) {
                                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                            }
                        }
                    } else {
                        // Plain form: the caller's columns, selection and sortOrder go unchanged
                        // to the per-subscription table, with no row cap.
                        if (!TextUtils.isEmpty(subscriptionId) && !TextUtils.isEmpty(userId)) {
                            String tableName = ArticleDatabase.getTableName(subscriptionId, userId);
                            mDatabaseHelper.createArticleTableIfNotExist(tableName);
                            cursor = mDatabase.query(tableName, columns, selection, selectionArgs, null, null, sortOrder);
                            cursor.setNotificationUri(getContext().getContentResolver(), uri);
                        }
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // There are three forms, chosen by method. get_group and get_child return their
            // cursors directly from inside the switch, and any other value runs a plain query on
            // the subscription table.
            case SUBSCRIPTION:
                try {
                    String userId = uri.getQueryParameter("userId");
                    String method = uri.getQueryParameter("method");
                    if (!TextUtils.isEmpty(userId)) {
                        String tableName;
                        if ("get_group".equals(method)) {
                            String subscriptionTableName = SubscriptionDatabase.getTableName(userId);
                            String subscriptionRelationTableName = SubscriptionRelationDatabase.getTableName(userId);
                            // All three per-user tables are named and created here. The relation
                            // table is read by the NOT IN subquery in the selection even though it
                            // is not part of the join.
                            String subscriptionUnreadCountTableName = SubscriptionUnreadCountDatabase.getTableName(userId);
                            // The LEFT JOIN on subscription id = unread count subscription_id
                            // keeps subscriptions that have no count row. For them unread_count is
                            // NULL.
                            StringBuilder table = new StringBuilder();
                            table.append(subscriptionTableName);
                            table.append(" LEFT JOIN ");
                            table.append(subscriptionUnreadCountTableName);
                            table.append(" ON ");
                            table.append(subscriptionTableName);
                            table.append(".id = ");
                            table.append(subscriptionUnreadCountTableName);
                            table.append(".subscription_id");
                            mDatabaseHelper.createSubscriptionTableIfNotExist(subscriptionTableName, userId);
                            mDatabaseHelper.createSubscriptionRelationTableIfNotExist(subscriptionRelationTableName);
                            mDatabaseHelper.createSubscriptionUnreadCountTableIfNotExist(subscriptionUnreadCountTableName);
                            StringBuilder projectionSubscriptionGroup = new StringBuilder();
                            projectionSubscriptionGroup.append(subscriptionTableName);
                            projectionSubscriptionGroup.append("._id AS _id");
                            projectionSubscriptionGroup.append(", ");
                            projectionSubscriptionGroup.append(subscriptionTableName);
                            projectionSubscriptionGroup.append(".");
                            projectionSubscriptionGroup.append("type");
                            projectionSubscriptionGroup.append(" AS type");
                            projectionSubscriptionGroup.append(", ");
                            projectionSubscriptionGroup.append(subscriptionTableName);
                            projectionSubscriptionGroup.append(".");
                            projectionSubscriptionGroup.append("id");
                            projectionSubscriptionGroup.append(" AS id");
                            projectionSubscriptionGroup.append(", ");
                            projectionSubscriptionGroup.append(subscriptionTableName);
                            projectionSubscriptionGroup.append(".");
                            projectionSubscriptionGroup.append("url");
                            projectionSubscriptionGroup.append(" AS url");
                            projectionSubscriptionGroup.append(", ");
                            projectionSubscriptionGroup.append(subscriptionTableName);
                            projectionSubscriptionGroup.append(".");
                            projectionSubscriptionGroup.append("title");
                            projectionSubscriptionGroup.append(" AS title");
                            projectionSubscriptionGroup.append(", ");
                            projectionSubscriptionGroup.append(subscriptionTableName);
                            projectionSubscriptionGroup.append(".");
                            projectionSubscriptionGroup.append("first_item_msec");
                            projectionSubscriptionGroup.append(" AS ");
                            projectionSubscriptionGroup.append("first_item_msec");
                            projectionSubscriptionGroup.append(", ");
                            projectionSubscriptionGroup.append(subscriptionTableName);
                            projectionSubscriptionGroup.append(".");
                            projectionSubscriptionGroup.append("html_url");
                            projectionSubscriptionGroup.append(" AS html_url");
                            projectionSubscriptionGroup.append(", ");
                            projectionSubscriptionGroup.append(subscriptionUnreadCountTableName);
                            projectionSubscriptionGroup.append(".");
                            projectionSubscriptionGroup.append("unread_count");
                            projectionSubscriptionGroup.append(" AS unread_count");
                            // The base rule: a top-level row is one whose id is not listed as any
                            // group's child in the relation table.
                            StringBuilder subscriptionSelection = new StringBuilder();
                            subscriptionSelection.append(subscriptionTableName);
                            subscriptionSelection.append(".");
                            subscriptionSelection.append("id");
                            subscriptionSelection.append(" NOT IN (SELECT ");
                            subscriptionSelection.append("child_subscription_id");
                            subscriptionSelection.append(" FROM ");
                            subscriptionSelection.append(subscriptionRelationTableName);
                            subscriptionSelection.append(")");
                            // With VIEW_UNREAD_ONLY a top-level row also needs a non-zero unread_count. A
                            // subscription with no unread count row has NULL from the LEFT JOIN,
                            // which fails <> 0 as well, so it is hidden too.
                            if (Settings.getView(getContext()) == Settings.VIEW_UNREAD_ONLY) {
                                StringBuilder unreadOnlySelection = new StringBuilder();
                                unreadOnlySelection.append(subscriptionSelection.toString());
                                unreadOnlySelection.append(" AND ");
                                unreadOnlySelection.append(subscriptionUnreadCountTableName);
                                unreadOnlySelection.append(".");
                                unreadOnlySelection.append("unread_count");
                                unreadOnlySelection.append(" <> 0");
                                subscriptionSelection.replace(0, subscriptionSelection.length(), unreadOnlySelection.toString());
                            }
                            // The parentheses make the unread-only AND bind before the ORs. The
                            // final text is (<base>[ AND unread_count <> 0]) OR type = 1 OR type =
                            // 2, so rows of type 1 or 2 are returned, within the 500 limit,
                            // whatever their unread count and whether or not they are listed as
                            // children.
                            StringBuilder withReadingListSelection = new StringBuilder();
                            withReadingListSelection.append("(");
                            withReadingListSelection.append(subscriptionSelection.toString());
                            withReadingListSelection.append(")");
                            withReadingListSelection.append(" OR ");
                            withReadingListSelection.append(subscriptionTableName);
                            withReadingListSelection.append(".");
                            withReadingListSelection.append("type");
                            withReadingListSelection.append(" = ");
                            withReadingListSelection.append(String.valueOf(1));
                            StringBuilder groupSelection = new StringBuilder();
                            groupSelection.append(withReadingListSelection.toString());
                            groupSelection.append(" OR ");
                            groupSelection.append(subscriptionTableName);
                            groupSelection.append(".");
                            groupSelection.append("type");
                            groupSelection.append(" = ");
                            groupSelection.append(String.valueOf(2));
                            // As in the article query, LIMIT 500 rides at the end of the ORDER BY
                            // text. Rows come out by type ascending, then by title ascending, up
                            // to 500.
                            StringBuilder sortOrderSubscription = new StringBuilder();
                            sortOrderSubscription.append(subscriptionTableName);
                            sortOrderSubscription.append(".");
                            sortOrderSubscription.append("type");
                            sortOrderSubscription.append(" ASC");
                            sortOrderSubscription.append(", ");
                            sortOrderSubscription.append(subscriptionTableName);
                            sortOrderSubscription.append(".");
                            sortOrderSubscription.append("title");
                            sortOrderSubscription.append(" ASC ");
                            sortOrderSubscription.append("LIMIT 500");
                            // No selection arguments are passed, because the selection holds only
                            // table names and numeric literals.
                            Cursor groupCursor = mDatabase.query(
                                    table.toString(), projectionSubscriptionGroup.toString().split(","),
                                    groupSelection.toString(), null, null, null,
                                    sortOrderSubscription.toString()
                            );
                            // The cursor watches the request URI. bulkInsert notifies a get_group
                            // URI built from Settings.getAuthority and userId, so callers that
                            // query with that same form are reloaded after subscription or unread
                            // count writes.
                            groupCursor.setNotificationUri(getContext().getContentResolver(), uri);
                            return groupCursor;
                        } else if ("get_child".equals(method)) {
                            // Without groupSubscriptionId this branch falls through to the break,
                            // and query returns null.
                            String groupSubscriptionId = uri.getQueryParameter("groupSubscriptionId");
                            if (!TextUtils.isEmpty(groupSubscriptionId)) {
                                String subscriptionTableName = SubscriptionDatabase.getTableName(userId);
                                String subscriptionRelationTableName = SubscriptionRelationDatabase.getTableName(userId);
                                String subscriptionUnreadCountTableName = SubscriptionUnreadCountDatabase.getTableName(userId);
                                StringBuilder table = new StringBuilder();
                                table.append(subscriptionTableName);
                                table.append(" LEFT JOIN ");
                                table.append(subscriptionUnreadCountTableName);
                                table.append(" ON ");
                                table.append(subscriptionTableName);
                                table.append(".id = ");
                                table.append(subscriptionUnreadCountTableName);
                                table.append(".subscription_id");
                                mDatabaseHelper.createSubscriptionTableIfNotExist(subscriptionTableName, userId);
                                mDatabaseHelper.createSubscriptionRelationTableIfNotExist(subscriptionRelationTableName);
                                mDatabaseHelper.createSubscriptionUnreadCountTableIfNotExist(subscriptionUnreadCountTableName);
                                StringBuilder projectionSubscriptionChild = new StringBuilder();
                                projectionSubscriptionChild.append(subscriptionTableName);
                                projectionSubscriptionChild.append("._id AS _id");
                                projectionSubscriptionChild.append(", ");
                                projectionSubscriptionChild.append(subscriptionTableName);
                                projectionSubscriptionChild.append(".");
                                projectionSubscriptionChild.append("type");
                                projectionSubscriptionChild.append(" AS type");
                                projectionSubscriptionChild.append(", ");
                                projectionSubscriptionChild.append(subscriptionTableName);
                                projectionSubscriptionChild.append(".");
                                projectionSubscriptionChild.append("id");
                                projectionSubscriptionChild.append(" AS id");
                                projectionSubscriptionChild.append(", ");
                                projectionSubscriptionChild.append(subscriptionTableName);
                                projectionSubscriptionChild.append(".");
                                projectionSubscriptionChild.append("url");
                                projectionSubscriptionChild.append(" AS url");
                                projectionSubscriptionChild.append(", ");
                                projectionSubscriptionChild.append(subscriptionTableName);
                                projectionSubscriptionChild.append(".");
                                projectionSubscriptionChild.append("title");
                                projectionSubscriptionChild.append(" AS title");
                                projectionSubscriptionChild.append(", ");
                                projectionSubscriptionChild.append(subscriptionTableName);
                                projectionSubscriptionChild.append(".");
                                projectionSubscriptionChild.append("first_item_msec");
                                projectionSubscriptionChild.append(" AS ");
                                projectionSubscriptionChild.append("first_item_msec");
                                projectionSubscriptionChild.append(", ");
                                projectionSubscriptionChild.append(subscriptionUnreadCountTableName);
                                projectionSubscriptionChild.append(".");
                                projectionSubscriptionChild.append("unread_count");
                                projectionSubscriptionChild.append(" AS unread_count");
                                projectionSubscriptionChild.append(", ");
                                projectionSubscriptionChild.append(subscriptionTableName);
                                projectionSubscriptionChild.append(".");
                                projectionSubscriptionChild.append("html_url");
                                projectionSubscriptionChild.append(" AS html_url");
                                // The children of one group are the ids listed under the given
                                // group_subscription_id in the relation table. The group id is
                                // bound through ? and the one-element array passed to the query,
                                // not concatenated into the SQL.
                                StringBuilder subscriptionSelection = new StringBuilder();
                                subscriptionSelection.append(subscriptionTableName);
                                subscriptionSelection.append(".");
                                subscriptionSelection.append("id");
                                subscriptionSelection.append(" IN (SELECT ");
                                subscriptionSelection.append("child_subscription_id");
                                subscriptionSelection.append(" FROM ");
                                subscriptionSelection.append(subscriptionRelationTableName);
                                subscriptionSelection.append(" WHERE ");
                                subscriptionSelection.append("group_subscription_id");
                                subscriptionSelection.append(" = ?)");
                                // With VIEW_UNREAD_ONLY, children whose unread_count is 0 or NULL are left
                                // out, as in get_group.
                                if (Settings.getView(getContext()) == Settings.VIEW_UNREAD_ONLY) {
                                    StringBuilder unreadOnlySelection = new StringBuilder();
                                    unreadOnlySelection.append(subscriptionSelection.toString());
                                    unreadOnlySelection.append(" AND ");
                                    unreadOnlySelection.append(subscriptionUnreadCountTableName);
                                    unreadOnlySelection.append(".");
                                    unreadOnlySelection.append("unread_count");
                                    unreadOnlySelection.append(" <> 0");
                                    subscriptionSelection.replace(0, subscriptionSelection.length(), unreadOnlySelection.toString());
                                }
                                StringBuilder sortOrderSubscription = new StringBuilder();
                                sortOrderSubscription.append(subscriptionTableName);
                                sortOrderSubscription.append(".");
                                sortOrderSubscription.append("type");
                                sortOrderSubscription.append(" ASC");
                                sortOrderSubscription.append(", ");
                                sortOrderSubscription.append(subscriptionTableName);
                                sortOrderSubscription.append(".");
                                sortOrderSubscription.append("title");
                                sortOrderSubscription.append(" ASC ");
                                sortOrderSubscription.append("LIMIT 500");
                                Cursor childCursor = mDatabase.query(
                                        table.toString(), projectionSubscriptionChild.toString().split(","),
                                        subscriptionSelection.toString(), new String[]{groupSubscriptionId}, null, null,
                                        sortOrderSubscription.toString()
                                );
                                // The notification URI is rebuilt without groupSubscriptionId.
                                // Every get_child cursor for this user therefore shares one URI
                                // and reloads on the single get_child notification that bulkInsert
                                // sends.
                                String authority = Settings.getAuthority(getContext());
                                StringBuilder subscriptionUri = new StringBuilder();
                                subscriptionUri.append("content://");
                                subscriptionUri.append(authority);
                                subscriptionUri.append("/subscription?userId=");
                                subscriptionUri.append(userId);
                                subscriptionUri.append("&");
                                subscriptionUri.append("method=get_child");
                                childCursor.setNotificationUri(getContext().getContentResolver(), Uri.parse(subscriptionUri.toString()));
                                return childCursor;
                            }
                        } else {
                            // Plain form for any other method value, including none. No
                            // notification URI is set on this cursor.
                            tableName = SubscriptionDatabase.getTableName(userId);
                            mDatabaseHelper.createSubscriptionTableIfNotExist(tableName, userId);
                            cursor = mDatabase.query(
                                    tableName, columns,
                                    selection, selectionArgs,
                                    null, null, sortOrder
                            );
                        }
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Unread count rows as stored, queried with the caller's arguments. The cursor watches
            // the request URI, which bulkInsert notifies for this path.
            case SUBSCRIPTION_UNREAD_COUNT:
                try {
                    String userId = uri.getQueryParameter("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        String tableName = SubscriptionUnreadCountDatabase.getTableName(userId);
                        mDatabaseHelper.createSubscriptionUnreadCountTableIfNotExist(tableName);
                        cursor = mDatabase.query(
                                tableName, columns,
                                selection, selectionArgs,
                                null, null, sortOrder
                        );
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Unlike the other plain queries, this cursor gets no notification URI, so it does not
            // reload when bulkInsert or delete writes relation rows.
            case SUBSCRIPTION_RELATION:
                try {
                    String userId = uri.getQueryParameter("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        String tableName = SubscriptionRelationDatabase.getTableName(userId);
                        mDatabaseHelper.createSubscriptionRelationTableIfNotExist(tableName);
                        cursor = mDatabase.query(
                                tableName, columns,
                                selection, selectionArgs,
                                null, null, sortOrder
                        );
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // State rows queried with the caller's arguments. update and bulkInsert on this path
            // both notify the request URI that this cursor watches.
            case ARTICLE_STATE:
                try {
                    String userId = uri.getQueryParameter("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        String tableName = ArticleStateDatabase.getTableName(userId);
                        mDatabaseHelper.createArticleStateTableIfNotExist(tableName);
                        cursor = mDatabase.query(
                                tableName, columns,
                                selection, selectionArgs,
                                null, null, sortOrder
                        );
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            case SEARCH_FEED:
                try {
                    String userId = uri.getQueryParameter("userId");
                    String method = uri.getQueryParameter("method");
                    if (!TextUtils.isEmpty(userId)) {
                        // Joins search results to the user's subscriptions by url.
                        // subscription_url holds the matching subscription's url, or NULL when no
                        // subscription row shares that url.
                        if ("left_join_subscription".equals(method)) {
                            String searchFeedTableName = SearchFeedDatabase.getTableName(userId);
                            String subscriptionTableName = SubscriptionDatabase.getTableName(userId);
                            StringBuilder table = new StringBuilder();
                            table.append(searchFeedTableName);
                            table.append(" LEFT JOIN ");
                            table.append(subscriptionTableName);
                            table.append(" ON ");
                            table.append(searchFeedTableName);
                            table.append(".url = ");
                            table.append(subscriptionTableName);
                            table.append(".url");
                            mDatabaseHelper.createSearchFeedTableIfNotExist(searchFeedTableName);
                            // The subscription table is created too, so the join works before the
                            // user has any subscriptions, with every subscription_url NULL.
                            mDatabaseHelper.createSubscriptionTableIfNotExist(subscriptionTableName, userId);
                            // Aliasing the subscription url as subscription_url keeps it separate
                            // from the search table's own url column in the cursor.
                            StringBuilder projectionSearchFeed = new StringBuilder();
                            projectionSearchFeed.append(searchFeedTableName);
                            projectionSearchFeed.append("._id AS _id");
                            projectionSearchFeed.append(", ");
                            projectionSearchFeed.append(searchFeedTableName);
                            projectionSearchFeed.append(".");
                            projectionSearchFeed.append("url");
                            projectionSearchFeed.append(" AS url");
                            projectionSearchFeed.append(", ");
                            projectionSearchFeed.append(searchFeedTableName);
                            projectionSearchFeed.append(".");
                            projectionSearchFeed.append("description");
                            projectionSearchFeed.append(" AS description");
                            projectionSearchFeed.append(", ");
                            projectionSearchFeed.append(searchFeedTableName);
                            projectionSearchFeed.append(".");
                            projectionSearchFeed.append("title");
                            projectionSearchFeed.append(" AS title");
                            projectionSearchFeed.append(", ");
                            projectionSearchFeed.append(searchFeedTableName);
                            projectionSearchFeed.append(".");
                            projectionSearchFeed.append("html_url");
                            projectionSearchFeed.append(" AS html_url");
                            projectionSearchFeed.append(", ");
                            projectionSearchFeed.append(searchFeedTableName);
                            projectionSearchFeed.append(".");
                            projectionSearchFeed.append("is_updating");
                            projectionSearchFeed.append(" AS is_updating");
                            projectionSearchFeed.append(", ");
                            projectionSearchFeed.append(subscriptionTableName);
                            projectionSearchFeed.append(".");
                            projectionSearchFeed.append("url");
                            projectionSearchFeed.append(" AS subscription_url");
                            // An empty sort order adds no ORDER BY clause, so row order is whatever
                            // SQLite returns.
                            cursor = mDatabase.query(
                                    table.toString(), projectionSearchFeed.toString().split(","),
                                    selection, selectionArgs, null, null, ""
                            );
                            cursor.setNotificationUri(getContext().getContentResolver(), uri);
                        } else {
                            // Plain form: the search feed table is queried with all of the
                            // caller's arguments, and the cursor watches the request URI.
                            String tableName = SearchFeedDatabase.getTableName(userId);
                            mDatabaseHelper.createSearchFeedTableIfNotExist(tableName);
                            cursor = mDatabase.query(tableName, columns, selection, selectionArgs, null, null, sortOrder);
                            cursor.setNotificationUri(getContext().getContentResolver(), uri);
                        }
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Search articles joined to the per-user state table. This mirrors the joined article
            // query, but with no view filter, no starred filter, and a cap of 200 rows by latest
            // crawl_time_msec.
            case SEARCH_ARTICLE:
                try {
                    String userId = uri.getQueryParameter("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        String searchArticleTableName = SearchArticleDatabase.getTableName(userId);
                        String articleStateTableName = ArticleStateDatabase.getTableName(userId);
                        StringBuilder table = new StringBuilder();
                        table.append(searchArticleTableName);
                        table.append(" LEFT JOIN ");
                        table.append(articleStateTableName);
                        table.append(" ON ");
                        table.append(searchArticleTableName);
                        table.append(".id = ");
                        table.append(articleStateTableName);
                        table.append(".article_id");
                        mDatabaseHelper.createArticleTableIfNotExist(searchArticleTableName);
                        mDatabaseHelper.createArticleStateTableIfNotExist(articleStateTableName);
                        // Yields the same aliased column names, in the same order, as the joined
                        // article query.
                        StringBuilder projectionSearchArticle = new StringBuilder();
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append("._id AS _id");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("id");
                        projectionSearchArticle.append(" AS id");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("title");
                        projectionSearchArticle.append(" AS title");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("href");
                        projectionSearchArticle.append(" AS href");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("author");
                        projectionSearchArticle.append(" AS author");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("summary_content");
                        projectionSearchArticle.append(" AS summary_content");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("stripped_summary_content");
                        projectionSearchArticle.append(" AS stripped_summary_content");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("content_image_href");
                        projectionSearchArticle.append(" AS ");
                        projectionSearchArticle.append("content_image_href");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("enclosure_image_href");
                        projectionSearchArticle.append(" AS ");
                        projectionSearchArticle.append("enclosure_image_href");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("enclosure_audio_type");
                        projectionSearchArticle.append(" AS ");
                        projectionSearchArticle.append("enclosure_audio_type");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("enclosure_audio_href");
                        projectionSearchArticle.append(" AS ");
                        projectionSearchArticle.append("enclosure_audio_href");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("enclosure_video_type");
                        projectionSearchArticle.append(" AS ");
                        projectionSearchArticle.append("enclosure_video_type");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("enclosure_video_href");
                        projectionSearchArticle.append(" AS ");
                        projectionSearchArticle.append("enclosure_video_href");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("original_subscription_title");
                        projectionSearchArticle.append(" AS original_subscription_title");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("original_subscription_url");
                        projectionSearchArticle.append(" AS original_subscription_url");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("published");
                        projectionSearchArticle.append(" AS published");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("timestamp_usec");
                        projectionSearchArticle.append(" AS timestamp_usec");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(searchArticleTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("crawl_time_msec");
                        projectionSearchArticle.append(" AS crawl_time_msec");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(articleStateTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("is_read");
                        projectionSearchArticle.append(" AS is_read");
                        projectionSearchArticle.append(", ");
                        projectionSearchArticle.append(articleStateTableName);
                        projectionSearchArticle.append(".");
                        projectionSearchArticle.append("is_starred");
                        projectionSearchArticle.append(" AS is_starred");
                        StringBuilder sortOrderSearchArticle = new StringBuilder();
                        sortOrderSearchArticle.append(searchArticleTableName);
                        sortOrderSearchArticle.append(".");
                        sortOrderSearchArticle.append("crawl_time_msec");
                        sortOrderSearchArticle.append(" DESC ");
                        sortOrderSearchArticle.append("LIMIT 200");
                        // The caller's selection and selectionArgs are applied unchanged on top of
                        // the join, while its columns and sortOrder are ignored.
                        cursor = mDatabase.query(
                                table.toString(), projectionSearchArticle.toString().split(","),
                                selection, selectionArgs, null, null,
                                sortOrderSearchArticle.toString()
                                );
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Same join, projection and 200-row cap as SEARCH_ARTICLE, but against the starred
            // search table. No is_starred filter is added here.
            case SEARCH_STARRED_ARTICLE:
                try {
                    String userId = uri.getQueryParameter("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        String searchStarredArticleTableName = SearchStarredArticleDatabase.getTableName(userId);
                        String articleStateTableName = ArticleStateDatabase.getTableName(userId);
                        StringBuilder table = new StringBuilder();
                        table.append(searchStarredArticleTableName);
                        table.append(" LEFT JOIN ");
                        table.append(articleStateTableName);
                        table.append(" ON ");
                        table.append(searchStarredArticleTableName);
                        table.append(".id = ");
                        table.append(articleStateTableName);
                        table.append(".article_id");
                        mDatabaseHelper.createArticleTableIfNotExist(searchStarredArticleTableName);
                        mDatabaseHelper.createArticleStateTableIfNotExist(articleStateTableName);
                        StringBuilder projectionSearchStarredArticle = new StringBuilder();
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append("._id AS _id");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("id");
                        projectionSearchStarredArticle.append(" AS id");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("title");
                        projectionSearchStarredArticle.append(" AS title");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("href");
                        projectionSearchStarredArticle.append(" AS href");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("author");
                        projectionSearchStarredArticle.append(" AS author");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("summary_content");
                        projectionSearchStarredArticle.append(" AS summary_content");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("stripped_summary_content");
                        projectionSearchStarredArticle.append(" AS stripped_summary_content");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("content_image_href");
                        projectionSearchStarredArticle.append(" AS ");
                        projectionSearchStarredArticle.append("content_image_href");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("enclosure_image_href");
                        projectionSearchStarredArticle.append(" AS ");
                        projectionSearchStarredArticle.append("enclosure_image_href");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("enclosure_audio_type");
                        projectionSearchStarredArticle.append(" AS ");
                        projectionSearchStarredArticle.append("enclosure_audio_type");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("enclosure_audio_href");
                        projectionSearchStarredArticle.append(" AS ");
                        projectionSearchStarredArticle.append("enclosure_audio_href");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("enclosure_video_type");
                        projectionSearchStarredArticle.append(" AS ");
                        projectionSearchStarredArticle.append("enclosure_video_type");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("enclosure_video_href");
                        projectionSearchStarredArticle.append(" AS ");
                        projectionSearchStarredArticle.append("enclosure_video_href");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("original_subscription_title");
                        projectionSearchStarredArticle.append(" AS original_subscription_title");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("original_subscription_url");
                        projectionSearchStarredArticle.append(" AS original_subscription_url");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("published");
                        projectionSearchStarredArticle.append(" AS published");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("timestamp_usec");
                        projectionSearchStarredArticle.append(" AS timestamp_usec");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(searchStarredArticleTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("crawl_time_msec");
                        projectionSearchStarredArticle.append(" AS crawl_time_msec");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(articleStateTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("is_read");
                        projectionSearchStarredArticle.append(" AS is_read");
                        projectionSearchStarredArticle.append(", ");
                        projectionSearchStarredArticle.append(articleStateTableName);
                        projectionSearchStarredArticle.append(".");
                        projectionSearchStarredArticle.append("is_starred");
                        projectionSearchStarredArticle.append(" AS is_starred");
                        StringBuilder sortOrderSearchStarredArticle = new StringBuilder();
                        sortOrderSearchStarredArticle.append(searchStarredArticleTableName);
                        sortOrderSearchStarredArticle.append(".");
                        sortOrderSearchStarredArticle.append("crawl_time_msec");
                        sortOrderSearchStarredArticle.append(" DESC ");
                        sortOrderSearchStarredArticle.append("LIMIT 200");
                        cursor = mDatabase.query(
                                table.toString(), projectionSearchStarredArticle.toString().split(","),
                                selection, selectionArgs, null, null,
                                sortOrderSearchStarredArticle.toString()
                        );
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
        }
        // Reached by every case except get_group and get_child, which returned earlier.
        return cursor;
    }

    /**
     * Updates rows in three per-user tables with the caller's values and selection, and returns
     * the count. Any other path, including ARTICLE, SUBSCRIPTION_RELATION,
     * SUBSCRIPTION_UNREAD_COUNT and the search article paths, changes nothing and returns 0.
     */
    @Override
    public int update(
            Uri uri, ContentValues values, String selection,
            String[] selectionArgs
    ) {
        if (!(mDatabase instanceof SQLiteDatabase) || !mDatabase.isOpen()) {
            if (mDatabase instanceof SQLiteDatabase) {
                mDatabase.close();
            }
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        // Stays 0 when userId is missing or the statement throws. A thrown SQLiteException is
        // rolled back by endTransaction and then printed.
        int updatedRow = 0;
        switch (mUriMatcher.match(uri)) {
            // A null selection updates every subscription row of the user. The get_group and
            // get_child URIs are not notified, only the request URI.
            case SUBSCRIPTION:
                try {
                    String userId = uri.getQueryParameter("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        String tableName = SubscriptionDatabase.getTableName(userId);
                        mDatabaseHelper.createSubscriptionTableIfNotExist(tableName, userId);
                        mDatabase.beginTransaction();
                        try {
                            updatedRow = mDatabase.update(tableName, values, selection, selectionArgs);
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Only existing state rows are changed, so an article that has no state row is left
            // without one.
            case ARTICLE_STATE:
                try {
                    String userId = uri.getQueryParameter("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        String tableName = ArticleStateDatabase.getTableName(userId);
                        mDatabaseHelper.createArticleStateTableIfNotExist(tableName);
                        mDatabase.beginTransaction();
                        try {
                            updatedRow = mDatabase.update(tableName, values, selection, selectionArgs);
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Unlike delete on this path, update does notify the request URI.
            case SEARCH_FEED:
                try {
                    String userId = uri.getQueryParameter("userId");
                    if (!TextUtils.isEmpty(userId)) {
                        String tableName = SearchFeedDatabase.getTableName(userId);
                        mDatabaseHelper.createSearchFeedTableIfNotExist(tableName);
                        mDatabase.beginTransaction();
                        try {
                            updatedRow = mDatabase.update(tableName, values, selection, selectionArgs);
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
        }
        return updatedRow;
    }
}
