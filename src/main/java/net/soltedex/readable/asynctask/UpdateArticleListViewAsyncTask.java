/*
 * Refreshes one subscription's article list from the reader service on a background thread.
 * doInBackground checks its inputs and obtains an OAuth access token. It then pushes locally
 * recorded read, unread, starred and unstarred changes to the server, downloads and stores the
 * newest articles, calls removeExtra on the stored list and refreshes unread counts. A failure
 * records an error message and HTTP status in fields and cancels the task, so the framework calls
 * onCancelled(String) on the UI thread instead of onPostExecute, and that method reads those
 * fields. Callers register optional UI callbacks through the setters before execute().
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
import net.soltedex.readable.aolreader.ParseAndStoreArticlesResult;
import net.soltedex.readable.article.ArticleDatabase;
import net.soltedex.readable.article.ArticleStateDatabase;
import net.soltedex.readable.oauth.OAuth;
import net.soltedex.readable.oauth.OAuthParams;
import net.soltedex.readable.settings.Settings;

import org.apache.http.HttpStatus;

public class UpdateArticleListViewAsyncTask extends AsyncTask<String, String, String> {
  private Context mContext;
  private String mSubscriptionId;
  private String mAuthority;
  private String mUserId;
  /**
   * Both error fields are written on the worker thread and read only in onCancelled(String), which
   * AsyncTask runs on the UI thread after doInBackground returns.
   */
  private String mErrorMessage = "";
  private int mHttpStatus = 0;
  /**
   * Page size sent as a string; the same value is passed to both getArticles and removeExtra,
   * together with "n".
   */
  private static String MAX_NUMBER = "50";
  /**
   * Number of pages fetched. With 1 the loop runs once, so lastArticleId is still empty when it is
   * sent.
   */
  private static int MAX_TIMES = 1;

  private PreExecuteCallbackInterface mPreExecuteCallback = null;
  private PostExecuteCallbackInterface mPostExecuteCallback = null;
  private CancelledCallbackInterface mCancelledCallback = null;

  public UpdateArticleListViewAsyncTask(Activity context,
                                        String subscriptionId, String authority, String userId) {
    mContext = context;
    mSubscriptionId = subscriptionId;
    mAuthority = authority;
    mUserId = userId;
  }

  @Override
  protected String doInBackground(String... params) {
    // The instanceof test also rejects a null context.
    boolean isInputValid = (mContext instanceof Context)
        && !TextUtils.isEmpty(mSubscriptionId) && !TextUtils.isEmpty(mAuthority)
        && !TextUtils.isEmpty(mUserId);

    if (!isInputValid) {
      // cancel(false) does not stop this method, which still reaches return null; it only makes
      // the framework deliver onCancelled(String) instead of onPostExecute. No status is set on
      // this path, so no relogin hint follows.
      this.cancel(false);
    } else {
      OAuth oAuth = new OAuth(mContext);
      OAuthParams oAuthParams = new OAuthParams();
      // On token failure its message and HTTP status are kept for the relogin check in
      // onCancelled(String).
      if (oAuth.getAccessToken(oAuthParams) != OAuth.OK) {
        mErrorMessage = oAuth.getErrorMessage();
        mHttpStatus = oAuth.getHttpStatus();
        this.cancel(false);
      } else {
        AolReaderApi aolReaderApi = new AolReaderApi(mContext);
        aolReaderApi.setAccessToken(oAuthParams.getAccessToken());

        // The four pushes run in a fixed order, each only when its cursor has rows, and each
        // cursor is closed right after use. Their results are not checked, so a failed push does
        // not cancel the task.
        Cursor cursor;
        cursor = ArticleStateDatabase.getUnsynchronizedReadArticleIds(mContext,
            mAuthority, mUserId);
        if (cursor.getCount() > 0) {
          aolReaderApi.markReadByArticleIds(cursor);
        }
        cursor.close();

        cursor = ArticleStateDatabase.getUnsynchronizedUnreadArticleIds(mContext,
            mAuthority, mUserId);
        if (cursor.getCount() > 0) {
          aolReaderApi.removeReadByArticleIds(cursor);
        }
        cursor.close();

        cursor = ArticleStateDatabase.getUnsynchronizedStarredArticleIds(mContext,
            mAuthority, mUserId);
        if (cursor.getCount() > 0) {
          aolReaderApi.markStarredByArticleIds(cursor);
        }
        cursor.close();

        cursor = ArticleStateDatabase.getUnsynchronizedUnstarredArticleIds(mContext,
            mAuthority, mUserId);
        if (cursor.getCount() > 0) {
          aolReaderApi.removeStarredByArticleIds(cursor);
        }
        cursor.close();

        boolean unreadOnly = false;
        if (Settings.getView(mContext) == Settings.VIEW_UNREAD_ONLY) {
          unreadOnly = true;
        }

        File file;
        String lastArticleId = "";
        // Each pass requests a page and then keeps a continuation id for the next pass. For a
        // stored last id "a/b", split yields "b".
        for (int i = 0; i < MAX_TIMES; i++) {
          file = aolReaderApi.getArticles(mSubscriptionId, MAX_NUMBER, unreadOnly, "n", "",
              lastArticleId);
          // A null file means the request failed. Returning at once skips removeExtra and the
          // unread-count refresh.
          if (!(file instanceof File)) {
            mHttpStatus = aolReaderApi.getHttpStatus();
            mErrorMessage = aolReaderApi.getErrorMessage();
            this.cancel(false);
            return null;
          }
          ParseAndStoreArticlesResult result = AolReaderJson.parseAndStoreArticles(mContext, file,
              mSubscriptionId, mAuthority, mUserId);
          if (!TextUtils.isEmpty(result.mLastArticleId)) {
            lastArticleId = result.mLastArticleId.split("/", 0)[1];
          }
          file.delete();
        }

        ArticleDatabase.removeExtra(mContext, mSubscriptionId,
            mAuthority, mUserId, MAX_NUMBER, "n");

        // Unread Count
        file = aolReaderApi.getUnreadCounts();
        // Only authority and user id scope this refresh. A failure here still cancels, even though
        // the articles above were already stored.
        if (!(file instanceof File)) {
          mErrorMessage = aolReaderApi.getErrorMessage();
          mHttpStatus = aolReaderApi.getHttpStatus();
          this.cancel(false);
        } else {
          AolReaderJson.parseAndStoreSubscriptionUnreadCount(mContext, file, mAuthority, mUserId);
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
    // The relogin hint is added only for a 400 or 401 status recorded from OAuth or the API; the
    // initial 0 never matches.
    Utils.toast(mContext, mErrorMessage);
    if (mHttpStatus == HttpStatus.SC_BAD_REQUEST || mHttpStatus == HttpStatus.SC_UNAUTHORIZED) {
      Utils.toast(mContext, mContext.getString(R.string.message_relogin));
    }

    if (mCancelledCallback != null) {
      mCancelledCallback.onUpdateUi();
    }
  }
}
