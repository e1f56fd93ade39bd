/*
 * Clears an article's read mark locally, then on the remote reader service, and records whether
 * the two now agree. doInBackground first checks its inputs. It removes the local mark and, if
 * asked, notifies the article and search lists before any network call, so the screen updates even
 * if syncing fails. It then gets an OAuth access token and calls the API. The read-synchronized
 * flag is set true only when both of those succeed. Optional callbacks let the caller react on the
 * UI thread before the work, after it, or on cancellation.
 */
package net.soltedex.readable.asynctask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import net.soltedex.readable.aolreader.AolReaderApi;
import net.soltedex.readable.article.ArticleStateDatabase;
import net.soltedex.readable.oauth.OAuth;
import net.soltedex.readable.oauth.OAuthParams;

public class RemoveReadByArticleIdAsyncTask extends AsyncTask<String, String, String> {
	/**
	 * When true, observers of the subscription's article list are notified after the local change,
	 * and also those of the search list if a query was set.
	 */
	boolean mNotifyChange = false;

	private Context mContext;
	private String mArticleId;
	private String mSubscriptionId;
	private String mAuthority;
	private String mUserId;
	private String mQuery;
	private String mErrorMessage = "";
	
	private PreExecuteCallbackInterface mPreExecuteCallback = null;
	private PostExecuteCallbackInterface  mPostExecuteCallback = null;
	private CancelledCallbackInterface  mCancelledCallback = null;

	public RemoveReadByArticleIdAsyncTask(
			Activity context, String articleId, String subscriptionId, String authority, String userId, boolean notifyChange) {
		mContext = context;
		mArticleId = articleId;
		mSubscriptionId = subscriptionId;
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
		// instanceof also rejects a null context; any empty or null id sends the task to
		// cancellation without touching the database or network.
		if ((mContext instanceof Context)
				&& !TextUtils.isEmpty(mArticleId)
				&& !TextUtils.isEmpty(mSubscriptionId)
				&& !TextUtils.isEmpty(mAuthority)
				&& !TextUtils.isEmpty(mUserId)) {
			ArticleStateDatabase.removeReadByArticleId(mContext, mArticleId, mAuthority, mUserId);
			if (mNotifyChange) {
				ArticleStateDatabase.notifyChangeForArticleList(mContext, mSubscriptionId, mAuthority, mUserId);
				if (!TextUtils.isEmpty(mQuery)) {
					ArticleStateDatabase.notifyChangeForSearchList(mContext, mSubscriptionId, mAuthority, mUserId, mQuery);
				}
			}
			OAuth oAuth = new OAuth(mContext);
			OAuthParams oAuthParams = new OAuthParams();
			if (oAuth.getAccessToken(oAuthParams) != OAuth.OK) {
				mErrorMessage = oAuth.getErrorMessage();
				// Without a token the remote read state is left as it was, so the local row is
				// flagged unsynchronized.
				ArticleStateDatabase.setReadSynchronized(mContext, false, mArticleId, mAuthority, mUserId);
			} else {
				AolReaderApi aolReaderApi = new AolReaderApi(mContext);
				aolReaderApi.setAccessToken(oAuthParams.getAccessToken());
				if (!aolReaderApi.removeReadByArticleId(mArticleId)) {
					mErrorMessage = aolReaderApi.getErrorMessage();
					ArticleStateDatabase.setReadSynchronized(mContext, false, mArticleId, mAuthority, mUserId);
				} else {
					ArticleStateDatabase.setReadSynchronized(mContext, true, mArticleId, mAuthority, mUserId);
				}
			}
		} else {
			// cancel(false) does not interrupt the thread; once doInBackground returns, the
			// framework calls onCancelled(String) instead of onPostExecute.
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
		// The task produces no result data, so the callback receives Bundle.EMPTY.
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
		// This override does not call super, so the framework does not chain on to onCancelled()
		// and the cancelled callback runs once per cancellation.
		if (mCancelledCallback != null)
			mCancelledCallback.onUpdateUi();
	}
}
