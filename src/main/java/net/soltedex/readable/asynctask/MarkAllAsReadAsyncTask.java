package net.soltedex.readable.asynctask;

import android.app.Activity;
import android.content.Context;

import net.soltedex.readable.article.ArticleStateDatabase;

/**
 * Marks every stored article read, then marks the whole reading list read on the server and
 * stores the unread counts it reports afterwards. The server half, the callbacks and the error
 * toasts are those of MarkReadBySubscriptionIdAsyncTask for the reading list.
 */
public class MarkAllAsReadAsyncTask extends MarkReadBySubscriptionIdAsyncTask {

	public MarkAllAsReadAsyncTask(Activity context, String authority, String userId) {
		super(context, "user/" + userId + "/state/reading-list", authority, userId);
	}

	@Override
	protected void markReadLocally(Context context, String subscriptionId, String authority, String userId) {
		ArticleStateDatabase.markAllAsRead(context, authority, userId);
	}
}
