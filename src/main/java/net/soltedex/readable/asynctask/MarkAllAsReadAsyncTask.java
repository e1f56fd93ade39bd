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

/**
 * Marks every stored article read, then marks the whole reading list read on the server and
 * stores the unread counts it reports afterwards. Any failure cancels, so onCancelled(String)
 * shows the error instead of the post-execute callback running.
 */
public class MarkAllAsReadAsyncTask extends AsyncTask<String, String, String> {
	private Context mContext;
	private String mAuthority;
	private String mUserId;
	private String mErrorMessage = "";
	private int mHttpStatus = 0;

	private PostExecuteCallbackInterface mPostExecuteCallback = null;

	public MarkAllAsReadAsyncTask(Activity context, String authority, String userId) {
		mContext = context;
		mAuthority = authority;
		mUserId = userId;
	}

	@Override
	protected String doInBackground(String... params) {
		if (mContext instanceof Context
				&& !TextUtils.isEmpty(mAuthority)
				&& !TextUtils.isEmpty(mUserId)) {
			// The local change comes first, so the list greys out even when the server is
			// unreachable. Observers match on the URI path, so this reaches whichever article
			// list is open.
			String readingListId = "user/" + mUserId + "/state/reading-list";
			ArticleStateDatabase.markAllAsRead(mContext, mAuthority, mUserId);
			ArticleStateDatabase.notifyChangeForArticleList(mContext, readingListId, mAuthority, mUserId);

			OAuth oAuth = new OAuth(mContext);
			OAuthParams oAuthParams = new OAuthParams();
			if (oAuth.getAccessToken(oAuthParams) != OAuth.OK) {
				mErrorMessage = oAuth.getErrorMessage();
				mHttpStatus = oAuth.getHttpStatus();
				cancel(false);
			} else {
				AolReaderApi aolReaderApi = new AolReaderApi(mContext);
				aolReaderApi.setAccessToken(oAuthParams.getAccessToken());
				if (!aolReaderApi.markReadBySubscriptionId(readingListId)) {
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
		if (mHttpStatus == 400 || mHttpStatus == 401) {
			Utils.toast(mContext, mContext.getString(R.string.message_relogin));
		}
	}
}
