/*
 * Unsubscribes the user from a feed on the remote reader service, then downloads subscriptions and
 * tags again so local data is rebuilt from the server's lists. A progress dialog created in
 * onPreExecute covers the whole run and is dismissed on both the success path and the cancellation
 * path. Each stage depends on the previous one: OAuth token, delete call, subscriptions, tags,
 * then storing both. Any failure records the error text and HTTP status and cancels;
 * onCancelled(String) toasts the error and adds a re-login prompt for 400 or 401.
 */
package net.soltedex.readable.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

import net.soltedex.readable.R;
import net.soltedex.readable.Utils;
import net.soltedex.readable.aolreader.AolReaderApi;
import net.soltedex.readable.aolreader.AolReaderJson;
import net.soltedex.readable.oauth.OAuth;
import net.soltedex.readable.oauth.OAuthParams;

import org.apache.http.HttpStatus;

public class UnsubscribeFeedAsyncTask extends AsyncTask<String, String, String> {
	private Context mContext;
	/**
	 * Created on the UI thread in onPreExecute and kept so that both completion handlers can
	 * dismiss it.
	 */
	private ProgressDialog mProgressDialog;
	private String mFeedId;
	private String mAuthority;
	private String mUserId;
	private String mErrorMessage = "";
	private int mHttpStatus = 0;

	private PreExecuteCallbackInterface mPreExecuteCallback = null;
	private PostExecuteCallbackInterface mPostExecuteCallback = null;
	private CancelledCallbackInterface mCancelledCallback = null;

	/**
	 * Takes an Activity because the context also backs the ProgressDialog shown in onPreExecute.
	 */
	public UnsubscribeFeedAsyncTask(
			Activity context, String feedId, String authority, String userId) {
		mContext = context;
		mFeedId = feedId;
		mAuthority = authority;
		mUserId = userId;
	}

	@Override
	protected String doInBackground(String... params) {
		// Only the context, authority and user id are checked; the feed id goes to deleteFeed
		// unchecked.
		if (mContext instanceof Context
				&& !TextUtils.isEmpty(mAuthority)
				&& !TextUtils.isEmpty(mUserId)) {

			OAuth oAuth = new OAuth(mContext);
			OAuthParams oAuthParams = new OAuthParams();
			if (oAuth.getAccessToken(oAuthParams) != OAuth.OK) {
				mErrorMessage = oAuth.getErrorMessage();
				mHttpStatus = oAuth.getHttpStatus();
				cancel(false);
			} else {
				AolReaderApi aolReaderApi = new AolReaderApi(mContext);
				aolReaderApi.setAccessToken(oAuthParams.getAccessToken());

				// On failure the API's error text and status are copied so onCancelled(String) can
				// report them.
				if (!aolReaderApi.deleteFeed(mFeedId)) {
					mErrorMessage = aolReaderApi.getErrorMessage();
					mHttpStatus = aolReaderApi.getHttpStatus();
					cancel(false);
				} else {
					File subscriptionJsonFile = aolReaderApi.getSubscriptions();
					// A null download fails the instanceof check and is treated as an error, with
					// the API's message and status recorded.
					if (subscriptionJsonFile instanceof File) {
						File tagJsonFile = aolReaderApi.getTags();
						if (tagJsonFile instanceof File) {
							// Subscriptions are stored together with the tag file, and both
							// downloaded JSON files are then deleted.
							AolReaderJson.parseAndStoreSubscriptions(
									mContext, subscriptionJsonFile, tagJsonFile, mAuthority, mUserId);
							subscriptionJsonFile.delete();
							tagJsonFile.delete();
						} else {
							mErrorMessage = aolReaderApi.getErrorMessage();
							mHttpStatus = aolReaderApi.getHttpStatus();
							cancel(false);
						}
					} else {
						mErrorMessage = aolReaderApi.getErrorMessage();
						mHttpStatus = aolReaderApi.getHttpStatus();
						cancel(false);
					}
				}
			}
		} else {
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
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mContext.getResources().getString(R.string.message_unsubscribing_feed));
		mProgressDialog.show();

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
		// instanceof skips the dismiss if the dialog was never created.
		if (mProgressDialog instanceof ProgressDialog)
			mProgressDialog.dismiss();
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

	/**
	 * Dismisses the dialog, toasts the recorded error, and adds a re-login hint when the status is
	 * 400 or 401, then calls the cancelled callback. There is no onCancelled() override, so this
	 * overload is the only cancellation handler.
	 */
	@Override
	protected void onCancelled(String result) {
		if (mProgressDialog instanceof ProgressDialog)
			mProgressDialog.dismiss();
		Utils.toast(mContext, mErrorMessage);
		if (mHttpStatus == HttpStatus.SC_BAD_REQUEST || mHttpStatus == HttpStatus.SC_UNAUTHORIZED) {
			Utils.toast(mContext, mContext.getString(R.string.message_relogin));
		}
		if (mCancelledCallback != null)
			mCancelledCallback.onUpdateUi();
	}
}
