/*
 * Deletes a tag on the server in the background, then downloads the subscription and tag lists
 * again and stores them locally with AolReaderJson. The steps run in a chain: OAuth token,
 * deleteTag, getSubscriptions, getTags, then parse, and each one runs only after the one before it
 * succeeds. A failed step copies its error message and HTTP status into fields and cancels the
 * task, so onCancelled runs in place of onPostExecute. A progress dialog covers the whole run, and
 * optional callbacks report start, success and failure to the caller.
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

public class DeleteTagAsyncTask  extends AsyncTask<String, String, String> {

	private Context mContext = null;
	private String mTagId = null;
	private String mAuthority = null;
	private String mUserId = null;
	private ProgressDialog mProgressDialog = null;
	private PreExecuteCallbackInterface mPreExecuteCallback = null;
	private PostExecuteCallbackInterface mPostExecuteCallback = null;
	private CancelledCallbackInterface mCancelledCallback = null;
	/**
	 * Filled only by a failed OAuth or AolReaderApi step; it stays empty when the input check
	 * cancels.
	 */
	private String mErrorMessage = "";
	/**
	 * Stays 0 unless a failed step reported a status; onCancelled checks it for 400 or 401.
	 */
	private int mHttpStatus = 0;

	public DeleteTagAsyncTask(Activity activity, String tagId, String authority, String userId) {
		mContext = activity;
		mTagId = tagId;
		mAuthority = authority;
		mUserId = userId;
	}

	@Override
	protected String doInBackground(String... unusedParams) {
		// instanceof is false for null, so a null context fails here together with any null or
		// empty string.
		if (!(mContext instanceof Context) || TextUtils.isEmpty(mTagId) ||
			TextUtils.isEmpty(mAuthority) || TextUtils.isEmpty(mUserId)) {
			// cancel(false) leaves this thread running; it only makes the framework call
			// onCancelled instead of onPostExecute once this method returns.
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
				// delete tag
				AolReaderApi aolReaderApi = new AolReaderApi(mContext);
				aolReaderApi.setAccessToken(oAuthParams.getAccessToken());
				if (!aolReaderApi.deleteTag(mTagId)) {
					mErrorMessage = aolReaderApi.getErrorMessage();
					mHttpStatus = aolReaderApi.getHttpStatus();
					cancel(false);
				} else {
					// get subscriptions
					File subscriptionJsonFile = aolReaderApi.getSubscriptions();
					if (!(subscriptionJsonFile instanceof File)) {
						mErrorMessage = aolReaderApi.getErrorMessage();
						mHttpStatus = aolReaderApi.getHttpStatus();
						cancel(false);
					} else {
						// get tags
						File tagJsonFile = aolReaderApi.getTags();
						if (!(tagJsonFile instanceof File)) {
							mErrorMessage = aolReaderApi.getErrorMessage();
							mHttpStatus = aolReaderApi.getHttpStatus();
							cancel(false);
							// The subscription file was already downloaded, so it is deleted when
							// the tag download fails; nothing gets stored.
							subscriptionJsonFile.delete();
						} else {
							// Subscriptions and tags are parsed together, so both downloads have
							// to succeed before anything is written; both files are deleted after
							// parsing.
							AolReaderJson.parseAndStoreSubscriptions(mContext, subscriptionJsonFile, tagJsonFile, mAuthority, mUserId);
							subscriptionJsonFile.delete();
							tagJsonFile.delete();
						}
					}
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
		// Created on the UI thread before doInBackground and kept in a field so that either
		// completion path can dismiss it.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mContext.getResources().getString(R.string.message_deleting_tag));
		mProgressDialog.show();
		// Called inside execute(), so this callback only takes effect if it is set before
		// execute() is called.
		if (mPreExecuteCallback != null) {
			mPreExecuteCallback.onUpdateUi();
		}
	}

	public void setPostExecuteCallback(PostExecuteCallbackInterface postExecuteCallback) {
		this.mPostExecuteCallback = postExecuteCallback;
	}

	@Override
	protected void onPostExecute(String unusedResult) {
		if (mProgressDialog instanceof ProgressDialog) mProgressDialog.dismiss();
		if (mPostExecuteCallback != null) {
			// Success carries no data, so Bundle.EMPTY is always passed.
			mPostExecuteCallback.onUpdateUi(Bundle.EMPTY);
		}
	}

	public void setCancelledCallback(CancelledCallbackInterface cancelledCallback) {
		this.mCancelledCallback = cancelledCallback;
	}

	@Override
	protected void onCancelled() {
		if (mProgressDialog instanceof ProgressDialog) mProgressDialog.dismiss();
		Utils.toast(mContext, mErrorMessage);
		// Status 400 or 401 adds a toast that asks the user to log in again; status 0 from the
		// input check is never prompted.
		if (mHttpStatus == HttpStatus.SC_BAD_REQUEST || mHttpStatus == HttpStatus.SC_UNAUTHORIZED) {
			Utils.toast(mContext, mContext.getString(R.string.message_relogin));
		}
		if (mCancelledCallback != null) {
			mCancelledCallback.onUpdateUi();
		}
	}

}
