/*
 * Subscribes the user to a feed on the remote reader service, then downloads the full subscription
 * and tag lists again so the local store can be rebuilt from them. Each stage runs only if the
 * previous one succeeded: OAuth token, subscribe call, subscriptions download, tags download, then
 * parsing both files together. Any failure records the error text and HTTP status and cancels the
 * task. onCancelled(String) turns these into toasts and adds a re-login prompt for 400 or 401
 * responses.
 */
package net.soltedex.readable.asynctask;

import android.app.Activity;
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

/**
 * AolReaderApiでフィードを登録し、
 * 購読リストとタグを取得し直して保存するAsyncTaskです。<br>
 */
public class SubscribeFeedAsyncTask extends AsyncTask<String, String, String> {
	private Context mContext;
	private String mFeedTitle;
	private String mFeedUrl;
	private String mAuthority;
	private String mUserId;
	private String mErrorMessage = "";
	/**
	 * Stays 0 unless a failing OAuth or API call reported a status; only 400 and 401 trigger the
	 * re-login toast.
	 */
	private int mHttpStatus = 0;

	private PreExecuteCallbackInterface mPreExecuteCallback = null;
	private PostExecuteCallbackInterface mPostExecuteCallback = null;
	private CancelledCallbackInterface mCancelledCallback = null;

	/**
	 * @param context コンテキスト
	 * @param feedTitle 登録するフィードのタイトル
	 * @param feedUrl 登録するフィードのURL
	 * @param authority 購読リスト保存時の権限
	 * @param userId 購読リスト保存時のユーザID
	 */
	public SubscribeFeedAsyncTask(Activity context, String feedTitle, String feedUrl, String authority, String userId) {
		mContext = context;
		mFeedTitle = feedTitle;
		mFeedUrl = feedUrl;
		mAuthority = authority;
		mUserId = userId;
	}

	@Override
	protected String doInBackground(String... params) {
		// The feed title is not checked here, so a null or empty title is passed straight to
		// subscribeFeed.
		if (mContext instanceof Context
				&& !TextUtils.isEmpty(mFeedUrl)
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

				// On false, the API object's own error text and status are copied so
				// onCancelled(String) can report them.
				if (!aolReaderApi.subscribeFeed(mFeedUrl, mFeedTitle, null)) {
					mErrorMessage = aolReaderApi.getErrorMessage();
					mHttpStatus = aolReaderApi.getHttpStatus();
					cancel(false);
				} else {
					// A null download fails the instanceof check and is handled as an error, with
					// the API's message and status recorded.
					File subscriptionJsonFile = aolReaderApi.getSubscriptions();
					if (subscriptionJsonFile instanceof File) {
						File tagJsonFile = aolReaderApi.getTags();
						if (tagJsonFile instanceof File) {
							// Both files are parsed together, because subscriptions are stored
							// along with their tags under the given authority and user id.
							AolReaderJson.parseAndStoreSubscriptions(
									mContext, subscriptionJsonFile, tagJsonFile, mAuthority, mUserId);
							// The downloaded JSON files are deleted once their contents are
							// stored.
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
			// Invalid input cancels without recording an error, which leaves mErrorMessage at its
			// initial value.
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
		// Shows no toast, unlike the overload below; it runs only where the framework calls
		// onCancelled() directly.
		if (mCancelledCallback != null)
			mCancelledCallback.onUpdateUi();
	}

	@Override
	protected void onCancelled(String result) {
		// Reached after any cancel(false) in doInBackground. The error text is shown first, then
		// the re-login hint if the status is 400 Bad Request or 401 Unauthorized.
		Utils.toast(mContext, mErrorMessage);
		if (mHttpStatus == HttpStatus.SC_BAD_REQUEST || mHttpStatus == HttpStatus.SC_UNAUTHORIZED) {
			Utils.toast(mContext, mContext.getString(R.string.message_relogin));
		}
		if (mCancelledCallback != null)
			mCancelledCallback.onUpdateUi();
	}
}
