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
import net.soltedex.readable.article.ArticleStateDatabase;
import net.soltedex.readable.oauth.OAuth;
import net.soltedex.readable.oauth.OAuthParams;

import org.apache.http.HttpStatus;

/**
 * Marks the articles of one subscription (feed, tag or starred) read on the server, and stores the
 * unread counts the server reports afterwards. Locally only a feed's or the starred articles are
 * marked read first; a tag's stored articles stay as they are. Any failure cancels, so
 * onCancelled(String) shows the error instead of the post-execute callback running.
 */
public class MarkReadBySubscriptionIdAsyncTask extends AsyncTask<String, String, String> {
	private Context mContext;
	private String mSubscriptionId;
	private String mAuthority;
	private String mUserId;
	private String mErrorMessage = "";
	private int mHttpStatus = 0;

	private PostExecuteCallbackInterface mPostExecuteCallback = null;

	public MarkReadBySubscriptionIdAsyncTask(
			Activity context, String subscriptionId, String authority, String userId) {
		mContext = context;
		mSubscriptionId = subscriptionId;
		mAuthority = authority;
		mUserId = userId;
	}

	@Override
	protected String doInBackground(String... params) {
		if (mContext instanceof Context
				&& !TextUtils.isEmpty(mSubscriptionId)
				&& !TextUtils.isEmpty(mAuthority)
				&& !TextUtils.isEmpty(mUserId)) {
			// The local change comes first, so the list greys out even when the server is
			// unreachable.
			markReadLocally(mContext, mSubscriptionId, mAuthority, mUserId);
			ArticleStateDatabase.notifyChangeForArticleList(mContext, mSubscriptionId, mAuthority, mUserId);

			OAuth oAuth = new OAuth(mContext);
			OAuthParams oAuthParams = new OAuthParams();
			if (oAuth.getAccessToken(oAuthParams) != OAuth.OK) {
				mErrorMessage = oAuth.getErrorMessage();
				mHttpStatus = oAuth.getHttpStatus();
				cancel(false);
			} else {
				AolReaderApi aolReaderApi = new AolReaderApi(mContext);
				aolReaderApi.setAccessToken(oAuthParams.getAccessToken());
				if (!aolReaderApi.markReadBySubscriptionId(mSubscriptionId)) {
					mErrorMessage = aolReaderApi.getErrorMessage();
					mHttpStatus = aolReaderApi.getHttpStatus();
					cancel(false);
				} else {
					// Unread Count
					File unreadCountJsonFile = aolReaderApi.getUnreadCounts();
					if (unreadCountJsonFile instanceof File) {
						AolReaderJson.parseAndStoreSubscriptionUnreadCount(mContext, unreadCountJsonFile, mAuthority, mUserId);
						unreadCountJsonFile.delete();
					}
				}
			}
		} else {
			cancel(false);
		}
		return null;
	}

	/** The local half of the mark; MarkAllAsReadAsyncTask marks every stored article instead. */
	protected void markReadLocally(Context context, String subscriptionId, String authority, String userId) {
		ArticleStateDatabase.markReadBySubscriptionId(context, subscriptionId, authority, userId);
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
