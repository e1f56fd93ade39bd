package net.soltedex.readable.subscription;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import net.soltedex.readable.Utils;

/**
 * Static helpers for the per-user tag-to-feed relation rows, reached through a content provider.
 */
public class SubscriptionRelationDatabase {
	/**
	 * Inserts one row per relation. The unique hash is the md5 of the group id followed by the
	 * child id, so storing the same link again replaces the old row. Returns -1 on bad arguments
	 * or an empty list, otherwise the resolver's count.
	 */
	public static int bulkInsert(Context context, 
			ArrayList<SubscriptionRelation> relationArray, String authority, String userId) {
		int ret = -1;

		if (!(context instanceof Context) || !(relationArray instanceof ArrayList) 
				|| relationArray.size() < 1 || TextUtils.isEmpty(authority) 
				|| TextUtils.isEmpty(userId)) {
			return ret;
		}

		ArrayList<SubscriptionRelation> localRelationArray = new ArrayList<SubscriptionRelation>(relationArray);

		final Uri URI = Uri.parse("content://" + authority + "/" + "subscription_relation" 
				+ "?userId=" + userId);
		ContentValues[] values = new ContentValues[localRelationArray.size()];
		for (int i = 0, size = localRelationArray.size(); i < size; i++) {
			SubscriptionRelation relation = localRelationArray.get(i);
			values[i] = new ContentValues();
			values[i].put("group_subscription_id", relation.getGroupSubscriptionId());
			values[i].put("child_subscription_id", relation.getChildSubscriptionId());
			values[i].put("hash", Utils.md5(relation.getGroupSubscriptionId() 
					+ relation.getChildSubscriptionId()));
			values[i].put("timestamp", relation.getTimestamp());
		}
		ret = context.getContentResolver().bulkInsert(URI, values);

		return ret;
	}

	/**
	 * Removes the relations not written by the update stamped with timestamp. Returns the deleted
	 * count, or -1 when an argument check fails.
	 */
	public static int deleteOldForUpdating(Context context, String timestamp, 
			String authority, String userId) {
		int ret = -1;

		if (!(context instanceof Context) || TextUtils.isEmpty(timestamp) 
				|| TextUtils.isEmpty(authority) || TextUtils.isEmpty(userId)) {
			return ret;
		}

		String where = "timestamp <> ?";
		String[] selArgs = new String[] {
				timestamp
		};
		final Uri URI = Uri.parse("content://" + authority + "/" + "subscription_relation" 
				+ "?userId=" + userId);
		ret = context.getContentResolver().delete(URI, where, selArgs);

		return ret;
	}

	/**
	 * True when the feed carries the tag. False on bad arguments, a null cursor or no row.
	 */
	public static boolean exist(Context context, String groupSubscriptionId, 
			String childSubscriptionId, String authority, String userId) {
		boolean ret = false;

		if (!(context instanceof Context) || TextUtils.isEmpty(groupSubscriptionId) 
				|| TextUtils.isEmpty(childSubscriptionId) || TextUtils.isEmpty(authority) 
				|| TextUtils.isEmpty(userId)) {
			return ret;
		}

		String[] columns = new String[] {
				"_id"
		};
		String selection = "group_subscription_id = ? AND child_subscription_id = ?";
		String[] selectionArgs = new String[] {
				groupSubscriptionId, childSubscriptionId
		};
		final Uri URI = Uri.parse("content://" + authority + "/" + "subscription_relation" 
				+ "?userId=" + userId);
		Cursor cursor = context.getContentResolver().query(URI, columns, 
				selection, selectionArgs, null);
		if (cursor instanceof Cursor) {
			ret = cursor.getCount() > 0;
			cursor.close();
		}

		return ret;
	}

	/**
	 * Example: userId "u1" gives "subscription_relation_" plus the md5 of "u1".
	 */
	public static String getTableName(String userId) {
		return "subscription_relation_" + Utils.md5(userId);
	}
}
