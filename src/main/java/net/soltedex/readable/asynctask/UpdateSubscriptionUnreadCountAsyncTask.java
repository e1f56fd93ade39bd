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
 * Fetches and stores the unread counts only. Storing them notifies the drawer's subscription
 * query, so the counts redraw without a callback. Any failure cancels, so onCancelled(String)
 * shows the error instead of the post-execute callback running.
 */
public class UpdateSubscriptionUnreadCountAsyncTask extends AsyncTask<String, String, String> {
	private Context mContext;
	private String mAuthority;
	private String mUserId;
	private String mErrorMessage = "";
	private int mHttpStatus = 0;

	private PostExecuteCallbackInterface mPostExecuteCallback = null;

	public UpdateSubscriptionUnreadCountAsyncTask(Activity context, String authority, String userId) {
		mContext = context;
		mAuthority = authority;
		mUserId = userId;
	}

	@Override
	protected String doInBackground(String... params) {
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
				File unreadCountJsonFile = aolReaderApi.getUnreadCounts();
				if (!(unreadCountJsonFile instanceof File)) {
					mErrorMessage = aolReaderApi.getErrorMessage();
					mHttpStatus = aolReaderApi.getHttpStatus();
					cancel(false);
				} else {
					AolReaderJson.parseAndStoreSubscriptionUnreadCount(mContext, unreadCountJsonFile, mAuthority, mUserId);
					unreadCountJsonFile.delete();
				}
			}
		} else {
			cancel(false);
		}
		return null;
	}

	public void setPostExecuteCallback(PostExecuteCallbackInterface postExecuteCallback) {
		mPostExecuteCallback = postExecuteCallback;
	}

	@Override
	protected void onPostExecute(String result) {
		if (mPostExecuteCallback != null)
			mPostExecuteCallback.onUpdateUi(Bundle.EMPTY);
	}

	@Override
	protected void onCancelled(String result) {
		Utils.toast(mContext, mErrorMessage);
		if (mHttpStatus == HttpStatus.SC_BAD_REQUEST || mHttpStatus == HttpStatus.SC_UNAUTHORIZED) {
			Utils.toast(mContext, mContext.getString(R.string.message_relogin));
		}
	}
}
