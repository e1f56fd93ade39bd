/*
 * Runs an article search on the reader service in the background and stores the hits under a fixed
 * search subscription id. After checking inputs and obtaining an OAuth token, it calls
 * searchArticle, parses the downloaded file into storage and deletes the file. A failure records
 * only an error message and cancels the task, so onCancelled(String) toasts that message on the UI
 * thread and notifies the cancel callback.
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
import net.soltedex.readable.search.SearchArticleDatabase;

public class UpdateSearchArticleListViewAsyncTask extends AsyncTask<String, String, String> {
  private Context mContext;
  private String mQuery;
  private String mAuthority;
  private String mUserId;
  private String mErrorMessage = "";

  private PreExecuteCallbackInterface mPreExecuteCallback = null;
  private PostExecuteCallbackInterface mPostExecuteCallback = null;
  private CancelledCallbackInterface mCancelledCallback = null;

  public UpdateSearchArticleListViewAsyncTask(Activity context,
                                              String authority, String userId, String query) {
    mContext = context;
    mAuthority = authority;
    mUserId = userId;
    mQuery = query;
  }

  @Override
  protected String doInBackground(String... params) {
    // An empty query cancels the task before any token or network request is made.
    boolean isInputValid = (mContext instanceof Context)
        && !TextUtils.isEmpty(mAuthority)
        && !TextUtils.isEmpty(mUserId)
        && !TextUtils.isEmpty(mQuery);

    if (!isInputValid) {
      this.cancel(false);
    } else {
      OAuth oAuth = new OAuth(mContext);
      OAuthParams oAuthParams = new OAuthParams();
      // Only the message is kept from a token failure; this task stores no HTTP status.
      if (oAuth.getAccessToken(oAuthParams) != OAuth.OK) {
        mErrorMessage = oAuth.getErrorMessage();
        this.cancel(false);
      } else {
        AolReaderApi aolReaderApi = new AolReaderApi(mContext);
        aolReaderApi.setAccessToken(oAuthParams.getAccessToken());
        // The same value "200" is passed again to parseAndStoreSearchArticle below.
        File file = aolReaderApi.searchArticle(mQuery, "200");
        if (!(file instanceof File)) {
          mErrorMessage = aolReaderApi.getErrorMessage();
          this.cancel(false);
        } else {
          // Hits are stored under the constant SearchArticleDatabase.SUBSCRIPTION_ID, not under a
          // caller-supplied subscription id.
          AolReaderJson.parseAndStoreSearchArticle(mContext, file, SearchArticleDatabase.SUBSCRIPTION_ID, mAuthority,
              mUserId, "200");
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
  protected void onCancelled(String result) {
    // With no HTTP status kept, no relogin hint is shown here, unlike the list and feed tasks;
    // only the stored message appears.
    Utils.toast(mContext, mErrorMessage);

    if (mCancelledCallback != null) {
      mCancelledCallback.onUpdateUi();
    }
  }
}
