/*
 * Runs a feed search on the reader service in the background and stores the matching feeds for the
 * account. After checking inputs and obtaining an OAuth token, it calls searchFeed with "300",
 * hands the downloaded file to parseAndStoreSearchFeed and then deletes it. A failure records an
 * error message and cancels the task, so the framework calls onCancelled(String), which toasts the
 * message and notifies the cancel callback.
 */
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

public class UpdateSearchFeedListViewAsyncTask extends AsyncTask<String, String, String> {
  private Context mContext;
  private String mQuery;
  private String mAuthority;
  private String mUserId;
  private String mErrorMessage = "";

  private PreExecuteCallbackInterface mPreExecuteCallback = null;
  private PostExecuteCallbackInterface mPostExecuteCallback = null;
  private CancelledCallbackInterface mCancelledCallback = null;

  public UpdateSearchFeedListViewAsyncTask(Activity context,
                                           String authority, String userId, String query) {
    mContext = context;
    mAuthority = authority;
    mUserId = userId;
    mQuery = query;
  }

  @Override
  protected String doInBackground(String... params) {
    // An empty query cancels the task without any token or network request.
    boolean isInputValid = (mContext instanceof Context)
        && !TextUtils.isEmpty(mAuthority)
        && !TextUtils.isEmpty(mUserId)
        && !TextUtils.isEmpty(mQuery);

    if (!isInputValid) {
      this.cancel(false);
    } else {
      OAuth oAuth = new OAuth(mContext);
      OAuthParams oAuthParams = new OAuthParams();
      if (oAuth.getAccessToken(oAuthParams) != OAuth.OK) {
        mErrorMessage = oAuth.getErrorMessage();
        // cancel(true) also requests an interrupt of the worker thread, which is the thread
        // running this code. Only the return follows, and onCancelled(String) is still delivered.
        this.cancel(true);
      } else {
        AolReaderApi aolReaderApi = new AolReaderApi(mContext);
        aolReaderApi.setAccessToken(oAuthParams.getAccessToken());
        File file = aolReaderApi.searchFeed(mQuery, "300");
        if (!(file instanceof File)) {
          mErrorMessage = aolReaderApi.getErrorMessage();
          // As with the token failure, only the message is kept; no HTTP status is stored.
          this.cancel(true);
        } else {
          // Unlike the article search, no subscription id or count is passed; only authority and
          // user id scope the stored results.
          AolReaderJson.parseAndStoreSearchFeed(mContext, file, mAuthority, mUserId);
          file.delete();
        }
      }
    }
    return null;
  }

  public void setPreExecuteCallback(PreExecuteCallbackInterface callback) {
    mPreExecuteCallback = callback;
  }

  @Override
  protected void onPreExecute() {
    if (mPreExecuteCallback != null) {
      mPreExecuteCallback.onUpdateUi();
    }
  }

  public void setPostExecuteCallback(PostExecuteCallbackInterface callback) {
    mPostExecuteCallback = callback;
  }

  @Override
  protected void onPostExecute(String result) {
    if (mPostExecuteCallback != null) {
      mPostExecuteCallback.onUpdateUi(Bundle.EMPTY);
    }
  }

  public void setCancelledCallback(CancelledCallbackInterface callback) {
    mCancelledCallback = callback;
  }

  @Override
  protected void onCancelled() {
    if (mCancelledCallback != null) {
      mCancelledCallback.onUpdateUi();
    }
  }

  @Override
  protected void onCancelled(String result) {
    // Only the message is toasted. This task keeps no HTTP status, so no relogin hint can appear.
    Utils.toast(mContext, mErrorMessage);

    if (mCancelledCallback != null) {
      mCancelledCallback.onUpdateUi();
    }
  }
}
