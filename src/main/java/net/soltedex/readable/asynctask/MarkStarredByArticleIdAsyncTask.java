package net.soltedex.readable.asynctask;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import net.soltedex.readable.aolreader.AolReaderApi;
import net.soltedex.readable.article.ArticleDatabase;
import net.soltedex.readable.article.ArticleStateDatabase;
import net.soltedex.readable.oauth.OAuth;
import net.soltedex.readable.oauth.OAuthParams;

/**
 * Sets the starred mark for one article locally, copies it into the local starred stream, then
 * sends the change to the server. The counterpart of RemoveStarredByArticleIdAsyncTask.
 */
public class MarkStarredByArticleIdAsyncTask extends AsyncTask<String, String, String> {
	private boolean mNotifyChange = false;

	private Context mContext;
	private String mSubscriptionId;
	private String mArticleId;
	private String mAuthority;
	private String mUserId;
	private String mQuery;

	public MarkStarredByArticleIdAsyncTask(
			Activity context, String articleId, String subscriptionId, String authority, String userId, boolean notifyChange) {
		mContext = context;
		mSubscriptionId = subscriptionId;
		mArticleId = articleId;
		mAuthority = authority;
		mUserId = userId;
		mNotifyChange = notifyChange;
	}

	public void setQueryParam(String query) {
		mQuery = query;
	}

	@Override
	protected String doInBackground(String... params) {
		if (mContext instanceof Context
				&& !TextUtils.isEmpty(mSubscriptionId)
				&& !TextUtils.isEmpty(mArticleId)
				&& !TextUtils.isEmpty(mAuthority)
				&& !TextUtils.isEmpty(mUserId)) {
			// The local state changes before the network call, so it persists even if the server
			// update fails.
			ArticleStateDatabase.markStarredByArticleId(mContext, mArticleId, mAuthority, mUserId);
			if (mNotifyChange) {
				ArticleStateDatabase.notifyChangeForArticleList(mContext, mSubscriptionId, mAuthority, mUserId);
				// The search list is only notified when setQueryParam was given a non-empty query.
				if (!TextUtils.isEmpty(mQuery)) {
					ArticleStateDatabase.notifyChangeForSearchList(mContext, mSubscriptionId, mAuthority, mUserId, mQuery);
				}
			}
			// The row is read from the list it was starred in and copied into the starred stream
			// ("user/42/state/starred" for user id "42"), so it shows there before the next
			// refresh.
			Cursor cursor = ArticleDatabase.getArticle(mContext, mArticleId, mSubscriptionId, mAuthority, mUserId);
			if (cursor instanceof Cursor) {
				ArticleDatabase.insertArticle(mContext, cursor, "user/" + mUserId + "/state/starred", mAuthority, mUserId);
				cursor.close();
			}
			OAuth oAuth = new OAuth(mContext);
			OAuthParams oAuthParams = new OAuthParams();
			// A failure keeps the local change and only flags it unsynchronized, so the next
			// refresh or sync pushes it again.
			boolean synchronized_ = false;
			if (oAuth.getAccessToken(oAuthParams) == OAuth.OK) {
				AolReaderApi aolReaderApi = new AolReaderApi(mContext);
				aolReaderApi.setAccessToken(oAuthParams.getAccessToken());
				synchronized_ = aolReaderApi.markStarredByArticleId(mArticleId);
			}
			ArticleStateDatabase.setStarredSynchronized(mContext, synchronized_, mArticleId, mAuthority, mUserId);
		}
		return null;
	}
}
