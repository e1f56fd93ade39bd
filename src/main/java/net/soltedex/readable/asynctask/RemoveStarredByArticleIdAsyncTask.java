/*
 * Removes an article's star locally, drops its copy from the starred stream, then unstars it on
 * the remote reader service. It records whether local and remote agree. All local work happens
 * before the OAuth token is fetched, so the UI reflects the change even if the network step fails.
 * The starred-synchronized flag ends true only when both the token and the API call succeed.
 * Invalid input cancels the task instead, and optional callbacks fire on the UI thread before the
 * work, after it, or on cancellation.
 */
package net.soltedex.readable.asynctask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import net.soltedex.readable.aolreader.AolReaderApi;
import net.soltedex.readable.article.ArticleDatabase;
import net.soltedex.readable.article.ArticleStateDatabase;
import net.soltedex.readable.oauth.OAuth;
import net.soltedex.readable.oauth.OAuthParams;

public class RemoveStarredByArticleIdAsyncTask extends AsyncTask<String, String, String> {
	/**
	 * When true, the article list observers are told about the change, and the search list
	 * observers too if a query is set.
	 */
	private boolean mNotifyChange = false;

	private Context mContext;
	private String mSubscriptionId;
	private String mArticleId;
	private String mAuthority;
	private String mUserId;
	private String mQuery;
	private String mErrorMessage = "";

	private PreExecuteCallbackInterface mPreExecuteCallback = null;
	private PostExecuteCallbackInterface mPostExecuteCallback = null;
	private CancelledCallbackInterface mCancelledCallback = null;

	public RemoveStarredByArticleIdAsyncTask(
			Activity context, String articleId, String subscriptionId, String authority, String userId, boolean notifyChange) {
		mContext = context;
		mSubscriptionId = subscriptionId;
		mArticleId = articleId;
		mAuthority = authority;
		mUserId = userId;
		mNotifyChange = notifyChange;
	}

	/**
	 * Read only inside doInBackground, so set it before execute; a null or empty query skips the
	 * search-list notification.
	 */
	public void setQueryParam(String query) {
		mQuery = query;
	}

	@Override
	protected String doInBackground(String... params) {
		// The non-short-circuit | evaluates both checks but gives the same result as ||, so an
		// empty authority or user id fails the guard; instanceof also rejects a null context.
		if (mContext instanceof Context
				&& !TextUtils.isEmpty(mSubscriptionId)
				&& !TextUtils.isEmpty(mArticleId)
				&& !(TextUtils.isEmpty(mAuthority) | TextUtils.isEmpty(mUserId))) {
			ArticleStateDatabase.removeStarredByArticleId(mContext, mArticleId, mAuthority, mUserId);
			if (mNotifyChange) {
				ArticleStateDatabase.notifyChangeForArticleList(mContext, mSubscriptionId, mAuthority, mUserId);
				if (!TextUtils.isEmpty(mQuery)) {
					ArticleStateDatabase.notifyChangeForSearchList(mContext, mSubscriptionId, mAuthority, mUserId, mQuery);
				}			}
			// The stream id is built from the user id; for example, userId "42" gives
			// "user/42/state/starred". The article is removed from that stream even if the remote
			// call later fails.
			ArticleDatabase.deleteArticle(mContext, mArticleId, "user/" + mUserId + "/state/starred", mAuthority, mUserId);
			OAuth oAuth = new OAuth(mContext);
			OAuthParams oAuthParams = new OAuthParams();
			if (oAuth.getAccessToken(oAuthParams) != OAuth.OK) {
				mErrorMessage = oAuth.getErrorMessage();
				// Without a token the remote star stays, so the local row is flagged
				// unsynchronized.
				ArticleStateDatabase.setStarredSynchronized(mContext, false, mArticleId, mAuthority, mUserId);
			} else {
				AolReaderApi aolReaderApi = new AolReaderApi(mContext);
				aolReaderApi.setAccessToken(oAuthParams.getAccessToken());
				if (!aolReaderApi.removeStarredByArticleId(mArticleId)) {
					mErrorMessage = aolReaderApi.getErrorMessage();
					ArticleStateDatabase.setStarredSynchronized(mContext, false, mArticleId, mAuthority, mUserId);
				} else {
					ArticleStateDatabase.setStarredSynchronized(mContext, true, mArticleId, mAuthority, mUserId);
				}
			}
		} else {
			// cancel(false) lets this method return normally; the framework then runs
			// onCancelled(String) rather than onPostExecute.
			cancel(false);
		}
		return null;
	}

	/**
	 * onPreExecuteをコールバックするインタフェースを設定します。
	 * 引数がnullの場合は、何もしません。
	 * 
	 * @param preExecuteCallback 認証前に呼び出されるインターフェース
	 */
	public void setPreExecuteCallback(PreExecuteCallbackInterface preExecuteCallback) {
		mPreExecuteCallback = preExecuteCallback;
	}

	@Override
	protected void onPreExecute() {
		if (mPreExecuteCallback != null)
			mPreExecuteCallback.onUpdateUi();
	}

	/**
	 * onPostExecuteをコールバックするインタフェースを設定します。
	 * 引数がnullの場合は、何もしません。
	 * 
	 * @param postExecuteCallback AsyncTaskが完了した後にされるインターフェース
	 */
	public void setPostExecuteCallback(PostExecuteCallbackInterface postExecuteCallback) {
		mPostExecuteCallback = postExecuteCallback;
	}

	@Override
	protected void onPostExecute(String result) {
		if (mPostExecuteCallback != null)
			mPostExecuteCallback.onUpdateUi(Bundle.EMPTY);
	}

	/**
	 * onCancelledをコールバックするインターフェースを設定します。
	 * 引数がnullの場合は何もしません。
	 * 
	 * @param cancelledCallback AsyncTaskがキャンセルされた後にコールされるインターフェース
	 */
	public void setCancelledCallback(CancelledCallbackInterface cancelledCallback) {
		mCancelledCallback = cancelledCallback;
	}

	@Override
	protected void onCancelled() {
		if (mCancelledCallback != null)
			mCancelledCallback.onUpdateUi();
	}

	@Override
	protected void onCancelled(String result) {
		// This override skips super, so the framework does not chain to onCancelled() and the
		// cancelled callback runs once.
		if (mCancelledCallback != null)
			mCancelledCallback.onUpdateUi();
	}
}
