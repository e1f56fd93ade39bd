package net.soltedex.readable.subscription;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import net.soltedex.readable.Utils;

/**
 * Static helpers for the per-user unread counts, reached through a content provider.
 */
public class SubscriptionUnreadCountDatabase {
	/**
	 * Inserts one row per stream id; a stream already stored gets its count replaced. Returns -1
	 * on a null context or list, an empty list, or an empty authority or userId. Otherwise it
	 * returns the resolver's count.
	 */
	public static int bulkInsert(Context context, 
			ArrayList<SubscriptionUnreadCount> unreadCountArray, String authority, String userId) {
		int ret = -1;

		if (!(context instanceof Context) || !(unreadCountArray instanceof ArrayList) 
				|| unreadCountArray.size() < 1 || TextUtils.isEmpty(authority) 
				|| TextUtils.isEmpty(userId)) {
			return ret;
		}

		ArrayList<SubscriptionUnreadCount> localUnreadCountArray = new ArrayList<SubscriptionUnreadCount>(unreadCountArray);

		final Uri URI = Uri.parse("content://" + authority + "/" + "subscription_unread_count" 
				+ "?userId=" + userId);
		ContentValues[] values = new ContentValues[localUnreadCountArray.size()];
		for (int i = 0, size = localUnreadCountArray.size(); i < size; i++) {
			SubscriptionUnreadCount unreadCount = localUnreadCountArray.get(i);
			values[i] = new ContentValues();
			values[i].put("subscription_id", unreadCount.getSubscriptionId());
			values[i].put("unread_count", unreadCount.getUnreadCount());
		}
		ret = context.getContentResolver().bulkInsert(URI, values);

		return ret;
	}

	/**
	 * The stored count text for one stream id, or null on bad arguments, a null cursor or no row.
	 */
	public static String getUnreadCount(Context context, String subscriptionId, 
			String authority, String userId) {
		String ret = null;

		if (!(context instanceof Context) || TextUtils.isEmpty(subscriptionId) 
				|| TextUtils.isEmpty(authority) || TextUtils.isEmpty(userId)) {
			return ret;
		}

		String[] columns = new String[] {
				"unread_count"
		};
		String selection = "subscription_id = ?";
		String[] selectionArgs = new String[] {
				subscriptionId
		};
		final Uri URI = Uri.parse("content://" + authority + "/" + "subscription_unread_count" 
				+ "?userId=" + userId);
		Cursor cursor = context.getContentResolver().query(URI, columns, 
				selection, selectionArgs, null);
		if (cursor instanceof Cursor) {
			if (cursor.moveToFirst()) {
				ret = cursor.getString(cursor.getColumnIndex("unread_count"));
			}
			cursor.close();
		}

		return ret;
	}

	/**
	 * Example: userId "u1" gives "subscription_unread_count_" plus the md5 of "u1".
	 */
	public static String getTableName(String userId) {
		return "subscription_unread_count_" + Utils.md5(userId);
	}
}
