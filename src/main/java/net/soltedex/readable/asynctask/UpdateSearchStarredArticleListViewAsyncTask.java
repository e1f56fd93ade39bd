package net.soltedex.readable.asynctask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

import net.soltedex.readable.Utils;
import net.soltedex.readable.aolreader.AolReaderApi;
import net.soltedex.readable.aolreader.AolReaderJson;
import net.soltedex.readable.oauth.OAuth;
import net.soltedex.readable.oauth.OAuthParams;
import net.soltedex.readable.search.SearchStarredArticleDatabase;

/**
 * Runs a search over the starred articles and stores up to 200 results, replacing the previous
 * ones. The twin of UpdateSearchArticleListViewAsyncTask.
 */
public class UpdateSearchStarredArticleListViewAsyncTask extends AsyncTask<String, String, String> {
	private Context mContext;
	private String mQuery;
	private String mAuthority;
	private String mUserId;
	private String mErrorMessage = "";

	private PostExecuteCallbackInterface mPostExecuteCallback = null;
	private CancelledCallbackInterface mCancelledCallback = null;

	public UpdateSearchStarredArticleListViewAsyncTask(Activity context,
			String authority, String userId, String query) {
		mContext = context;
		mAuthority = authority;
		mUserId = userId;
		mQuery = query;
	}

	@Override
	protected String doInBackground(String... params) {
		if (!(mContext instanceof Context)
				|| TextUtils.isEmpty(mAuthority)
				|| TextUtils.isEmpty(mUserId)
				|| TextUtils.isEmpty(mQuery)) {
			cancel(false);
		} else {
			OAuth oAuth = new OAuth(mContext);
			OAuthParams oAuthParams = new OAuthParams();
			if (oAuth.getAccessToken(oAuthParams) != OAuth.OK) {
				mErrorMessage = oAuth.getErrorMessage();
				cancel(false);
			} else {
				AolReaderApi aolReaderApi = new AolReaderApi(mContext);
				aolReaderApi.setAccessToken(oAuthParams.getAccessToken());
				// The same "200" is passed to parseAndStoreSearchStarredArticle below.
				File file = aolReaderApi.searchStarredArticle(mQuery, "200");
				if (!(file instanceof File)) {
					mErrorMessage = aolReaderApi.getErrorMessage();
					cancel(false);
				} else {
					AolReaderJson.parseAndStoreSearchStarredArticle(mContext, file,
							SearchStarredArticleDatabase.SUBSCRIPTION_ID, mAuthority, mUserId, "200");
					file.delete();
				}
			}
		}
		return null;
	}

	public void setPostExecuteCallback(PostExecuteCallbackInterface callback) {
		mPostExecuteCallback = callback;
	}

	@Override
	protected void onPostExecute(String result) {
		if (mPostExecuteCallback != null)
			mPostExecuteCallback.onUpdateUi(Bundle.EMPTY);
	}

	public void setCancelledCallback(CancelledCallbackInterface callback) {
		mCancelledCallback = callback;
	}

	@Override
	protected void onCancelled(String result) {
		Utils.toast(mContext, mErrorMessage);
		if (mCancelledCallback != null)
			mCancelledCallback.onUpdateUi();
	}
}
