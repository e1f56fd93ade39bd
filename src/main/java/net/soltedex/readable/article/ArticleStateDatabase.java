/*
 * Static helpers that read and write each article's read and starred state through a content
 * provider, and notify observers of article and search lists when that state changes. Every state
 * call builds the same "/state" URI from the given authority, with the user id as a query
 * parameter. Local changes flip is_read or is_starred, and separate *_synchronized columns mark
 * whether each change has reached the server. The getUnsynchronized* queries pick out rows whose
 * flag is not 1, and the set*Synchronized methods set that flag. Invalid arguments make writes do
 * nothing and reads return false, null or -1.
 */
package net.soltedex.readable.article;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import net.soltedex.readable.Utils;
import net.soltedex.readable.search.SearchArticleDatabase;
import net.soltedex.readable.search.SearchStarredArticleDatabase;

/**
 * 記事の状態関連の操作を行うクラス
 */
public class ArticleStateDatabase {

	/**
	 * Writes one row per ArticleState in a single provider bulkInsert and returns the count the
	 * provider reports, or -1 when the arguments are rejected.
	 */
	public static int bulkInsert(Context context, ArrayList<ArticleState> states, String authority, String userId) {

		// A null context or list, an empty list, or an empty authority or userId skips the insert
		// and falls through to -1.
		if ((context instanceof Context)
				&& (states instanceof ArrayList)
				&& (states.size() >= 1)
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {

			// The loop walks a copy of the list, so changes made to the caller's list during the
			// loop do not alter its length or order.
			ArrayList<ArticleState> array = new ArrayList<ArticleState>(states);

			if (array instanceof ArrayList) {
				// The userId travels as a query parameter of the URI, so the provider works out
				// which user's rows to touch from the URI itself.
				Uri uri = Uri.parse("content://" + authority + "/state?userId=" + userId);

				// The array is sized to the list, and index i is filled from element i, so there
				// are no null slots when the loop ends.
				ContentValues[] values = new ContentValues[array.size()];

				int size = array.size();
				for (int i = 0; i < size; i++) {
					ArticleState state = array.get(i);

					ContentValues value = new ContentValues();
					// Only these four columns are supplied; the *_synchronized columns are left
					// for the provider to fill.
					value.put("article_id", state.getArticleId());
					value.put("timestamp_usec", state.getTimestampUsec());
					value.put("is_read", state.isRead());
					value.put("is_starred", state.isStarred());

					values[i] = value;
				}

				// The result is whatever count the resolver's bulkInsert returns for these values.
				return context.getContentResolver().bulkInsert(uri, values);
			}
		}
		return -1;
	}

	/**
	 * articleIdを元に記事を既読状態にします
	 * @param context
	 * @param articleId 既読にする記事のID
	 * @param authority コンテンツプロバイダのauthority
	 * @param userId ユーザーID
	 */
	public static void markReadByArticleId(Context context, String articleId, String authority, String userId) {

		// With any argument null or empty the method returns without touching the provider, and
		// the caller gets no signal of that.
		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(articleId))
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {
			ContentValues values = new ContentValues();
			values.put("is_read", true);

			String where = "article_id = ?";
			String[] whereArgs = { articleId };

			Uri uri = Uri.parse("content://" + authority + "/state?userId=" + userId);

			// The row count returned by update is discarded, so an articleId with no state row
			// passes unnoticed.
			context.getContentResolver().update(uri, values, where, whereArgs);
		}
	}

	/**
	 * articleIdを元に記事を未読状態にします
	 * @param context
	 * @param articleId 未読にする記事のID
	 * @param authority コンテンツプロバイダのauthority
	 * @param userId ユーザーID
	 */
	public static void removeReadByArticleId(Context context, String articleId, String authority, String userId) {

		// Same guard and update as markReadByArticleId, but writing false, so it puts the article
		// back to unread.
		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(articleId))
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {
			ContentValues values = new ContentValues();
			values.put("is_read", false);

			String where = "article_id = ?";
			String[] whereArgs = { articleId };

			Uri uri = Uri.parse("content://" + authority + "/state?userId=" + userId);

			context.getContentResolver().update(uri, values, where, whereArgs);
		}
	}

	/**
	 * すべての記事を既読状態にします
	 * @param context
	 * @param authority コンテンツプロバイダのauthority
	 * @param userId ユーザーID
	 */
	public static void markAllAsRead(Context context, String authority, String userId) {

		// Needs no article or subscription id; only the authority and userId are checked.
		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {
			ContentValues values = new ContentValues();
			values.put("is_read", true);

			// The selection matches every row whose _id is not -1, and no placeholders are used,
			// so the selection args are null.
			String where = "_id != -1";

			Uri uri = Uri.parse("content://" + authority + "/state?userId=" + userId);

			context.getContentResolver().update(uri, values, where, null);
		}
	}

	/**
	 * 指定したフィードの記事を既読状態にします
	 * @param context
	 * @param subscriptionId
	 * @param authority コンテンツプロバイダのauthority
	 * @param userId ユーザーID
	 */
	public static void markReadBySubscriptionId(Context context, String subscriptionId, String authority, String userId) {

		// An empty subscriptionId returns early; a non-empty one that fits neither branch below
		// updates nothing.
		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(subscriptionId))
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {
			ContentValues values = new ContentValues();
			values.put("is_read", true);

			Uri uri = Uri.parse("content://" + authority + "/state?userId=" + userId);

			// サブスクリプションが通常のフィードである場合
			if (subscriptionId.startsWith("feed/")) {
				// TextUtils.split takes a regular expression; for "feed/abc" it yields ["feed",
				// "abc"], and only element 1 is used.
				String[] split = TextUtils.split(subscriptionId, "/");

				String where = "article_id LIKE ?";
				// With split[1] = "abc" the pattern becomes "abc/%", which marks read every
				// article whose id starts with "abc/". Any path after the second slash of the
				// subscription id is dropped.
				String[] whereArgs = { split[1] + "/%" };
				context.getContentResolver().update(uri, values, where, whereArgs);
			}
			// サブスクリプションがStarredである場合
			else if (subscriptionId.equals("user/" + userId + "/state/starred")) {
				// Marks read only the rows whose is_starred is 1, leaving unstarred articles as
				// they are.
				String where = "is_starred = 1";
				context.getContentResolver().update(uri, values, where, null);
			}
		}
	}

	/**
	 * ローカルで変更された既読状態との同期状態を変更します
	 * @param context
	 * @param synchronized_
	 * @param articleId 記事のID
	 * @param authority コンテンツプロバイダのauthority
	 * @param userId ユーザーID
	 */
	public static void setReadSynchronized(Context context, boolean synchronized_, String articleId, String authority, String userId) {

		// Passing true takes the article out of the getUnsynchronizedRead/Unread cursors, whose
		// selections need is_read_synchronized to differ from 1.
		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(articleId))
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {
			ContentValues values = new ContentValues();
			values.put("is_read_synchronized", synchronized_);

			String where = "article_id = ?";
			String[] whereArgs = { articleId };

			Uri uri = Uri.parse("content://" + authority + "/state?userId=" + userId);

			context.getContentResolver().update(uri, values, where, whereArgs);
		}
	}

	/**
	 * Per-user table name: "state_" followed by Utils.md5 applied to userId, so the same userId
	 * always maps to the same table name.
	 */
	public static String getTableName(String userId) {
		return "state_" + Utils.md5(userId);
	}

	/**
	 * articleIdを元に記事をスターを付けた状態にします
	 * @param context
	 * @param articleId スターを付ける記事のID
	 * @param authority コンテンツプロバイダのauthority
	 * @param userId ユーザーID
	 */
	public static void markStarredByArticleId(Context context, String articleId, String authority, String userId) {

		// Writes is_starred = true for rows whose article_id equals articleId;
		// is_starred_synchronized is not touched here.
		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(articleId))
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {
			ContentValues values = new ContentValues();
			values.put("is_starred", true);

			String where = "article_id = ?";
			String[] whereArgs = { articleId };

			Uri uri = Uri.parse("content://" + authority + "/state?userId=" + userId);

			context.getContentResolver().update(uri, values, where, whereArgs);
		}
	}

	/**
	 * articleIdを元に記事のスターを外した状態にします
	 * @param context
	 * @param articleId スターを外す記事のID
	 * @param authority コンテンツプロバイダのauthority
	 * @param userId ユーザーID
	 */
	public static void removeStarredByArticleId(Context context, String articleId, String authority, String userId) {

		// The counterpart of markStarredByArticleId, writing false to the same article's row under
		// the same guard.
		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(articleId))
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {
			ContentValues values = new ContentValues();
			values.put("is_starred", false);

			String where = "article_id = ?";
			String[] whereArgs = { articleId };

			Uri uri = Uri.parse("content://" + authority + "/state?userId=" + userId);

			context.getContentResolver().update(uri, values, where, whereArgs);
		}
	}

	/**
	 * ローカルで変更されたスター状態との同期状態を変更します
	 * @param context
	 * @param synchronized_
	 * @param articleId 記事のID
	 * @param authority コンテンツプロバイダのauthority
	 * @param userId ユーザーID
	 */
	public static void setStarredSynchronized(Context context, boolean synchronized_, String articleId, String authority, String userId) {

		// Passing true takes the article out of the getUnsynchronizedStarred/Unstarred cursors;
		// passing false puts it back.
		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(articleId))
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {
			ContentValues values = new ContentValues();
			values.put("is_starred_synchronized", synchronized_);

			String where = "article_id = ?";
			String[] whereArgs = { articleId };

			Uri uri = Uri.parse("content://" + authority + "/state?userId=" + userId);

			context.getContentResolver().update(uri, values, where, whereArgs);
		}
	}

	/**
	 * Only the first matching row is read, and any positive is_read counts as read. Returns false
	 * when an argument is null or empty, the resolver returns no cursor or the article has no state
	 * row.
	 */
	public static boolean isRead(Context context, String articleId, String authority, String userId) {

		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(articleId))
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {
			Uri uri = Uri.parse("content://" + authority + "/state?userId=" + userId);

			String[] projection = { "is_read" };

			String where = "article_id = ?";
			String[] whereArgs = { articleId };

			Cursor cursor = context.getContentResolver().query(uri, projection, where, whereArgs, null);

			if (cursor instanceof Cursor) {
				// The index is looked up before moveToFirst; the provider must return the
				// "is_read" column that was asked for in the projection.
				int index = cursor.getColumnIndex("is_read");

				boolean isRead = false;
				if (cursor.moveToFirst() && cursor.getInt(index) > 0) {
					isRead = true;
				}
				// The cursor is closed on both the read and not-read paths before returning.
				cursor.close();
				return isRead;
			}
		}
		return false;
	}

	/**
	 * Works like isRead but projects is_starred, returning true only when the first matching row
	 * has a value above 0. Empty arguments or a missing cursor or row give false.
	 */
	public static boolean isStarred(Context context, String articleId, String authority, String userId) {

		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(articleId))
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {
			Uri uri = Uri.parse("content://" + authority + "/state?userId=" + userId);

			String[] projection = { "is_starred" };

			String where = "article_id = ?";
			String[] whereArgs = { articleId };

			Cursor cursor = context.getContentResolver().query(uri, projection, where, whereArgs, null);

			if (cursor instanceof Cursor) {
				int index = cursor.getColumnIndex("is_starred");

				boolean isStarred = false;
				// moveToFirst is checked first, so an article with no state row never reads a
				// column and counts as not starred.
				if (cursor.moveToFirst() && cursor.getInt(index) > 0) {
					isStarred = true;
				}
				cursor.close();
				return isStarred;
			}
		}
		return false;
	}

	/**
	 * Only the id, read flag and starred flag come from the row; the second constructor argument
	 * is always an empty string. Returns null when an argument is null or empty; with no cursor or
	 * no state row the article is neither read nor starred.
	 */
	public static ArticleState getArticleState(Context context, String articleId, String authority, String userId) {

		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(articleId))
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {
			Uri uri = Uri.parse("content://" + authority + "/state?userId=" + userId);

			String[] projection = { "article_id", "is_read", "is_starred" };

			String where = "article_id = ?";
			String[] whereArgs = { articleId };

			Cursor cursor = context.getContentResolver().query(uri, projection, where, whereArgs, null);
			boolean isRead = false;
			boolean isStarred = false;
			// A null cursor leaves both flags false, yet an ArticleState is still built and
			// returned below.
			if (cursor instanceof Cursor) {
				int isReadIndex = cursor.getColumnIndex("is_read");
				int isStarredIndex = cursor.getColumnIndex("is_starred");
				if (cursor.moveToFirst()) {
					isRead = cursor.getInt(isReadIndex) > 0;
					isStarred = cursor.getInt(isStarredIndex) > 0;
				}
				cursor.close();
			}
			return new ArticleState(articleId, "", isRead, isStarred);
		}
		return null;
	}

	/**
	 * ローカルで既読状態に変更されていて、サーバーと同期されていない記事のIDを返します
	 * @param context
	 * @param authority コンテンツプロバイダのauthority
	 * @param userId ユーザーID
	 * @return 既読状態になっている記事のID一覧
	 */
	public static Cursor getUnsynchronizedReadArticleIds(Context context, String authority, String userId) {

		// Returns the provider's cursor as it is; the caller owns it and must close it. Null comes
		// back when context, authority or userId is missing.
		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {
			Uri uri = Uri.parse("content://" + authority + "/state?userId=" + userId);

			String[] projection = { "article_id" };

			// Selects articles read locally whose read state has not been marked as sent, so
			// is_read_synchronized is anything other than 1.
			String where = "is_read_synchronized <> 1 AND "
						 + "is_read = 1";
			// The selection has no "?" placeholders, so an empty args array is passed.
			String[] whereArgs = {};

			return context.getContentResolver().query(uri, projection, where, whereArgs, null);
		}
		return null;
	}

	/**
	 * ローカルで未読状態に変更されていて、サーバーと同期されていない記事のIDを返します
	 * @param context
	 * @param authority コンテンツプロバイダのauthority
	 * @param userId ユーザーID
	 * @return 未読状態になっている記事のID一覧
	 */
	public static Cursor getUnsynchronizedUnreadArticleIds(Context context, String authority, String userId) {

		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {
			Uri uri = Uri.parse("content://" + authority + "/state?userId=" + userId);

			String[] projection = { "article_id" };

			// Its selection differs from the read query only in "is_read <> 1", so the two cursors
			// split the unsynchronized rows by read state without overlap.
			String where = "is_read_synchronized <> 1 AND "
						 + "is_read <> 1";
			String[] whereArgs = {};

			return context.getContentResolver().query(uri, projection, where, whereArgs, null);
		}
		return null;
	}

	/**
	 * ローカルでスターを付ける操作が行われたものでサーバーと同期されいていない記事のIDを返します
	 * @param context
	 * @param authority コンテンツプロバイダのauthority
	 * @param userId ユーザーID
	 * @return スターを付けられた記事のID一覧
	 */
	public static Cursor getUnsynchronizedStarredArticleIds(Context context, String authority, String userId) {

		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {
			Uri uri = Uri.parse("content://" + authority + "/state?userId=" + userId);

			String[] projection = { "article_id" };

			// Projects only article_id; rows starred locally whose starred state has not yet been
			// marked as synchronized.
			String where = "is_starred_synchronized <> 1 AND "
						 + "is_starred = 1";
			String[] whereArgs = {};

			return context.getContentResolver().query(uri, projection, where, whereArgs, null);
		}
		return null;
	}

	/**
	 * ローカルでスターを外す操作が行われたものでサーバーと同期されいていない記事のIDを返します
	 * @param context
	 * @param authority コンテンツプロバイダのauthority
	 * @param userId ユーザーID
	 * @return 同期されていない、スターが解除されている記事のID一覧
	 */
	public static Cursor getUnsynchronizedUnstarredArticleIds(Context context, String authority, String userId) {

		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {
			Uri uri = Uri.parse("content://" + authority + "/state?userId=" + userId);

			String[] projection = { "article_id" };

			// Shares the starred query's synchronized test, but picks rows whose is_starred is
			// anything other than 1.
			String where = "is_starred_synchronized <> 1 AND "
						 + "is_starred <> 1";
			String[] whereArgs = {};

			return context.getContentResolver().query(uri, projection, where, whereArgs, null);
		}
		return null;
	}

	/**
	 * Notifies observers of one subscription's article list, keyed by the subscription id and
	 * userId in the URI.
	 */
	public static void notifyChangeForArticleList(Context context, String subscriptionId, String authority, String userId) {

		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(subscriptionId))
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))) {
			// Uri.encode escapes the slashes in ids such as "feed/…", so the whole id stays a
			// single query value rather than breaking up the URI.
			Uri uri = Uri.parse("content://" + authority + "/article?"
					+ "subscriptionId=" + Uri.encode(subscriptionId) + "&userId=" + userId);
			context.getContentResolver().notifyChange(uri, null);
		}
	}

	/**
	 * Every argument, including query, must be non-empty, or nothing is notified.
	 */
	public static void notifyChangeForSearchList(Context context, String subscriptionId, String authority, String userId, String query) {

		if ((context instanceof Context)
				&& (!TextUtils.isEmpty(subscriptionId))
				&& (!TextUtils.isEmpty(authority))
				&& (!TextUtils.isEmpty(userId))
				&& (!TextUtils.isEmpty(query))) {
			// Only the two search subscription ids are handled, each mapped to its own path; any
			// other subscriptionId notifies nothing.
			if (SearchArticleDatabase.SUBSCRIPTION_ID.equals(subscriptionId)) {
				Uri uri = Uri.parse("content://" + authority + "/search_article?"
						+ "subscriptionId=" + subscriptionId + "+&userId=" + userId + "&query=" + query);
				context.getContentResolver().notifyChange(uri, null);
			} else if (SearchStarredArticleDatabase.SUBSCRIPTION_ID.equals(subscriptionId)) {
				Uri uri = Uri.parse("content://" + authority + "/search_starred_article?"
						+ "subscriptionId=" + subscriptionId + "+&userId=" + userId + "&query=" + query);
				context.getContentResolver().notifyChange(uri, null);
			}
		}
	}
}
