/*
 * Static wrappers that read and write articles through a content provider. Each call uses a
 * content URI built from the given authority, the path article, and subscriptionId and userId
 * query parameters. bulkInsert turns Article objects into ContentValues. getArticle returns a
 * cursor whose columns match what insertArticle reads, so one can feed the other.
 * getLatestArticleTimestamp and removeExtra add a method parameter to the same URI. The
 * provider-facing methods do nothing, or return -1 or null, when any argument is missing or empty.
 */
package net.soltedex.readable.article;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import net.soltedex.readable.Utils;

public class ArticleDatabase {

	/**
	 * Returns the provider's bulkInsert count, or -1 when the context or list is null, the list is
	 * empty, or any id or the authority is empty.
	 */
	public static int bulkInsert(Context context, ArrayList<Article> articles, String subscriptionId, String articleProviderAuthority, String userId) {
	    int rows = -1;
	    
	    // instanceof is false for null, so these checks double as null checks.
	    if (context instanceof Context && articles instanceof ArrayList && articles.size() >= 1 && 
	            !TextUtils.isEmpty(subscriptionId) && !TextUtils.isEmpty(articleProviderAuthority) && !TextUtils.isEmpty(userId)) {
	        // A shallow copy, so the array size and the loop bound come from the same list even if
	        // the caller's list later changes.
	        ArrayList<Article> clonedArticles = new ArrayList<Article>(articles);

	        if (clonedArticles instanceof ArrayList) {
	            // Uri.encode keeps characters such as / or & in the subscription id inside its
	            // query value.
	            Uri contentUri = Uri.parse("content://" + articleProviderAuthority + "/article?subscriptionId=" + Uri.encode(subscriptionId) + "&userId=" + userId);
	            ContentValues[] values = new ContentValues[clonedArticles.size()];             
	            
	            // Builds one ContentValues per article, in list order; for example, three articles
	            // give a three-element array sent in a single call.
	            for (int i = 0, max = clonedArticles.size(); i < max; i++) {
	                Article article = clonedArticles.get(i);
	                    
	                ContentValues value = new ContentValues();
	                value.put("id",article.getId());
	                value.put("crawl_time_msec",article.getCrawlTimeMsec());
	                value.put("timestamp_usec",article.getTimestampUsec());
	                value.put("title",article.getTitle());
	                value.put("published",article.getPublished());
	                value.put("updated",article.getUpdated());
	                value.put("summary_direction",article.getSummaryDirection());
	                value.put("summary_content",article.getSummaryContent());
	                value.put("stripped_summary_content",article.getStrippedSummaryContent());
	                value.put("href",article.getHref());
	                value.put("author",article.getAuthor());
	                value.put("content_image_href",article.getContentImageHref());
	                value.put("enclosure_image_type",article.getEnclosureImageType());
	                value.put("enclosure_image_href",article.getEnclosureImageHref());
	                value.put("enclosure_audio_type",article.getEnclosureAudioType());
	                value.put("enclosure_audio_href",article.getEnclosureAudioHref());
	                value.put("enclosure_video_type",article.getEnclosureVideoType());
	                value.put("enclosure_video_href",article.getEnclosureVideoHref());
	                value.put("original_subscription_id",article.getOriginalSubscriptionId());
	                value.put("original_subscription_title",article.getOriginalSubscriptionTitle());
	                value.put("original_subscription_url",article.getOriginalSubscriptionUrl());
	                // subscription_id comes from the argument rather than the article, so every
	                // row in one call carries the same value.
	                value.put("subscription_id",subscriptionId);
	                // user_id, by contrast, comes from each article and is "" for an article whose
	                // user id was never set.
	                value.put("user_id",article.getUserId());
	                    
	                values[i] = value;
	            }
	        
	            // All rows go to the provider in one call, and whatever count it returns becomes
	            // the result.
	            rows = context.getContentResolver().bulkInsert(contentUri, values);
	        }
	    }
	    
	    return rows;
	}
	
	/**
	 * Returns the timestamp_usec text of the top row under timestamp_usec DESC, or null when an
	 * argument is missing, no row comes back, or the value is empty.
	 */
	public static String getLatestArticleTimestamp(Context context, String subscriptionId, String articleProviderAuthority, String userId) {
	    String timestampUsec = null;
	
	    if (context instanceof Context) {
	        if (!TextUtils.isEmpty(subscriptionId) &&
	        		!TextUtils.isEmpty(articleProviderAuthority) && !TextUtils.isEmpty(userId)) {
	            
	            // method=get_articles travels to the provider as an extra query parameter beside
	            // subscription and user.
	            Uri contentUri = Uri.parse("content://" + articleProviderAuthority + "/article" +
	            		"?subscriptionId=" + Uri.encode(subscriptionId) + "" +
	            		"&userId=" + userId + "" +
	            		"&method=get_articles");
	            
	            String[] projection = new String[]{
	                    "timestamp_usec"
	            };
	            
	            // The empty selection and empty argument array add no WHERE clause of their own.
	            String selection = "";
	            String[] selectionArgs = new String[]{
	            };
	            
	            // LIMIT 1 travels inside the sort-order string, so it caps the rows only if the
	            // provider passes that string into its SQL.
	            Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, "timestamp_usec DESC LIMIT 1");
	            
	            // The cursor is closed on both branches; a null cursor skips both.
	            if (cursor instanceof Cursor && cursor.getCount() >= 1) {
	                cursor.moveToFirst();
	                
	                timestampUsec = cursor.getString(cursor.getColumnIndex("timestamp_usec"));
	                
	                cursor.close();
	                
	                // An empty stored timestamp is reported as null, so callers need only test for
	                // null.
	                if (TextUtils.isEmpty(timestampUsec)) {
	                    timestampUsec = null;
	                }
	            } else if (cursor instanceof Cursor) {
	                cursor.close();
	            }
	        }
	    }
	    
	    return timestampUsec;
	}
	
	/**
	 * Returns whatever cursor the provider's query gives, which the caller must close, or null
	 * when any argument is empty.
	 */
	public static Cursor getArticle(Context context, String articleId, String subscriptionId, String articleProviderAuthority, String userId) {
	    Cursor cursor = null;
	    
	    if (context instanceof Context && !TextUtils.isEmpty(articleId) && !TextUtils.isEmpty(subscriptionId) && !TextUtils.isEmpty(articleProviderAuthority) && !TextUtils.isEmpty(userId)) {
	        Uri contentUri = Uri.parse("content://" + articleProviderAuthority + "/article?subscriptionId=" + Uri.encode(subscriptionId) + "&userId=" + userId);
	        
	        // This projection covers every column insertArticle reads, so the cursor can go
	        // straight to it; insertArticle fills subscription_id and user_id from its own
	        // arguments.
	        String[] projection = new String[]{
	        		"id",
	        		"title",
	        		"href",
	        		"author",
	        		"summary_direction",
	        		"summary_content",
	        		"stripped_summary_content",
	        		"content_image_href",
	        		"enclosure_audio_type",
	        		"enclosure_audio_href",
	        		"enclosure_image_type",
	        		"enclosure_image_href",
	        		"enclosure_video_type",
	        		"enclosure_video_href",
	        		"original_subscription_title",
	        		"original_subscription_url",
	        		"original_subscription_id",
	        		"published",
	        		"updated",
	        		"crawl_time_msec",
	        		"timestamp_usec"
	        };
	        
	        String selection = "id = ?";
	        String[] selectionArgs = new String[]{
	            articleId
	        };
	        
	        // If several rows share the id, crawl_time_msec DESC with LIMIT 1 asks for the one
	        // with the highest crawl time.
	        cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, "crawl_time_msec DESC LIMIT 1");
	    }
	    
	    return cursor;
	}
	
	/**
	 * Copies at most one cursor row into the subscription given here; returns -1 on bad arguments
	 * or a cursor with more than one row, otherwise the provider's bulkInsert count.
	 */
	public static int insertArticle(Context context, Cursor cursor, String subscriptionId, String articleProviderAuthority, String userId) {
        int insertedRow = -1;

        if (context instanceof Context &&
        		cursor instanceof Cursor && cursor.getCount() <= 1 && !TextUtils.isEmpty(subscriptionId) &&
        		!TextUtils.isEmpty(articleProviderAuthority) && !TextUtils.isEmpty(userId)) {
        	Uri contentUri = Uri.parse("content://" + articleProviderAuthority + "/article?subscriptionId=" + Uri.encode(subscriptionId) +
                    "&userId=" + userId);
        	// The array is sized from getCount, so its length matches the loop's iterations; with
        	// zero rows it is empty and the loop never runs.
        	ContentValues[] contentValues = new ContentValues[cursor.getCount()];
        	int i = 0;
        	
        	// Rewinds first, so a cursor the caller has already moved is still read from its first
        	// row; the cursor is left past the end and is not closed here.
        	cursor.moveToFirst();
        	
        	while (!cursor.isAfterLast()) {
        		ContentValues contentValue = new ContentValues();
        		
        		contentValue.put("id",cursor.getString(cursor.getColumnIndex("id")));
        		contentValue.put("crawl_time_msec",cursor.getString(cursor.getColumnIndex("crawl_time_msec")));
        		contentValue.put("timestamp_usec",cursor.getString(cursor.getColumnIndex("timestamp_usec")));
        		contentValue.put("title",cursor.getString(cursor.getColumnIndex("title")));
        		contentValue.put("published",cursor.getString(cursor.getColumnIndex("published")));
        		contentValue.put("updated",cursor.getString(cursor.getColumnIndex("updated")));
        		contentValue.put("summary_direction",cursor.getString(cursor.getColumnIndex("summary_direction")));
        		contentValue.put("summary_content",cursor.getString(cursor.getColumnIndex("summary_content")));
        		contentValue.put("stripped_summary_content",cursor.getString(cursor.getColumnIndex("stripped_summary_content")));
        	    contentValue.put("href",cursor.getString(cursor.getColumnIndex("href")));
        	    contentValue.put("author",cursor.getString(cursor.getColumnIndex("author")));
        	    contentValue.put("content_image_href",cursor.getString(cursor.getColumnIndex("content_image_href")));
        	    contentValue.put("enclosure_image_type",cursor.getString(cursor.getColumnIndex("enclosure_image_type")));
        	    contentValue.put("enclosure_image_href",cursor.getString(cursor.getColumnIndex("enclosure_image_href")));
        	    contentValue.put("enclosure_audio_type",cursor.getString(cursor.getColumnIndex("enclosure_audio_type")));
        	    contentValue.put("enclosure_audio_href",cursor.getString(cursor.getColumnIndex("enclosure_audio_href")));
        	    contentValue.put("enclosure_video_type",cursor.getString(cursor.getColumnIndex("enclosure_video_type")));
        	    contentValue.put("enclosure_video_href",cursor.getString(cursor.getColumnIndex("enclosure_video_href")));
            	contentValue.put("original_subscription_id",cursor.getString(cursor.getColumnIndex("original_subscription_id")));
        	    contentValue.put("original_subscription_title",cursor.getString(cursor.getColumnIndex("original_subscription_title")));
        	    contentValue.put("original_subscription_url",cursor.getString(cursor.getColumnIndex("original_subscription_url")));
        	    // These two values come from the arguments, not the cursor, which lets a row read
        	    // under one subscription be stored under another.
        	    contentValue.put("subscription_id",subscriptionId);
        	    contentValue.put("user_id",userId);
        	
        		contentValues[i] = contentValue;
        		
        		i++;
        		
        		cursor.moveToNext();
        	}
        	
        	insertedRow = context.getContentResolver().bulkInsert(contentUri, contentValues);
        }
        
        return insertedRow;
    }
	
	/**
	 * Deletes rows whose id equals articleId through the subscription's URI; the provider's delete
	 * count is discarded, and bad arguments make the call a no-op.
	 */
	public static void deleteArticle(Context context, String articleId, String subscriptionId, String articleProviderAuthority, String userId) {
	    
	    if (context instanceof Context && !TextUtils.isEmpty(articleId) && !TextUtils.isEmpty(subscriptionId) && !TextUtils.isEmpty(articleProviderAuthority) && !TextUtils.isEmpty(userId)) {
	        Uri contentUri = Uri.parse("content://" + articleProviderAuthority + "/article?subscriptionId=" + Uri.encode(subscriptionId) + "&userId=" + userId);
	        
	        String selection = "id = ?";
	        String[] selectionArgs = new String[]{
	            articleId
	        };
	        
	        context.getContentResolver().delete(contentUri, selection, selectionArgs);
	    }
	}
	
	/**
	 * Deletes through the subscription's URI with no per-article filter; nothing happens if any
	 * argument is empty.
	 */
	public static void deleteAllArticles(Context context, String subscriptionId, String articleProviderAuthority, String userId) {
	    
	    if (context instanceof Context && !TextUtils.isEmpty(subscriptionId) &&
		    !TextUtils.isEmpty(articleProviderAuthority) && !TextUtils.isEmpty(userId)) {
	    	
	        // _id != -1 matches every row whose _id is non-null and not -1.
	        String selection = "_id != -1";
	        String[] selectionArgs = new String[]{
	        };
	        
	        Uri contentUri = Uri.parse("content://" + articleProviderAuthority + "/article?subscriptionId=" + Uri.encode(subscriptionId) + "&userId=" + userId);
	        context.getContentResolver().delete(contentUri, selection, selectionArgs);
	    }
	}
	
	/**
	 * maxNumber and order go into the URI verbatim and unencoded, for the provider to interpret
	 * under method=remove_extra; the selection is null, and the call is skipped if any argument is
	 * empty.
	 */
	public static void removeExtra(Context context, String subscriptionId, String articleProviderAuthority, String userId, String maxNumber, String order) {
		if (context instanceof Context && !TextUtils.isEmpty(subscriptionId) &&
				!TextUtils.isEmpty(articleProviderAuthority) && !TextUtils.isEmpty(userId) &&
				!TextUtils.isEmpty(maxNumber) && !TextUtils.isEmpty(order)) {
			Uri contentUri = Uri.parse("content://" + articleProviderAuthority + "/article?subscriptionId=" + Uri.encode(subscriptionId) +
					"&userId=" + userId + 
					"&method=remove_extra" +
					"&max_number=" + maxNumber +
					"&order=" + order);
			context.getContentResolver().delete(contentUri, null, null);
		}
	}
	
	/**
	 * Builds article_ followed by the Utils.md5 result of subscriptionId then userId; the other
	 * methods here never call it and reach rows through content URIs instead.
	 */
	public static String getTableName(String subscriptionId, String userId) {
	    return "article_" + Utils.md5(subscriptionId + userId);
	}
}
