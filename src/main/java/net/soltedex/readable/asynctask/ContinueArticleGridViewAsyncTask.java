/*
 * Loads the next page of articles for one subscription, starting after a given article id, and
 * first sends locally changed read and starred states to the server. doInBackground gets an OAuth
 * token and passes the four sets of unsynchronized article ids from ArticleStateDatabase to
 * AolReaderApi. It then downloads articles from mContinueArticleId onward and stores them with
 * AolReaderJson. When a step fails, its error message and HTTP status are copied into fields and
 * the task cancels itself. No dialog is shown here; progress and results reach the caller only
 * through the optional pre, post and cancelled callbacks.
 */
package net.soltedex.readable.asynctask;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

import net.soltedex.readable.R;
import net.soltedex.readable.Utils;
import net.soltedex.readable.aolreader.AolReaderApi;
import net.soltedex.readable.aolreader.AolReaderJson;
import net.soltedex.readable.article.ArticleStateDatabase;
import net.soltedex.readable.oauth.OAuth;
import net.soltedex.readable.oauth.OAuthParams;
import net.soltedex.readable.settings.Settings;

import org.apache.http.HttpStatus;

public class ContinueArticleGridViewAsyncTask extends AsyncTask<String, String, String> {

	/**
	 * Page size, sent to getArticles as a string on each request.
	 */
	private static String MAX_NUMBER = "50";
	private Context mContext = null;
	private String mSubscriptionId = null;
	private String mContinueArticleId = null;
	private String mAuthority = null;
	private String mUserId = null;
	private PreExecuteCallbackInterface mPreExecuteCallback = null;
	private PostExecuteCallbackInterface mPostExecuteCallback = null;
	private CancelledCallbackInterface mCancelledCallback = null;
	private String mErrorMessage = "";
	private int mHttpStatus = 0;

	public ContinueArticleGridViewAsyncTask(Activity activity, String subscriptionId, String continueArticleId, String authority, String userId) {
		mContext = activity;
		mSubscriptionId = subscriptionId;
		mContinueArticleId = continueArticleId;
		mAuthority = authority;
		mUserId = userId;
	}

	@Override
	protected String doInBackground(String... unusedParams) {
		// The context and all four strings must be present; a missing continuation id cancels here
		// with an empty message and status 0.
		if (!(mContext instanceof Context) || TextUtils.isEmpty(mSubscriptionId) ||
			TextUtils.isEmpty(mContinueArticleId) || TextUtils.isEmpty(mAuthority) ||
			TextUtils.isEmpty(mUserId)) {
			cancel(false);
			// mErrorMessage and mHttpStatus are blank.
		} else {
			OAuth oAuth = new OAuth(mContext);
			OAuthParams oAuthParams = new OAuthParams();
			// get access token
			if (oAuth.getAccessToken(oAuthParams) != OAuth.OK) {
				mErrorMessage = oAuth.getErrorMessage();
				mHttpStatus = oAuth.getHttpStatus();
				cancel(false);
			} else {
				// set access token
				AolReaderApi aolReaderApi = new AolReaderApi(mContext);
				aolReaderApi.setAccessToken(oAuthParams.getAccessToken());
				// send unsynchronized article states to an aol reader server
				// read
				Cursor unsynchronizedArticleIdsCursor = ArticleStateDatabase.getUnsynchronizedReadArticleIds(mContext, mAuthority, mUserId);
				aolReaderApi.markReadByArticleIds(unsynchronizedArticleIdsCursor);
				unsynchronizedArticleIdsCursor.close();
				// unread
				unsynchronizedArticleIdsCursor = ArticleStateDatabase.getUnsynchronizedUnreadArticleIds(mContext, mAuthority, mUserId);
				aolReaderApi.removeReadByArticleIds(unsynchronizedArticleIdsCursor);
				unsynchronizedArticleIdsCursor.close();
				// starred
				unsynchronizedArticleIdsCursor = ArticleStateDatabase.getUnsynchronizedStarredArticleIds(mContext, mAuthority, mUserId);
				aolReaderApi.markStarredByArticleIds(unsynchronizedArticleIdsCursor);
				unsynchronizedArticleIdsCursor.close();
				// unstarred
				unsynchronizedArticleIdsCursor = ArticleStateDatabase.getUnsynchronizedUnstarredArticleIds(mContext, mAuthority, mUserId);
				aolReaderApi.removeStarredByArticleIds(unsynchronizedArticleIdsCursor);
				unsynchronizedArticleIdsCursor.close();
				// get articles
				File articleJsonFile = null;
				int continuationNumber = 0;
				// The view setting is read on every run, so a change applies to the next page that
				// is loaded.
				int articleView = Settings.getView(mContext);
				boolean hideReadArticle = false;
				// View setting VIEW_UNREAD_ONLY asks the server to leave out read articles.
				if (articleView == Settings.VIEW_UNREAD_ONLY) hideReadArticle = true;
				// With maxContinuation at 1 the loop body runs once: continuationNumber goes from
				// 0 to 1, the condition then fails, and exactly one request is made.
				int maxContinuation = 1;
				while (continuationNumber < maxContinuation) {
					articleJsonFile = aolReaderApi.getArticles(mSubscriptionId, MAX_NUMBER, hideReadArticle, "n", "", mContinueArticleId);
					// A null file means the download failed; returning right away skips parsing,
					// and no temporary file is left to delete.
					if (!(articleJsonFile instanceof File)) {
						mErrorMessage = aolReaderApi.getErrorMessage();
						mHttpStatus = aolReaderApi.getHttpStatus();
						cancel(false);
						return null;
					}
					// Articles are stored under mSubscriptionId for this account, and then the
					// downloaded JSON file is deleted.
					AolReaderJson.parseAndStoreArticles(mContext, articleJsonFile, mSubscriptionId, mAuthority, mUserId);
					articleJsonFile.delete();
					continuationNumber++;
				}
			}
		}
		return null;
	}

	public void setPreExecuteCallback(PreExecuteCallbackInterface preExecuteCallback) {
		this.mPreExecuteCallback = preExecuteCallback;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread inside execute(), so the callback has to be set before execute()
		// is called.
		if (mPreExecuteCallback != null) {
			mPreExecuteCallback.onUpdateUi();
		}
	}

	public void setPostExecuteCallback(PostExecuteCallbackInterface postExecuteCallback) {
		this.mPostExecuteCallback = postExecuteCallback;
	}

	@Override
	protected void onPostExecute(String unusedResult) {
		if (mPostExecuteCallback != null) {
			mPostExecuteCallback.onUpdateUi(Bundle.EMPTY);
		}
	}

	public void setCancelledCallback(CancelledCallbackInterface cancelledCallback) {
		this.mCancelledCallback = cancelledCallback;
	}

	@Override
	protected void onCancelled() {
		if (mCancelledCallback != null) {
			mCancelledCallback.onUpdateUi();
		}
	}

	@Override
	protected void onCancelled(String unusedResult) {
		Utils.toast(mContext, mErrorMessage);
		// Status 400 or 401 adds a prompt to log in again; a cancel from the input check leaves
		// status 0, so only the empty message is passed on.
		if (mHttpStatus == HttpStatus.SC_BAD_REQUEST || mHttpStatus == HttpStatus.SC_UNAUTHORIZED) {
			Utils.toast(mContext, mContext.getString(R.string.message_relogin));
		}
		if (mCancelledCallback != null) {
			mCancelledCallback.onUpdateUi();
		}
	}

}
