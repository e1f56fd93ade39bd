package net.soltedex.readable.asynctask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import net.soltedex.readable.aolreader.AolReaderApi;
import net.soltedex.readable.article.ArticleStateDatabase;
import net.soltedex.readable.oauth.OAuth;
import net.soltedex.readable.oauth.OAuthParams;

/**
 * Marks one article read in the local database first, then sends the same change to the server
 * and records whether it synchronized. The counterpart of RemoveReadByArticleIdAsyncTask.
 */
public class MarkReadByArticleIdAsyncTask extends AsyncTask<String, String, String> {
	private boolean mNotifyChange = false;

	private Context mContext;
	private String mArticleId;
	private String mSubscriptionId;
	private String mAuthority;
	private String mUserId;
	private String mQuery;

	public MarkReadByArticleIdAsyncTask(
			Activity context, String articleId, String subscriptionId, String authority, String userId, boolean notifyChange) {
		mContext = context;
		mArticleId = articleId;
		mSubscriptionId = subscriptionId;
		mAuthority = authority;
		mUserId = userId;
		mNotifyChange = notifyChange;
	}

	/**
	 * Call before execute(); the query is only read in doInBackground.
	 */
	public void setQueryParam(String query) {
		mQuery = query;
	}

	@Override
	protected String doInBackground(String... params) {
		// If the context is missing or any id is empty, nothing is changed.
		if ((mContext instanceof Context)
				&& !TextUtils.isEmpty(mArticleId)
				&& !TextUtils.isEmpty(mSubscriptionId)
				&& !TextUtils.isEmpty(mAuthority)
				&& !TextUtils.isEmpty(mUserId)) {
			// The local change is made before any network call, so it stays even when
			// authentication or the request fails.
			ArticleStateDatabase.markReadByArticleId(mContext, mArticleId, mAuthority, mUserId);
			if (mNotifyChange) {
				ArticleStateDatabase.notifyChangeForArticleList(mContext, mSubscriptionId, mAuthority, mUserId);
				// The search list is only notified when setQueryParam was given a non-empty query.
				if (!TextUtils.isEmpty(mQuery)) {
					ArticleStateDatabase.notifyChangeForSearchList(mContext, mSubscriptionId, mAuthority, mUserId, mQuery);
				}
			}
			OAuth oAuth = new OAuth(mContext);
			OAuthParams oAuthParams = new OAuthParams();
			// A failure keeps the local change and only flags it unsynchronized, so the next
			// refresh or sync pushes it again.
			boolean synchronized_ = false;
			if (oAuth.getAccessToken(oAuthParams) == OAuth.OK) {
				AolReaderApi aolReaderApi = new AolReaderApi(mContext);
				aolReaderApi.setAccessToken(oAuthParams.getAccessToken());
				synchronized_ = aolReaderApi.markReadByArticleId(mArticleId);
			}
			ArticleStateDatabase.setReadSynchronized(mContext, synchronized_, mArticleId, mAuthority, mUserId);
		}
		return null;
	}
}
