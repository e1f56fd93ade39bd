/*
 * Stores one reader's subscriptions, articles, read and star flags, unread counts, group links and
 * search results in SQLite, and exposes them through a ContentProvider. Each call matches the URI
 * path to one of eight codes. It reads userId, and for articles also subscriptionId, from the
 * query parameters to pick a per-user table, and creates that table if it is missing. The
 * operation then runs on one shared SQLiteDatabase, which every entry point reopens when it is
 * null or closed. A "method" query parameter switches some paths to fixed joined queries or to a
 * trimming delete. Writes run in transactions and notify observers, and SQLite errors are printed
 * rather than thrown to the caller.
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
 * One instance serves every call for the authority, and its three instance fields are shared by
 * all entry points. The database handle is opened lazily on the first call rather than in
 * onCreate. Only bulkInsert is synchronized, on this instance, so two bulk inserts on one provider
 * never interleave; query, insert, update and delete carry no lock of their own.
 */
public class ExternalContentProvider extends ContentProvider {

    /**
     * Used for matching paths in onCreate and for the MIME types that getType returns. The
     * subscription notification URIs built further down take their authority from
     * Settings.getAuthority instead of this constant.
     */
    private static final String AUTHORITY = "net.soltedex.readable.external";

    /**
     * Match codes returned by mUriMatcher; only their distinctness matters. None may equal
     * UriMatcher.NO_MATCH (-1), which no case handles: query then returns null, insert returns
     * null, bulkInsert and update return 0, and delete closes the helper.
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
     * Kept as a String because it is concatenated straight into the ORDER BY text as "LIMIT 1000".
     * This caps the joined article query at 1000 rows.
     */
    private static final String ARTICLE_MAX_NUMBER = "1000";

    /**
     * Built once in onCreate. Besides supplying mDatabase, it creates each per-user or
     * per-subscription table on demand before that table is first touched.
     */
    private DatabaseHelper mDatabaseHelper;
    /**
     * Shared handle, opened on the first call and then reused. Every entry point replaces it when
     * it is still null or no longer open, so no method relies on it staying open between calls.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Maps the path of an incoming URI to one of the match codes; filled once in onCreate and only
     * read afterwards.
     */
    private UriMatcher mUriMatcher;

    /**
     * Android instantiates providers through this public no-argument constructor. All setup waits
     * for onCreate, where getContext() is available.
     */
    public ExternalContentProvider() {
    }

    /**
     * Registers the eight paths and builds the helper without opening the database, so starting
     * the provider does no disk work. Returning true reports a successful start.
     */
    @Override
    public boolean onCreate() {
        // NO_MATCH as the root code makes any URI outside the registered paths match as -1.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The paths carry no wildcards, so a URI such as article/5 does not match. The user,
        // subscription and query variant always travel in query parameters instead.
        mUriMatcher.addURI(AUTHORITY, "article", ARTICLE);
        mUriMatcher.addURI(AUTHORITY, "subscription", SUBSCRIPTION);
        mUriMatcher.addURI(AUTHORITY, "state", ARTICLE_STATE);
        mUriMatcher.addURI(AUTHORITY, "subscription_relation", SUBSCRIPTION_RELATION);
        mUriMatcher.addURI(AUTHORITY, "subscription_unread_count", SUBSCRIPTION_UNREAD_COUNT);
        mUriMatcher.addURI(AUTHORITY, "search_feed", SEARCH_FEED);
        mUriMatcher.addURI(AUTHORITY, "search_article", SEARCH_ARTICLE);
        mUriMatcher.addURI(AUTHORITY, "search_starred_article", SEARCH_STARRED_ARTICLE);
        // The database file lives at the path Cache.getExternalDatabasePath returns for this
        // context; the helper only keeps that path here.
        mDatabaseHelper = new DatabaseHelper(getContext(), Cache.getExternalDatabasePath(getContext()));
        return true;
    }

    /**
     * Picks a table from the URI path and its userId parameter, creates the table if missing, and
     * returns a cursor over it. Plain variants pass through the caller's projection, selection,
     * arguments and sort order. The method-specific variants replace some or all of these with
     * fixed joins, aliased columns, filters and row limits. A null return means an unmatched path,
     * a missing required parameter, or a caught SQLite error.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // On the first call mDatabase is null, and the instanceof test treats that like a closed
        // handle. A handle that is not open is closed and replaced by a writable one from the
        // helper, and the same block opens every other entry point.
        if (!(mDatabase instanceof SQLiteDatabase) || !mDatabase.isOpen()) {
            if (mDatabase instanceof SQLiteDatabase) {
                mDatabase.close();
            }
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        // Shared by every case below. Each case assigns them only after its own parameter checks
        // pass.
        String userId;
        String tableName;
        // Stays null on every path that breaks early, so callers of query must handle a null
        // cursor.
        Cursor cursor = null;
        switch (mUriMatcher.match(uri)) {
            // Read and star flags of one user's articles, as the plain table with the caller's own
            // query.
            case ARTICLE_STATE:
                try {
                    userId = uri.getQueryParameter("userId");
                    // A break inside the try leaves the whole switch with cursor still null. The
                    // same check opens every case, because each table name is derived from the
                    // user id.
                    if (TextUtils.isEmpty(userId)) {
                        break;
                    }
                    tableName = ArticleStateDatabase.getTableName(userId);
                    // Tables are created lazily per user, so a read before any write returns an
                    // empty cursor rather than a missing-table error.
                    mDatabaseHelper.createArticleStateTableIfNotExist(tableName);
                    cursor = mDatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                    // Registering the request URI ties this cursor to notifyChange calls on that
                    // URI, such as those that update and bulkInsert send after changing state
                    // rows.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Group-to-child links. Unlike the neighbouring cases, this cursor registers no
            // notification URI, so it does not refresh by itself after writes.
            case SUBSCRIPTION_RELATION:
                try {
                    userId = uri.getQueryParameter("userId");
                    if (TextUtils.isEmpty(userId)) {
                        break;
                    }
                    tableName = SubscriptionRelationDatabase.getTableName(userId);
                    mDatabaseHelper.createSubscriptionRelationTableIfNotExist(tableName);
                    cursor = mDatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Per-subscription unread counts. The cursor listens on the request URI, which
            // bulkInsert on this path notifies.
            case SUBSCRIPTION_UNREAD_COUNT:
                try {
                    userId = uri.getQueryParameter("userId");
                    if (TextUtils.isEmpty(userId)) {
                        break;
                    }
                    tableName = SubscriptionUnreadCountDatabase.getTableName(userId);
                    mDatabaseHelper.createSubscriptionUnreadCountTableIfNotExist(tableName);
                    cursor = mDatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // The method parameter selects the joined group list (get_group), the joined children
            // of one group (get_child), or a plain table query.
            case SUBSCRIPTION:
                try {
                    userId = uri.getQueryParameter("userId");
                    String method = uri.getQueryParameter("method");
                    if (TextUtils.isEmpty(userId)) {
                        break;
                    }
                    // get_group lists top-level subscriptions with their unread counts. The
                    // caller's projection, selection, arguments and sort order are all ignored in
                    // this branch.
                    if ("get_group".equals(method)) {
                        tableName = SubscriptionDatabase.getTableName(userId);
                        String relationTableName = SubscriptionRelationDatabase.getTableName(userId);
                        String unreadCountTableName = SubscriptionUnreadCountDatabase.getTableName(userId);
                        // The LEFT JOIN keeps subscriptions that have no unread-count row, giving
                        // them a NULL unread_count.
                        String unreadCountJoinStatement = tableName
                                + " LEFT JOIN " + unreadCountTableName
                                + " ON " + tableName + ".id = " + unreadCountTableName + ".subscription_id";
                        // All three tables must exist before the join and the relation subquery
                        // run; otherwise SQLite rejects the statement because a table is unknown.
                        mDatabaseHelper.createSubscriptionTableIfNotExist(tableName, userId);
                        mDatabaseHelper.createSubscriptionRelationTableIfNotExist(relationTableName);
                        mDatabaseHelper.createSubscriptionUnreadCountTableIfNotExist(unreadCountTableName);
                        // Each column is qualified by its table and renamed with AS. This removes
                        // the ambiguity between same-named columns of the two tables, and the
                        // cursor exposes plain names such as _id and unread_count.
                        String[] proj = new String[]{
                                tableName + "._id AS _id",
                                tableName + ".type AS type",
                                tableName + ".id AS id",
                                tableName + ".url AS url",
                                tableName + ".title AS title",
                                tableName + ".first_item_msec AS first_item_msec",
                                tableName + ".html_url AS html_url",
                                unreadCountTableName + ".unread_count AS unread_count"
                        };
                        // A subscription counts as top-level when its id never appears as
                        // child_subscription_id in the user's relation table.
                        String sel = tableName + ".id NOT IN (SELECT child_subscription_id FROM " + relationTableName + ")";
                        // In the unread-only view, rows with a count of 0 are dropped. Because
                        // NULL <> 0 is not true in SQL, subscriptions without any unread-count row
                        // are dropped as well.
                        if (Settings.getView(getContext()) == Settings.VIEW_UNREAD_ONLY) {
                            sel += " AND " + unreadCountTableName + ".unread_count <> 0";
                        }
                        // The parentheses keep the two type tests below outside the top-level and
                        // unread filters, so every row of type 1 or 2 is listed regardless. For
                        // example, in the unread-only view a type 1 row that is listed as a child
                        // and has count 0 still appears, while a child of any other type does not.
                        sel = "(" + sel + ")";
                        sel += " OR " + tableName + ".type = " + String.valueOf(1);
                        sel += " OR " + tableName + ".type = " + String.valueOf(2);
                        // The seven-argument query overload takes no limit, so LIMIT 500 is
                        // appended to the ORDER BY text. Rows come sorted by type, then title, at
                        // most 500 of them.
                        String joinedSortOrder = tableName + ".type ASC, " + tableName + ".title ASC LIMIT 500";
                        // Passing the join text as the table argument makes it the FROM clause. No
                        // selection arguments are needed, because this filter binds no values.
                        cursor = mDatabase.query(unreadCountJoinStatement, proj, sel, null, null, null, joinedSortOrder);
                        // Cursors on the request URI are refreshed by the get_group notifications
                        // that bulkInsert sends for subscription and unread-count writes.
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    } else if ("get_child".equals(method)) {
                        String groupId = uri.getQueryParameter("groupSubscriptionId");
                        if (TextUtils.isEmpty(groupId)) {
                            break;
                        }
                        tableName = SubscriptionDatabase.getTableName(userId);
                        String relationTableName = SubscriptionRelationDatabase.getTableName(userId);
                        String unreadCountTableName = SubscriptionUnreadCountDatabase.getTableName(userId);
                        String unreadCountJoinStatement = tableName
                                + " LEFT JOIN " + unreadCountTableName
                                + " ON " + tableName + ".id = " + unreadCountTableName + ".subscription_id";
                        mDatabaseHelper.createSubscriptionTableIfNotExist(tableName, userId);
                        mDatabaseHelper.createSubscriptionRelationTableIfNotExist(relationTableName);
                        mDatabaseHelper.createSubscriptionUnreadCountTableIfNotExist(unreadCountTableName);
                        String[] proj = new String[]{
                                tableName + "._id AS _id",
                                tableName + ".type AS type",
                                tableName + ".id AS id",
                                tableName + ".url AS url",
                                tableName + ".title AS title",
                                tableName + ".first_item_msec AS first_item_msec",
                                unreadCountTableName + ".unread_count AS unread_count",
                                tableName + ".html_url AS html_url"
                        };
                        // The group id is bound through ? rather than concatenated, keeping only
                        // the ids that the relation table links to that group.
                        String sel = tableName + ".id IN (SELECT child_subscription_id FROM "
                                + relationTableName + " WHERE group_subscription_id = ?)";
                        // Same unread filter as get_group, but no type rows are added back here.
                        // In the unread-only view, children with a count of 0 or with no count row
                        // are hidden.
                        if (Settings.getView(getContext()) == Settings.VIEW_UNREAD_ONLY) {
                            sel += " AND " + unreadCountTableName + ".unread_count <> 0";
                        }
                        String joinedSortOrder = tableName + ".type ASC, " + tableName + ".title ASC LIMIT 500";
                        cursor = mDatabase.query(unreadCountJoinStatement, proj, sel, new String[]{groupId}, null, null, joinedSortOrder);
                        // The notification URI omits groupSubscriptionId. A single notifyChange on
                        // subscription?userId=<id>&method=get_child, as bulkInsert sends,
                        // therefore reaches the child lists of every group of that user.
                        String authority = Settings.getAuthority(getContext());
                        Uri notificationUri = Uri.parse("content://" + authority
                                + "/subscription?userId=" + userId
                                + "&method=get_child");
                        cursor.setNotificationUri(getContext().getContentResolver(), notificationUri);
                    } else {
                        // Any other method value, or none, queries the subscription table as the
                        // caller asks, with no notification URI.
                        tableName = SubscriptionDatabase.getTableName(userId);
                        mDatabaseHelper.createSubscriptionTableIfNotExist(tableName, userId);
                        cursor = mDatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Articles are stored in one table per subscription and user, so both ids are
            // required. Either one missing leaves the cursor null.
            case ARTICLE:
                try {
                    userId = uri.getQueryParameter("userId");
                    String subscriptionId = uri.getQueryParameter("subscriptionId");
                    String method = uri.getQueryParameter("method");
                    // Only the joined variant reads this flag, and it must be exactly "true" to
                    // register for change notifications.
                    String needNotify = uri.getQueryParameter("notification");
                    // left_join_article_state adds each article's read and star flags from the
                    // user's state table. The caller's projection and sort order are replaced,
                    // while the selection and its arguments are kept and possibly extended.
                    if ("left_join_article_state".equals(method)) {
                        if (!TextUtils.isEmpty(subscriptionId) && !TextUtils.isEmpty(userId)) {
                            tableName = ArticleDatabase.getTableName(subscriptionId, userId);
                            String articleStateTableName = ArticleStateDatabase.getTableName(userId);
                            // Articles without a state row survive the LEFT JOIN with NULL is_read
                            // and is_starred.
                            String articleStateJoinStatement = tableName
                                    + " LEFT JOIN " + articleStateTableName
                                    + " ON " + tableName + ".id = " + articleStateTableName + ".article_id";
                            mDatabaseHelper.createArticleTableIfNotExist(tableName);
                            mDatabaseHelper.createArticleStateTableIfNotExist(articleStateTableName);
                            String[] proj = new String[]{
                                    tableName + "._id AS _id",
                                    tableName + ".id AS id",
                                    tableName + ".title AS title",
                                    tableName + ".href AS href",
                                    tableName + ".author AS author",
                                    tableName + ".summary_content AS summary_content",
                                    tableName + ".stripped_summary_content AS stripped_summary_content",
                                    tableName + ".content_image_href AS content_image_href",
                                    tableName + ".enclosure_image_href AS enclosure_image_href",
                                    tableName + ".enclosure_audio_type AS enclosure_audio_type",
                                    tableName + ".enclosure_audio_href AS enclosure_audio_href",
                                    tableName + ".enclosure_video_type AS enclosure_video_type",
                                    tableName + ".enclosure_video_href AS enclosure_video_href",
                                    tableName + ".original_subscription_title AS original_subscription_title",
                                    tableName + ".original_subscription_url AS original_subscription_url",
                                    tableName + ".published AS published",
                                    tableName + ".timestamp_usec AS timestamp_usec",
                                    tableName + ".crawl_time_msec AS crawl_time_msec",
                                    articleStateTableName + ".is_read AS is_read",
                                    articleStateTableName + ".is_starred AS is_starred",
                            };
                            // concatenateWhere wraps the caller's selection and the new test in
                            // parentheses joined by AND, or uses the new test alone when the
                            // selection is empty. NULL is_read also fails <> 1, so articles with
                            // no state row are hidden in this view.
                            if (Settings.getView(getContext()) == Settings.VIEW_UNREAD_ONLY) {
                                selection = DatabaseUtils.concatenateWhere(selection, articleStateTableName + ".is_read <> 1");
                            }
                            // The starred list is requested with a subscriptionId of the form
                            // user/<userId>/state/starred; for user 42 that is
                            // user/42/state/starred. For that id only rows with is_starred = 1 are
                            // kept, and an empty selection becomes that test alone.
                            if ((subscriptionId).equals("user/" + userId + "/state/" + "starred")) {
                                if (TextUtils.isEmpty(selection)) {
                                    selection = articleStateTableName + ".is_starred = 1";
                                } else {
                                    selection += " AND " + articleStateTableName + ".is_starred = 1";
                                }
                            }
                            // Rows are ordered newest crawl time first, at most ARTICLE_MAX_NUMBER
                            // of them, with the limit carried in the ORDER BY text.
                            String joinedSortOrder = tableName + ".crawl_time_msec DESC"
                                    + " LIMIT " + ARTICLE_MAX_NUMBER;
                            cursor = mDatabase.query(articleStateJoinStatement, proj, selection, selectionArgs, null, null, joinedSortOrder);
                            // The cursor listens on the request URI only when the caller asked for
                            // it with notification=true.
                            if ("true".equals(needNotify)) {
                                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                            }
                        }
                    } else {
                        // Plain variant: the caller's query on the per-subscription article table,
                        // always registered on the request URI.
                        if (!TextUtils.isEmpty(subscriptionId) && !TextUtils.isEmpty(userId)) {
                            tableName = ArticleDatabase.getTableName(subscriptionId, userId);
                            mDatabaseHelper.createArticleTableIfNotExist(tableName);
                            cursor = mDatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                            cursor.setNotificationUri(getContext().getContentResolver(), uri);
                        }
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Feed search results of one user. The left_join_subscription variant also reports
            // whether each result is already in the subscription table.
            case SEARCH_FEED:
                try {
                    userId = uri.getQueryParameter("userId");
                    String method = uri.getQueryParameter("method");
                    if (TextUtils.isEmpty(userId)) {
                        break;
                    }
                    if ("left_join_subscription".equals(method)) {
                        tableName = SearchFeedDatabase.getTableName(userId);
                        String subscriptionTableName = SubscriptionDatabase.getTableName(userId);
                        // The join is on url, so subscription_url is non-null when the
                        // subscription table holds a row with the same url. A url stored in
                        // several subscription rows yields one result row per match.
                        String subscriptionJoinStatement = tableName
                                + " LEFT JOIN " + subscriptionTableName
                                + " ON " + tableName + ".url = " + subscriptionTableName + ".url";
                        mDatabaseHelper.createSearchFeedTableIfNotExist(tableName);
                        mDatabaseHelper.createSubscriptionTableIfNotExist(subscriptionTableName, userId);
                        // An empty sort order adds no ORDER BY clause, so rows come in the order
                        // SQLite produces them. Only the caller's selection and arguments are used
                        // from the request.
                        cursor = mDatabase.query(subscriptionJoinStatement,
                                new String[]{
                                        tableName + "._id AS _id",
                                        tableName + ".url AS url",
                                        tableName + ".description AS description",
                                        tableName + ".title AS title",
                                        tableName + ".html_url AS html_url",
                                        tableName + ".is_updating AS is_updating",
                                        subscriptionTableName + ".url AS subscription_url",
                                },
                                selection,
                                selectionArgs,
                                null,
                                null,
                                "");
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    } else {
                        // Plain variant on the search-feed table, registered on the request URI.
                        tableName = SearchFeedDatabase.getTableName(userId);
                        mDatabaseHelper.createSearchFeedTableIfNotExist(tableName);
                        cursor = mDatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                        cursor.setNotificationUri(getContext().getContentResolver(), uri);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Article search results of one user. The table is created by
            // createArticleTableIfNotExist, so it shares the article table's columns.
            case SEARCH_ARTICLE:
                try {
                    userId = uri.getQueryParameter("userId");
                    if (TextUtils.isEmpty(userId)) {
                        break;
                    }
                    tableName = SearchArticleDatabase.getTableName(userId);
                    // Read and star flags come from the same per-user state table that the
                    // subscription article lists use, so a flag changed there also shows up in
                    // search results.
                    String articleStateTableName = ArticleStateDatabase.getTableName(userId);
                    String articleStateJoinStatement = tableName
                            + " LEFT JOIN " + articleStateTableName
                            + " ON " + tableName + ".id = " + articleStateTableName + ".article_id";
                    mDatabaseHelper.createArticleTableIfNotExist(tableName);
                    mDatabaseHelper.createArticleStateTableIfNotExist(articleStateTableName);
                    // Unlike the joined subscription article query, this projection has no
                    // enclosure audio or video type columns.
                    String[] proj = new String[]{
                            tableName + "._id AS _id",
                            tableName + ".id AS id",
                            tableName + ".title AS title",
                            tableName + ".href AS href",
                            tableName + ".author AS author",
                            tableName + ".summary_content AS summary_content",
                            tableName + ".stripped_summary_content AS stripped_summary_content",
                            tableName + ".content_image_href AS content_image_href",
                            tableName + ".enclosure_image_href AS enclosure_image_href",
                            tableName + ".enclosure_audio_href AS enclosure_audio_href",
                            tableName + ".original_subscription_title AS original_subscription_title",
                            tableName + ".original_subscription_url AS original_subscription_url",
                            tableName + ".published AS published",
                            tableName + ".timestamp_usec AS timestamp_usec",
                            tableName + ".crawl_time_msec AS crawl_time_msec",
                            articleStateTableName + ".is_read AS is_read",
                            articleStateTableName + ".is_starred AS is_starred",
                    };
                    // At most 200 results, newest crawl time first, with the limit carried in the
                    // ORDER BY text.
                    String joinedSortOrder = tableName + ".crawl_time_msec DESC LIMIT 200";
                    cursor = mDatabase.query(articleStateJoinStatement, proj, selection, selectionArgs, null, null, joinedSortOrder);
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Same join, columns and limit as the article search, but over the separate
            // starred-search table.
            case SEARCH_STARRED_ARTICLE:
                try {
                    userId = uri.getQueryParameter("userId");
                    if (TextUtils.isEmpty(userId)) {
                        break;
                    }
                    tableName = SearchStarredArticleDatabase.getTableName(userId);
                    String articleStateTableName = ArticleStateDatabase.getTableName(userId);
                    String articleStateJoinStatement = tableName
                            + " LEFT JOIN " + articleStateTableName
                            + " ON " + tableName + ".id = " + articleStateTableName + ".article_id";
                    mDatabaseHelper.createArticleTableIfNotExist(tableName);
                    mDatabaseHelper.createArticleStateTableIfNotExist(articleStateTableName);
                    String[] proj = new String[]{
                            tableName + "._id AS _id",
                            tableName + ".id AS id",
                            tableName + ".title AS title",
                            tableName + ".href AS href",
                            tableName + ".author AS author",
                            tableName + ".summary_content AS summary_content",
                            tableName + ".stripped_summary_content AS stripped_summary_content",
                            tableName + ".content_image_href AS content_image_href",
                            tableName + ".enclosure_image_href AS enclosure_image_href",
                            tableName + ".enclosure_audio_href AS enclosure_audio_href",
                            tableName + ".original_subscription_title AS original_subscription_title",
                            tableName + ".original_subscription_url AS original_subscription_url",
                            tableName + ".published AS published",
                            tableName + ".timestamp_usec AS timestamp_usec",
                            tableName + ".crawl_time_msec AS crawl_time_msec",
                            articleStateTableName + ".is_read AS is_read",
                            articleStateTableName + ".is_starred AS is_starred",
                    };
                    String joinedSortOrder = tableName + ".crawl_time_msec DESC LIMIT 200";
                    cursor = mDatabase.query(articleStateJoinStatement, proj, selection, selectionArgs, null, null, joinedSortOrder);
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
        }
        // Null for an unmatched path, a break on a missing parameter, or a SQLite error caught
        // before the cursor was assigned.
        return cursor;
    }

    /**
     * Inserts or replaces one row in an article or subscription table and notifies observers of
     * the request URI. The new row id is discarded, so the method returns null on success too. Any
     * other path inserts nothing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!(mDatabase instanceof SQLiteDatabase) || !mDatabase.isOpen()) {
            if (mDatabase instanceof SQLiteDatabase) {
                mDatabase.close();
            }
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        String userId;
        String tableName;
        switch (mUriMatcher.match(uri)) {
            case ARTICLE:
                try {
                    String subscriptionId = uri.getQueryParameter("subscriptionId");
                    userId = uri.getQueryParameter("userId");
                    // Both ids are needed to name the per-subscription article table; an empty one
                    // skips the insert and the notification.
                    if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(subscriptionId)) {
                        break;
                    }
                    tableName = ArticleDatabase.getTableName(subscriptionId, userId);
                    mDatabaseHelper.createArticleTableIfNotExist(tableName);
                    mDatabase.beginTransaction();
                    try {
                        // CONFLICT_REPLACE removes any existing row that clashes with one of the
                        // table's uniqueness constraints before inserting this one.
                        // insertWithOnConflict reports its own SQL errors by returning -1 rather
                        // than throwing.
                        mDatabase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        mDatabase.setTransactionSuccessful();
                    } finally {
                        // endTransaction in the finally block commits only if
                        // setTransactionSuccessful ran and rolls back otherwise. It always closes
                        // the transaction, even when the insert throws.
                        mDatabase.endTransaction();
                    }
                    // The notification is sent after the transaction ends, so cursors that requery
                    // see the committed row.
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            case SUBSCRIPTION:
                try {
                    userId = uri.getQueryParameter("userId");
                    if (TextUtils.isEmpty(userId)) {
                        break;
                    }
                    // Subscriptions have one table per user; the helper also receives userId when
                    // it creates the table.
                    tableName = SubscriptionDatabase.getTableName(userId);
                    mDatabaseHelper.createSubscriptionTableIfNotExist(tableName, userId);
                    mDatabase.beginTransaction();
                    try {
                        mDatabase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        mDatabase.setTransactionSuccessful();
                    } finally {
                        mDatabase.endTransaction();
                    }
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
        }
        // No inserted-row URI is built, whether the insert happened or not.
        return null;
    }

    /**
     * Inserts many rows into one table in a single transaction, for any of the eight paths, and
     * returns how many inserts reported a row id. A missing userId, or a missing subscriptionId
     * for articles, gives 0 without touching the database.
     */
    @Override
    public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
        if (!(mDatabase instanceof SQLiteDatabase) || !mDatabase.isOpen()) {
            if (mDatabase instanceof SQLiteDatabase) {
                mDatabase.close();
            }
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        String userId;
        String tableName;
        // Counts only inserts that returned a row id; it stays 0 for an unmatched path or missing
        // ids.
        int count = 0;
        switch (mUriMatcher.match(uri)) {
            case ARTICLE:
                String subscriptionId = uri.getQueryParameter("subscriptionId");
                userId = uri.getQueryParameter("userId");
                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(subscriptionId)) {
                    break;
                }
                tableName = ArticleDatabase.getTableName(subscriptionId, userId);
                mDatabaseHelper.createArticleTableIfNotExist(tableName);
                // One transaction for all rows means one commit instead of one per row, and
                // readers see the whole batch appear at once.
                mDatabase.beginTransaction();
                try {
                    try {
                        for (ContentValues value : values) {
                            // insertWithOnConflict returns the new row id, or -1 when that one row
                            // failed. The failure is not rethrown, so the remaining rows are still
                            // inserted and the transaction still commits.
                            long rowId = mDatabase.insertWithOnConflict(tableName, null, value, SQLiteDatabase.CONFLICT_REPLACE);
                            // Row ids start at 1, so > 0 counts successes only. For three values
                            // where the second fails, count ends at 2.
                            if (rowId > 0) {
                                count++;
                            }
                        }
                        mDatabase.setTransactionSuccessful();
                    } finally {
                        mDatabase.endTransaction();
                    }
                    // Notifying after endTransaction lets observing cursors requery committed
                    // data.
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
            // Read and star flags of one user; only the request URI is notified.
            case ARTICLE_STATE:
                userId = uri.getQueryParameter("userId");
                if (TextUtils.isEmpty(userId)) {
                    break;
                }
                tableName = ArticleStateDatabase.getTableName(userId);
                mDatabaseHelper.createArticleStateTableIfNotExist(tableName);
                mDatabase.beginTransaction();
                try {
                    try {
                        for (ContentValues value : values) {
                            long rowId = mDatabase.insertWithOnConflict(tableName, null, value, SQLiteDatabase.CONFLICT_REPLACE);
                            if (rowId > 0) {
                                count++;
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
                break;
            // Unread counts also feed the joined subscription lists, so three URIs are notified
            // after the commit: the request URI, the get_group URI and the get_child URI.
            case SUBSCRIPTION_UNREAD_COUNT:
                userId = uri.getQueryParameter("userId");
                if (TextUtils.isEmpty(userId)) {
                    break;
                }
                tableName = SubscriptionUnreadCountDatabase.getTableName(userId);
                mDatabaseHelper.createSubscriptionUnreadCountTableIfNotExist(tableName);
                mDatabase.beginTransaction();
                try {
                    try {
                        for (ContentValues value : values) {
                            long rowId = mDatabase.insertWithOnConflict(tableName, null, value, SQLiteDatabase.CONFLICT_REPLACE);
                            if (rowId > 0) {
                                count++;
                            }
                        }
                        mDatabase.setTransactionSuccessful();
                    } finally {
                        mDatabase.endTransaction();
                    }
                    getContext().getContentResolver().notifyChange(uri, null);
                    // Both subscription URIs are built from Settings.getAuthority and the same
                    // userId, and have the same shape as the one query registers for get_child
                    // cursors.
                    String authority = Settings.getAuthority(getContext());
                    Uri notificationUri = Uri.parse("content://" + authority
                            + "/subscription?userId=" + userId
                            + "&method=get_group");
                    getContext().getContentResolver().notifyChange(notificationUri, null);
                    notificationUri = Uri.parse("content://" + authority
                            + "/subscription?userId=" + userId
                            + "&method=get_child");
                    getContext().getContentResolver().notifyChange(notificationUri, null);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
            // Group-to-child links. query registers no notification URI for this path, so the
            // notification sent here reaches only observers registered on it by other means.
            case SUBSCRIPTION_RELATION:
                userId = uri.getQueryParameter("userId");
                if (TextUtils.isEmpty(userId)) {
                    break;
                }
                tableName = SubscriptionRelationDatabase.getTableName(userId);
                mDatabaseHelper.createSubscriptionRelationTableIfNotExist(tableName);
                mDatabase.beginTransaction();
                try {
                    try {
                        for (ContentValues value : values) {
                            long rowId = mDatabase.insertWithOnConflict(tableName, null, value, SQLiteDatabase.CONFLICT_REPLACE);
                            if (rowId > 0) {
                                count++;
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
                break;
            // Subscription rows notify only the get_group and get_child list URIs, not the request
            // URI.
            case SUBSCRIPTION:
                userId = uri.getQueryParameter("userId");
                if (TextUtils.isEmpty(userId)) {
                    break;
                }
                tableName = SubscriptionDatabase.getTableName(userId);
                mDatabaseHelper.createSubscriptionTableIfNotExist(tableName, userId);
                mDatabase.beginTransaction();
                try {
                    try {
                        for (ContentValues value : values) {
                            long rowId = mDatabase.insertWithOnConflict(tableName, null, value, SQLiteDatabase.CONFLICT_REPLACE);
                            if (rowId > 0) {
                                count++;
                            }
                        }
                        mDatabase.setTransactionSuccessful();
                    } finally {
                        mDatabase.endTransaction();
                    }
                    String authority = Settings.getAuthority(getContext());
                    Uri notificationUri = Uri.parse("content://" + authority
                            + "/subscription?userId=" + userId
                            + "&method=get_group");
                    getContext().getContentResolver().notifyChange(notificationUri, null);
                    notificationUri = Uri.parse("content://" + authority
                            + "/subscription?userId=" + userId
                            + "&method=get_child");
                    getContext().getContentResolver().notifyChange(notificationUri, null);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
            // Feed search results; any row whose url clashes with a uniqueness constraint is
            // replaced, as for the other tables.
            case SEARCH_FEED:
                userId = uri.getQueryParameter("userId");
                if (TextUtils.isEmpty(userId)) {
                    break;
                }
                tableName = SearchFeedDatabase.getTableName(userId);
                mDatabaseHelper.createSearchFeedTableIfNotExist(tableName);
                mDatabase.beginTransaction();
                try {
                    try {
                        for (ContentValues value : values) {
                            long rowId = mDatabase.insertWithOnConflict(tableName, null, value, SQLiteDatabase.CONFLICT_REPLACE);
                            if (rowId > 0) {
                                count++;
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
                break;
            // Search article results reuse the article schema, so the article table creator builds
            // this table.
            case SEARCH_ARTICLE:
                userId = uri.getQueryParameter("userId");
                if (TextUtils.isEmpty(userId)) {
                    break;
                }
                tableName = SearchArticleDatabase.getTableName(userId);
                mDatabaseHelper.createArticleTableIfNotExist(tableName);
                mDatabase.beginTransaction();
                try {
                    try {
                        for (ContentValues value : values) {
                            long rowId = mDatabase.insertWithOnConflict(tableName, null, value, SQLiteDatabase.CONFLICT_REPLACE);
                            if (rowId > 0) {
                                count++;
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
                break;
            // Starred search results, also on the article schema, in their own per-user table.
            case SEARCH_STARRED_ARTICLE:
                userId = uri.getQueryParameter("userId");
                if (TextUtils.isEmpty(userId)) {
                    break;
                }
                tableName = SearchStarredArticleDatabase.getTableName(userId);
                mDatabaseHelper.createArticleTableIfNotExist(tableName);
                mDatabase.beginTransaction();
                try {
                    try {
                        for (ContentValues value : values) {
                            long rowId = mDatabase.insertWithOnConflict(tableName, null, value, SQLiteDatabase.CONFLICT_REPLACE);
                            if (rowId > 0) {
                                count++;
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
                break;
        }
        // 0 for an unmatched path or a missing userId; otherwise the number of rows that got a row
        // id.
        return count;
    }

    /**
     * Applies the caller's values and selection to the state, subscription or search-feed table
     * and returns the number of rows changed. Any other path changes nothing and returns 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!(mDatabase instanceof SQLiteDatabase) || !mDatabase.isOpen()) {
            if (mDatabase instanceof SQLiteDatabase) {
                mDatabase.close();
            }
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        String userId;
        String tableName;
        int count = 0;
        switch (mUriMatcher.match(uri)) {
            // State flags are changed here with the caller's selection; the table is created
            // first, so an update on a new user matches no rows and returns 0.
            case ARTICLE_STATE:
                try {
                    userId = uri.getQueryParameter("userId");
                    if (TextUtils.isEmpty(userId)) {
                        break;
                    }
                    tableName = ArticleStateDatabase.getTableName(userId);
                    mDatabaseHelper.createArticleStateTableIfNotExist(tableName);
                    mDatabase.beginTransaction();
                    try {
                        // Assigned from the number of rows affected; if update throws, count stays
                        // 0 and the transaction rolls back.
                        count = mDatabase.update(tableName, values, selection, selectionArgs);
                        mDatabase.setTransactionSuccessful();
                    } finally {
                        mDatabase.endTransaction();
                    }
                    // Cursors registered on the request URI, such as the state cursor from query,
                    // are told to requery.
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Subscription edits notify the request URI only, not the get_group or get_child list
            // URIs.
            case SUBSCRIPTION:
                try {
                    userId = uri.getQueryParameter("userId");
                    if (TextUtils.isEmpty(userId)) {
                        break;
                    }
                    tableName = SubscriptionDatabase.getTableName(userId);
                    mDatabaseHelper.createSubscriptionTableIfNotExist(tableName, userId);
                    mDatabase.beginTransaction();
                    try {
                        count = mDatabase.update(tableName, values, selection, selectionArgs);
                        mDatabase.setTransactionSuccessful();
                    } finally {
                        mDatabase.endTransaction();
                    }
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Search-feed edits notify the request URI, which the search-feed cursors from query
            // also register.
            case SEARCH_FEED:
                try {
                    userId = uri.getQueryParameter("userId");
                    if (TextUtils.isEmpty(userId)) {
                        break;
                    }
                    tableName = SearchFeedDatabase.getTableName(userId);
                    mDatabaseHelper.createSearchFeedTableIfNotExist(tableName);
                    mDatabase.beginTransaction();
                    try {
                        count = mDatabase.update(tableName, values, selection, selectionArgs);
                        mDatabase.setTransactionSuccessful();
                    } finally {
                        mDatabase.endTransaction();
                    }
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
        }
        return count;
    }

    /**
     * Deletes rows from one of six tables chosen by path and returns how many were removed. The
     * article path also offers remove_extra, which trims one subscription's articles to two
     * retained sets. The three search deletes send no change notification, and an unmatched path
     * closes the helper.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!(mDatabase instanceof SQLiteDatabase) || !mDatabase.isOpen()) {
            if (mDatabase instanceof SQLiteDatabase) {
                mDatabase.close();
            }
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        String userId;
        String tableName;
        int count = 0;
        switch (mUriMatcher.match(uri)) {
            case ARTICLE:
                try {
                    userId = uri.getQueryParameter("userId");
                    String subscriptionId = uri.getQueryParameter("subscriptionId");
                    String method = uri.getQueryParameter("method");
                    // Needed only by remove_extra. A missing or non-numeric value makes
                    // Long.parseLong throw NumberFormatException, which is caught below, leaving
                    // count at 0.
                    String articleMaxNumber = uri.getQueryParameter("max_number");
                    // By default the retained sets are the newest rows; order=o makes them the
                    // oldest instead.
                    String order = "DESC";
                    if ("o".equals(uri.getQueryParameter("order"))) {
                        order = "ASC";
                    }
                    if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(subscriptionId)) {
                        break;
                    }
                    // remove_extra ignores the caller's selection and arguments and builds its own
                    // WHERE clause.
                    if ("remove_extra".equals(method)) {
                        long maxNumber = Long.parseLong(articleMaxNumber);
                        String articleTableName = ArticleDatabase.getTableName(subscriptionId, userId);
                        String articleStateTableName = ArticleStateDatabase.getTableName(userId);
                        // Both tables must exist because the unread subquery joins them.
                        mDatabaseHelper.createArticleTableIfNotExist(articleTableName);
                        mDatabaseHelper.createArticleStateTableIfNotExist(articleStateTableName);
                        String joinStatement = articleTableName
                                + " LEFT JOIN " + articleStateTableName
                                + " ON " + articleTableName + ".id = " + articleStateTableName + ".article_id";
                        // First retained set: the maxNumber rows at the top of the timestamp_usec
                        // ordering in the chosen direction, read or unread.
                        String notInNewestSelection = articleTableName + "._id NOT IN (SELECT _id from " + articleTableName
                                + " ORDER BY timestamp_usec " + order
                                + " LIMIT " + maxNumber + ")";
                        // Second retained set: the top maxNumber unread rows in the same ordering.
                        // Articles without a state row have NULL is_read, which fails <> 1, so
                        // they are not counted as unread.
                        String notInNewestUnreadSelection = articleTableName + "._id NOT IN (SELECT "
                                + articleTableName + "._id FROM " + joinStatement + " WHERE " + articleStateTableName + ".is_read <> 1"
                                + " ORDER BY " + articleTableName + ".timestamp_usec " + order
                                + " LIMIT " + maxNumber + ")";
                        tableName = articleTableName;
                        // A row is deleted only when it lies in neither set. With maxNumber 2 and
                        // five articles t1..t5, where t5 is newest and only t1 and t2 are unread,
                        // DESC keeps t5 and t4 plus t2 and t1. Only t3 is deleted, giving a count
                        // of 1.
                        selection = notInNewestSelection + " AND " + notInNewestUnreadSelection;
                        mDatabase.beginTransaction();
                        try {
                            // The built selection has no ? placeholders, so null is passed for the
                            // arguments.
                            count = mDatabase.delete(tableName, selection, null);
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        getContext().getContentResolver().notifyChange(uri, null);
                    } else {
                        // Without remove_extra, the caller's selection runs directly on the
                        // per-subscription article table.
                        tableName = ArticleDatabase.getTableName(subscriptionId, userId);
                        mDatabaseHelper.createArticleTableIfNotExist(tableName);
                        mDatabase.beginTransaction();
                        try {
                            count = mDatabase.delete(tableName, selection, selectionArgs);
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                        }
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            // Deleting subscriptions notifies the request URI only.
            case SUBSCRIPTION:
                try {
                    userId = uri.getQueryParameter("userId");
                    if (TextUtils.isEmpty(userId)) {
                        break;
                    }
                    tableName = SubscriptionDatabase.getTableName(userId);
                    mDatabaseHelper.createSubscriptionTableIfNotExist(tableName, userId);
                    mDatabase.beginTransaction();
                    try {
                        count = mDatabase.delete(tableName, selection, selectionArgs);
                        mDatabase.setTransactionSuccessful();
                    } finally {
                        mDatabase.endTransaction();
                    }
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // Relation rows are deleted with the caller's selection, and the request URI is
            // notified.
            case SUBSCRIPTION_RELATION:
                try {
                    userId = uri.getQueryParameter("userId");
                    if (TextUtils.isEmpty(userId)) {
                        break;
                    }
                    tableName = SubscriptionRelationDatabase.getTableName(userId);
                    mDatabaseHelper.createSubscriptionRelationTableIfNotExist(tableName);
                    mDatabase.beginTransaction();
                    try {
                        count = mDatabase.delete(tableName, selection, selectionArgs);
                        mDatabase.setTransactionSuccessful();
                    } finally {
                        mDatabase.endTransaction();
                    }
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // This delete and the two search-article deletes below commit without any
            // notifyChange, so their cursors keep their old rows until they are queried again.
            case SEARCH_FEED:
                try {
                    userId = uri.getQueryParameter("userId");
                    if (TextUtils.isEmpty(userId)) {
                        break;
                    }
                    tableName = SearchFeedDatabase.getTableName(userId);
                    mDatabaseHelper.createSearchFeedTableIfNotExist(tableName);
                    mDatabase.beginTransaction();
                    try {
                        count = mDatabase.delete(tableName, selection, selectionArgs);
                        mDatabase.setTransactionSuccessful();
                    } finally {
                        mDatabase.endTransaction();
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            case SEARCH_ARTICLE:
                try {
                    userId = uri.getQueryParameter("userId");
                    if (TextUtils.isEmpty(userId)) {
                        break;
                    }
                    tableName = SearchArticleDatabase.getTableName(userId);
                    mDatabaseHelper.createArticleTableIfNotExist(tableName);
                    mDatabase.beginTransaction();
                    try {
                        count = mDatabase.delete(tableName, selection, selectionArgs);
                        mDatabase.setTransactionSuccessful();
                    } finally {
                        mDatabase.endTransaction();
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            case SEARCH_STARRED_ARTICLE:
                try {
                    userId = uri.getQueryParameter("userId");
                    if (TextUtils.isEmpty(userId)) {
                        break;
                    }
                    tableName = SearchStarredArticleDatabase.getTableName(userId);
                    mDatabaseHelper.createArticleTableIfNotExist(tableName);
                    mDatabase.beginTransaction();
                    try {
                        count = mDatabase.delete(tableName, selection, selectionArgs);
                        mDatabase.setTransactionSuccessful();
                    } finally {
                        mDatabase.endTransaction();
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                break;
            // An unmatched path deletes nothing and closes the helper. Every entry point checks
            // mDatabase.isOpen() before use, so a handle closed this way is replaced on the next
            // call.
            default:
                mDatabaseHelper.close();
                break;
        }
        return count;
    }

    /**
     * Every registered path is reported as a directory of rows with the same MIME type,
     * vnd.android.cursor.dir/ followed by AUTHORITY. Unmatched URIs get null.
     */
    @Override
    public String getType(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case ARTICLE:
                return "vnd.android.cursor.dir/" + AUTHORITY;
            case ARTICLE_STATE:
                return "vnd.android.cursor.dir/" + AUTHORITY;
            case SUBSCRIPTION:
                return "vnd.android.cursor.dir/" + AUTHORITY;
            case SUBSCRIPTION_RELATION:
                return "vnd.android.cursor.dir/" + AUTHORITY;
            case SUBSCRIPTION_UNREAD_COUNT:
                return "vnd.android.cursor.dir/" + AUTHORITY;
            case SEARCH_FEED:
                return "vnd.android.cursor.dir/" + AUTHORITY;
            case SEARCH_ARTICLE:
                return "vnd.android.cursor.dir/" + AUTHORITY;
            case SEARCH_STARRED_ARTICLE:
                return "vnd.android.cursor.dir/" + AUTHORITY;
            default:
                return null;
        }
    }

}
