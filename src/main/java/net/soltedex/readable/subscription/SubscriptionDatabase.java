package net.soltedex.readable.subscription;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import net.soltedex.readable.Utils;

/**
 * Static helpers for the per-user subscription rows (reading list, starred, tags and feeds),
 * reached through a content provider.
 */
public class SubscriptionDatabase {
	/**
	 * Inserts one row per subscription; a row whose id is already stored replaces it. Returns -1
	 * on a null context or list, an empty list, or an empty authority or userId. Otherwise it
	 * returns the resolver's count.
	 */
	public static int bulkInsert(Context context, 
			ArrayList<Subscription> subscriptionArray, String authority, String userId) {
		int ret = -1;

		if (!(context instanceof Context) || !(subscriptionArray instanceof ArrayList) 
				|| subscriptionArray.size() < 1 || TextUtils.isEmpty(authority) 
				|| TextUtils.isEmpty(userId)) {
			return ret;
		}

		ArrayList<Subscription> localSubscriptionArray = new ArrayList<Subscription>(subscriptionArray);

		final Uri URI = Uri.parse("content://" + authority + "/" + "subscription" 
				+ "?userId=" + userId);
		ContentValues[] values = new ContentValues[localSubscriptionArray.size()];
		for (int i = 0, size = localSubscriptionArray.size(); i < size; i++) {
			Subscription subscription = localSubscriptionArray.get(i);
			values[i] = new ContentValues();
			values[i].put("type", subscription.getType());
			values[i].put("id", subscription.getId());
			values[i].put("url", subscription.getUrl());
			values[i].put("title", subscription.getTitle());
			values[i].put("categories", subscription.getCategories());
			values[i].put("html_url", subscription.getHtmlUrl());
			values[i].put("sort_id", subscription.getSortId());
			values[i].put("first_item_msec", subscription.getFirstItemMsec());
			values[i].put("user_id", subscription.getUserId());
			values[i].put("timestamp", subscription.getTimestamp());
		}
		ret = context.getContentResolver().bulkInsert(URI, values);

		return ret;
	}

	/**
	 * Removes the rows not written by the update stamped with timestamp, i.e. subscriptions the
	 * server no longer lists. Returns the deleted count, or -1 when an argument check fails.
	 */
	public static int deleteOldSubscriptionsForUpdating(Context context, String timestamp, 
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
		final Uri URI = Uri.parse("content://" + authority + "/" + "subscription" 
				+ "?userId=" + userId);
		ret = context.getContentResolver().delete(URI, where, selArgs);

		return ret;
	}

	/**
	 * Every stored subscription (reading list, starred, tags and feeds), in the drawer's order:
	 * by type, then title. The caller owns the cursor and must close it; null on bad arguments.
	 */
	public static Cursor getSubscriptions(Context context, String authority, String userId) {
		if (!(context instanceof Context) || TextUtils.isEmpty(authority) 
				|| TextUtils.isEmpty(userId)) {
			return null;
		}

		String[] columns = new String[] {
				"_id", "type", "id", "url", "title", "html_url"
		};
		final Uri URI = Uri.parse("content://" + authority + "/" + "subscription" 
				+ "?userId=" + userId);
		return context.getContentResolver().query(URI, columns, null, null, "type ASC, title ASC");
	}

	/**
	 * The feeds listed under one tag, joined with their unread counts by the provider's get_child
	 * method. The group id is encoded because tag names may hold characters that would break the
	 * query string. The caller owns the cursor; null on bad arguments.
	 */
	public static Cursor getChildSubscriptions(Context context, String groupSubscriptionId, 
			String authority, String userId) {
		if (!(context instanceof Context) || TextUtils.isEmpty(groupSubscriptionId) 
				|| TextUtils.isEmpty(authority) || TextUtils.isEmpty(userId)) {
			return null;
		}

		final Uri URI = Uri.parse("content://" + authority + "/" + "subscription" 
				+ "?userId=" + userId
				+ "&method=get_child"
				+ "&groupSubscriptionId=" + Uri.encode(groupSubscriptionId));
		return context.getContentResolver().query(URI, null, null, null, null);
	}

	/**
	 * Example: userId "u1" gives "subscription_" plus the md5 of "u1".
	 */
	public static String getTableName(String userId) {
		return "subscription_" + Utils.md5(userId);
	}
}
