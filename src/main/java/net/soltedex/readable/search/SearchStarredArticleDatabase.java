package net.soltedex.readable.search;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import net.soltedex.readable.Utils;
import net.soltedex.readable.article.Article;

public class SearchStarredArticleDatabase {
	/**
	 * Not final, so reassigning it changes both the subscription_id written by bulkInsert and the
	 * name built by getTableName.
	 */
	public static String SUBSCRIPTION_ID = "search_starred_article";
	private Context mContext = null;
	private ContentResolver mContentResolver = null;

	public SearchStarredArticleDatabase(Context context) {
		// The resolver is fetched once here, so the context must be non-null.
		mContext = context;
		mContentResolver = mContext.getContentResolver();
	}

	/**
	 * Returns -1 when the list is null or empty, or authority or userId is empty; otherwise
	 * returns the resolver's inserted count.
	 */
	public static int bulkInsert(Context context, ArrayList<Article> articleArray, 
			String authority, String userId) {
		int ret = -1;

		if (!(articleArray instanceof ArrayList) 
				|| articleArray.size() < 1 
				|| TextUtils.isEmpty(authority) 
				|| TextUtils.isEmpty(userId)) {
			return ret;
		}

		// Copy keeps the cached loop size consistent with the list being read.
		ArrayList<Article> localArticleArray = new ArrayList<Article>(articleArray);
		if (!(localArticleArray instanceof ArrayList)) {
			return ret;
		}

		final Uri URI = Uri.parse("content://" + authority + "/" + "search_starred_article" 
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
			// The constant replaces the article's own subscription id, which is kept in the
			// original_subscription_* columns.
			values[i].put("subscription_id", SUBSCRIPTION_ID);
			values[i].put("user_id", article.getUserId());
		}
		ret = context.getContentResolver().bulkInsert(URI, values);

		return ret;
	}

	/**
	 * Deletes every row for the user; invalid arguments return without doing anything.
	 */
	public static void deleteAll(Context context, String authority, String userId) {
		if (!(context instanceof Context) 
				|| TextUtils.isEmpty(authority) 
				|| TextUtils.isEmpty(userId)) {
			return;
		}

		// Matches every row whose _id is not -1.
		String where = "_id != -1";
		String[] selArgs = new String[0];
		final Uri URI = Uri.parse("content://" + authority + "/" + "search_starred_article" 
				+ "?userId=" + userId);
		context.getContentResolver().delete(URI, where, selArgs);
	}

	public static String getTableName(String userId) {
		// Uses the same "article_" prefix as the plain search table, but hashes
		// "search_starred_article" plus the user id; for example, userId "42" hashes
		// "search_starred_article42".
		return "article_" + Utils.md5(String.format("%s%s", SUBSCRIPTION_ID, userId));
	}
}
