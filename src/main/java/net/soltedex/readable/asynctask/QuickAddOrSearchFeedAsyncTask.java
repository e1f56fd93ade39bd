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

/**
 * First tries the input as a feed to quick-add. If that returns false, the input is treated as a
 * search query. The Integer result tells the caller which path succeeded.
 */
public class QuickAddOrSearchFeedAsyncTask extends AsyncTask<String, String, Integer> {
  private Context mContext;
  private String mFeedUrlOrQuery;
  private String mAuthority;
  private String mUserId;
  private String mErrorMessage = "";

  private PreExecuteCallbackInterface mPreExecuteCallback = null;
  private PostExecuteCallbackInterface mPostExecuteCallback = null;
  private CancelledCallbackInterface mCancelledCallback = null;

  /**
   * Result codes handed to the post-execute callback under the "result" key.
   */
  public static final int SEARCH_FEED = 2;
  public static final int FAILURE = 0;
  public static final int QUICK_ADD = 1;

  public QuickAddOrSearchFeedAsyncTask(Activity context,
                                            String feedUrlOrQuery, String authority, String userId) {
    mContext = context;
    mFeedUrlOrQuery = feedUrlOrQuery;
    mAuthority = authority;
    mUserId = userId;
  }

  @Override
  protected Integer doInBackground(String... params) {
    boolean isInputValid = (mContext instanceof Context) && !TextUtils.isEmpty(mFeedUrlOrQuery)
        && !TextUtils.isEmpty(mAuthority) && !TextUtils.isEmpty(mUserId);

    if (!isInputValid) {
      this.cancel(false);
      return FAILURE;
    } else {
      OAuth oAuth = new OAuth(mContext);
      OAuthParams oAuthParams = new OAuthParams();
      if (oAuth.getAccessToken(oAuthParams) != OAuth.OK) {
        mErrorMessage = oAuth.getErrorMessage();
        this.cancel(false);
        return FAILURE;
      } else {
        AolReaderApi aolReaderApi = new AolReaderApi(mContext);
        aolReaderApi.setAccessToken(oAuthParams.getAccessToken());
        // A false result is not an error here; the input falls through to a feed search.
        if (aolReaderApi.quickAddFeed(mFeedUrlOrQuery)) {
          // Subscription List & Tag List
          File subscriptionJsonFile = aolReaderApi.getSubscriptions();
          if (!(subscriptionJsonFile instanceof File)) {
            mErrorMessage = aolReaderApi.getErrorMessage();
            this.cancel(false);
            return FAILURE;
          } else {
            File tagJsonFile = aolReaderApi.getTags();
            if (!(tagJsonFile instanceof File)) {
              mErrorMessage = aolReaderApi.getErrorMessage();
              this.cancel(false);
              return FAILURE;
            } else {
              AolReaderJson.parseAndStoreSubscriptions(mContext, subscriptionJsonFile,
                  tagJsonFile, mAuthority, mUserId);
              subscriptionJsonFile.delete();
              tagJsonFile.delete();
            }
          }
          // Reached only when subscriptions and tags were both fetched and stored.
          return QUICK_ADD;
        } else {
          File searchFeedJsonFile = aolReaderApi.searchFeed(mFeedUrlOrQuery, "300");
          if (!(searchFeedJsonFile instanceof File)) {
            mErrorMessage = aolReaderApi.getErrorMessage();
            this.cancel(false);
            // Returns null rather than FAILURE, but cancel(false) has already been called, so the
            // value goes to onCancelled(Integer) and never to onPostExecute.
            return null;
          } else {
            AolReaderJson.parseAndStoreSearchFeed(mContext, searchFeedJsonFile, mAuthority, mUserId);
            searchFeedJsonFile.delete();
          }
          return SEARCH_FEED;
        }
      }
    }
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

  /**
   * Every path that returns FAILURE or null cancels first, so this method only receives QUICK_ADD
   * or SEARCH_FEED. The unboxing in putInt therefore never sees null.
   */
  @Override
  protected void onPostExecute(Integer result) {
    if (mPostExecuteCallback != null) {
      Bundle data = new Bundle();
      data.putInt("result", result);
      mPostExecuteCallback.onUpdateUi(data);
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
  protected void onCancelled(Integer result) {
    Utils.toast(mContext, mErrorMessage);

    if (mCancelledCallback != null) {
      mCancelledCallback.onUpdateUi();
    }
  }
}
