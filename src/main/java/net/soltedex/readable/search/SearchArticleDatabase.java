package net.soltedex.readable.search;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import net.soltedex.readable.Utils;
import net.soltedex.readable.article.Article;

public class SearchArticleDatabase {
	/**
	 * Written into every row's subscription_id column and mixed into the hash that getTableName
	 * builds.
	 */
	public static final String SUBSCRIPTION_ID = "search_article";

	/**
	 * Returns -1 when the context or list is null, the list is empty, or authority or userId is
	 * empty; otherwise returns the count the content resolver reports.
	 */
	public static int bulkInsert(Context context, 
			ArrayList<Article> articleArray, String authority, String userId) {
		int ret = -1;

		// A null reference fails instanceof, so these checks also act as null checks.
		if (!(context instanceof Context) 
				|| !(articleArray instanceof ArrayList) 
				|| articleArray.size() < 1 
				|| TextUtils.isEmpty(authority) 
				|| TextUtils.isEmpty(userId)) {
			return ret;
		}

		// Works on a copy, so the size cached in the loop matches the list actually read even if
		// the caller's list changes.
		ArrayList<Article> localArticleArray = new ArrayList<Article>(articleArray);
		if (!(localArticleArray instanceof ArrayList)) {
			return ret;
		}

		final Uri URI = Uri.parse("content://" + authority + "/" + "search_article" 
				+ "?userId=" + userId);

		ContentValues[] values = new ContentValues[localArticleArray.size()];
		for (int i = 0, size = localArticleArray.size(); i < size; i++) {
			Article article = localArticleArray.get(i);
			values[i] = new ContentValues();
			values[i].put("id", article.getId());
			values[i].put("crawl_time_msec", article.getCrawlTimeMsec());
			values[i].put("timestamp_usec", article.getTimestampUsec());
			values[i].put("title", article.getTitle());
			values[i].put("published", article.getPublished());
			values[i].put("updated", article.getUpdated());
			values[i].put("summary_direction", article.getSummaryDirection());
			values[i].put("summary_content", article.getSummaryContent());
			values[i].put("stripped_summary_content", article.getStrippedSummaryContent());
			values[i].put("href", article.getHref());
			values[i].put("author", article.getAuthor());
			values[i].put("content_image_href", article.getContentImageHref());
			values[i].put("enclosure_image_type", article.getEnclosureImageType());
			values[i].put("enclosure_image_href", article.getEnclosureImageHref());
			values[i].put("enclosure_audio_type", article.getEnclosureAudioType());
			values[i].put("enclosure_audio_href", article.getEnclosureAudioHref());
			values[i].put("enclosure_video_type", article.getEnclosureVideoType());
			values[i].put("enclosure_video_href", article.getEnclosureVideoHref());

			values[i].put("original_subscription_id", article.getOriginalSubscriptionId());
			values[i].put("original_subscription_title", article.getOriginalSubscriptionTitle());
			values[i].put("original_subscription_url", article.getOriginalSubscriptionUrl());
			// Overwrites the article's own subscription with the constant, so every search result
			// shares one subscription id.
			values[i].put("subscription_id", SUBSCRIPTION_ID);
			values[i].put("user_id", article.getUserId());
		}

		ret = context.getContentResolver().bulkInsert(URI, values);

		return ret;
	}

	/**
	 * Clears every search-result row for the user; it returns silently on invalid arguments, and
	 * the deleted count is discarded.
	 */
	public static void deleteAll(Context context, String authority, String userId) {
		if (!(context instanceof Context) 
				|| TextUtils.isEmpty(authority) 
				|| TextUtils.isEmpty(userId)) {
			return;
		}

		// Matches every row whose _id is not -1, which in practice means the whole table.
		String where = "_id != -1";
		String[] selArgs = new String[0];
		final Uri URI = Uri.parse("content://" + authority + "/" + "search_article" 
				+ "?userId=" + userId);
		context.getContentResolver().delete(URI, where, selArgs);
	}

	/**
	 * For userId "u1" this is "article_" followed by the MD5 of "search_articleu1".
	 */
	public static String getTableName(String userId) {
		return "article_" + Utils.md5(
				String.format("%s%s", SUBSCRIPTION_ID, userId));
	}
}
