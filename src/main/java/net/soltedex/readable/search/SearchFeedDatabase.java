package net.soltedex.readable.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import net.soltedex.readable.Utils;

public class SearchFeedDatabase {
	/**
	 * Returns -1 on a null context or list, an empty list, or an empty authority or userId;
	 * otherwise returns the resolver's inserted count.
	 */
	public static int bulkInsert(Context context, 
			ArrayList<SearchFeed> searchFeedArray, String authority, String userId) {
		int ret = -1;

		if (!(context instanceof Context) || !(searchFeedArray instanceof ArrayList) 
				|| searchFeedArray.size() < 1 || TextUtils.isEmpty(authority) 
				|| TextUtils.isEmpty(userId)) {
			return ret;
		}

		// Copy keeps the cached loop size consistent with the list being read.
		ArrayList<SearchFeed> localSearchFeedArray = new ArrayList<SearchFeed>(searchFeedArray);
		if (!(localSearchFeedArray instanceof ArrayList)) {
			return ret;
		}

		final Uri URI = Uri.parse("content://" + authority + "/" + "search_feed" 
				+ "?userId=" + userId);
		ContentValues[] values = new ContentValues[localSearchFeedArray.size()];
		for (int i = 0, size = localSearchFeedArray.size(); i < size; i++) {
			SearchFeed searchFeed = localSearchFeedArray.get(i);
			values[i] = new ContentValues();
			values[i].put("url", searchFeed.getUrl());
			values[i].put("description", searchFeed.getDescription());
			values[i].put("html_url", searchFeed.getHtmlUrl());
			values[i].put("title", searchFeed.getTitle());
			// Every inserted row starts as not updating, so isUpdating returns false until
			// setUpdating(true) is called for that row.
			values[i].put("is_updating", false);
		}
		ret = context.getContentResolver().bulkInsert(URI, values);

		return ret;
	}

	/**
	 * Passing a null observer notifies every observer registered on the feed URI; invalid
	 * arguments skip the notification.
	 */
	public static void notifyChange(Context context, String authority, String userId) {
		if (!(context instanceof Context)) {
			return;
		} else if (TextUtils.isEmpty(authority)) {
			return;
		} else if (TextUtils.isEmpty(userId)) {
			return;
		}

		final Uri URI = Uri.parse("content://" + authority + "/" + "search_feed" 
				+ "?userId=" + userId);
		context.getContentResolver().notifyChange(URI, null);
	}

	/**
	 * Returns the number of rows deleted, or -1 when an argument is invalid.
	 */
	public static int deleteAll(Context context, String authority, String userId) {
		int ret = -1;

		if (!(context instanceof Context) || TextUtils.isEmpty(authority) 
				|| TextUtils.isEmpty(userId)) {
			return ret;
		}

		// Selects every row whose _id is not -1, which in practice clears the user's feed results.
		String where = "_id != -1";
		String[] selArgs = new String[0];
		final Uri URI = Uri.parse("content://" + authority + "/" + "search_feed" 
				+ "?userId=" + userId);
		ret = context.getContentResolver().delete(URI, where, selArgs);

		return ret;
	}

	/**
	 * recId is matched against _id; an id with no row updates nothing and raises no error.
	 */
	public static void setUpdating(Context context, boolean isUpdating, 
			String recId, String authority, String userId) {
		if (!(context instanceof Context) || TextUtils.isEmpty(recId) 
				|| TextUtils.isEmpty(authority) || TextUtils.isEmpty(userId)) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put("is_updating", isUpdating);
		String where = "_id = ?";
		String[] selArgs = new String[] {
				recId
		};
		final Uri URI = Uri.parse("content://" + authority + "/" + "search_feed" 
				+ "?userId=" + userId);
		context.getContentResolver().update(URI, values, where, selArgs);

		// Runs after the update so that observers re-query and see the new flag.
		notifyChange(context, authority, userId);
	}

	/**
	 * Returns false on invalid arguments, a null cursor, or no row with that _id.
	 */
	public static boolean isUpdating(Context context, String recId, 
			String authority, String userId) {
		boolean ret = false;
		Cursor cursor = null;

		if (!(context instanceof Context) || TextUtils.isEmpty(recId) 
				|| TextUtils.isEmpty(authority) || TextUtils.isEmpty(userId)) {
			return ret;
		}

		String[] columns = new String[] {
				"is_updating"
		};
		String selection = "_id = ?";
		String[] selectionArgs = new String[] {
				recId
		};
		String sortOrder = "";
		final Uri URI = Uri.parse("content://" + authority + "/" + "search_feed" 
				+ "?userId=" + userId);
		cursor = context.getContentResolver().query(URI, columns, 
				selection, selectionArgs, sortOrder);
		if (cursor instanceof Cursor) {
			if (cursor.moveToFirst()) {
				// The flag is stored as an integer, so any value above 0 reads as true; for
				// example, 1 gives true and 0 gives false.
				ret = cursor.getInt(cursor.getColumnIndex("is_updating")) > 0;
			}
			// The cursor is closed whether or not a row was found.
			cursor.close();
		}

		return ret;
	}

	/**
	 * The name is "search_feed_" followed by the MD5 of the user id; a null userId is formatted as
	 * the text "null".
	 */
	public static String getTableName(String userId) {
		return "search_feed_" + Utils.md5(String.format("%s", userId));
	}
}
