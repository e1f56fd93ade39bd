/*
 * Sends an edit of one feed (title plus tags to add and remove) to the reader service in the
 * background, then re-downloads the subscription list, tag list and unread counts into local
 * storage. doInBackground runs these steps in sequence, each only if the one before it succeeded.
 * The first failure stores the error message and HTTP status and cancels the task. A progress
 * dialog shown in onPreExecute is dismissed by whichever of onPostExecute or onCancelled(String)
 * the framework calls afterwards, and the cancel path also toasts the stored error.
 */
package net.soltedex.readable.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import net.soltedex.readable.R;
import net.soltedex.readable.Utils;
import net.soltedex.readable.aolreader.AolReaderApi;
import net.soltedex.readable.aolreader.AolReaderJson;
import net.soltedex.readable.oauth.OAuth;
import net.soltedex.readable.oauth.OAuthParams;

import org.apache.http.HttpStatus;

public class UpdateFeedAsyncTask extends AsyncTask<String, String, String> {
  private Context mContext;
  private String mFeedId;
  private String mFeedTitle;
  private ArrayList<String> mAddTagArrayList;
  private ArrayList<String> mRemoveTagArrayList;
  private String mAuthority;
  private String mUserId;
  private ProgressDialog mProgressDialog;
  private String mErrorMessage = "";
  private int mHttpStatus = 0;

  private PreExecuteCallbackInterface mPreExecuteCallback = null;
  private PostExecuteCallbackInterface mPostExecuteCallback = null;
  private CancelledCallbackInterface mCancelledCallback = null;

  public UpdateFeedAsyncTask(Activity context, String feedId, String feedTitle,
                             ArrayList<String> addTagArrayList, ArrayList<String> removeTagArrayList,
                             String authority, String userId) {
    mContext = context;
    mFeedId = feedId;
    mAuthority = authority;
    mUserId = userId;
    mFeedTitle = feedTitle;
    // Copies both lists, so later changes by the caller do not reach the request. Passing null for
    // either list throws NullPointerException here.
    mAddTagArrayList = new ArrayList<>(addTagArrayList);
    mRemoveTagArrayList = new ArrayList<>(removeTagArrayList);
  }

  @Override
  protected String doInBackground(String... params) {
    // mFeedId and mFeedTitle are not checked here and are passed to updateFeed as given.
    boolean isInputValid = (mContext instanceof Context)
        && !TextUtils.isEmpty(mAuthority) && !TextUtils.isEmpty(mUserId);

    if (!isInputValid) {
      this.cancel(false);
    } else {
      OAuth oAuth = new OAuth(mContext);
      OAuthParams oAuthParams = new OAuthParams();
      if (oAuth.getAccessToken(oAuthParams) != OAuth.OK) {
        mErrorMessage = oAuth.getErrorMessage();
        mHttpStatus = oAuth.getHttpStatus();
        this.cancel(false);
      } else {
        AolReaderApi aolReaderApi = new AolReaderApi(mContext);
        aolReaderApi.setAccessToken(oAuthParams.getAccessToken());
        // updateFeed reports success as a boolean. On false nothing else is fetched, so stored
        // subscription data stays as it was.
        if (!aolReaderApi.updateFeed(mFeedId, mFeedTitle, mAddTagArrayList, mRemoveTagArrayList)) {
          mErrorMessage = aolReaderApi.getErrorMessage();
          mHttpStatus = aolReaderApi.getHttpStatus();
          this.cancel(false);
        } else {
          // Subscription List & Tag List
          File subscriptionJsonFile = aolReaderApi.getSubscriptions();
          if (!(subscriptionJsonFile instanceof File)) {
            mErrorMessage = aolReaderApi.getErrorMessage();
            mHttpStatus = aolReaderApi.getHttpStatus();
            this.cancel(false);
          } else {
            // Tags are fetched only after the subscriptions succeed, because
            // parseAndStoreSubscriptions takes both files together.
            File tagJsonFile = aolReaderApi.getTags();
            if (!(tagJsonFile instanceof File)) {
              mErrorMessage = aolReaderApi.getErrorMessage();
              mHttpStatus = aolReaderApi.getHttpStatus();
              this.cancel(false);
            } else {
              AolReaderJson.parseAndStoreSubscriptions(mContext, subscriptionJsonFile, tagJsonFile,
                  mAuthority, mUserId);
              subscriptionJsonFile.delete();
              tagJsonFile.delete();

              // Unread Count
              File unreadCountJsonFile = aolReaderApi.getUnreadCounts();
              // Unread counts are refreshed last. A failure here still cancels, though
              // subscriptions and tags are already stored.
              if (!(unreadCountJsonFile instanceof File)) {
                mErrorMessage = aolReaderApi.getErrorMessage();
                mHttpStatus = aolReaderApi.getHttpStatus();
                this.cancel(false);
              } else {
                AolReaderJson.parseAndStoreSubscriptionUnreadCount(mContext, unreadCountJsonFile,
                    mAuthority, mUserId);
                unreadCountJsonFile.delete();
              }
            }
          }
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
    // Created on the UI thread before doInBackground starts; the message text comes from string
    // resources.
    mProgressDialog = new ProgressDialog(mContext);
    mProgressDialog.setMessage(mContext.getResources().getString(R.string.message_updating_feed));
    mProgressDialog.show();

    if (mPreExecuteCallback != null) {
      mPreExecuteCallback.onUpdateUi();
    }
  }

  public void setPostExecuteCallback(PostExecuteCallbackInterface callback) {
    mPostExecuteCallback = callback;
  }

  @Override
  protected void onPostExecute(String result) {
    // The instanceof test also covers a null dialog.
    if (mProgressDialog instanceof ProgressDialog) {
      mProgressDialog.dismiss();
    }

    if (mPostExecuteCallback != null) {
      mPostExecuteCallback.onUpdateUi(Bundle.EMPTY);
    }
  }

  public void setCancelledCallback(CancelledCallbackInterface callback) {
    mCancelledCallback = callback;
  }

  @Override
  protected void onCancelled(String result) {
    if (mProgressDialog instanceof ProgressDialog) {
      mProgressDialog.dismiss();
    }

    // A 400 or 401 status from the token request or an API call adds a relogin hint; the initial 0
    // adds nothing.
    Utils.toast(mContext, mErrorMessage);
    if (mHttpStatus == HttpStatus.SC_BAD_REQUEST || mHttpStatus == HttpStatus.SC_UNAUTHORIZED) {
      Utils.toast(mContext, mContext.getString(R.string.message_relogin));
    }

    if (mCancelledCallback != null) {
      mCancelledCallback.onUpdateUi();
    }
  }
}
