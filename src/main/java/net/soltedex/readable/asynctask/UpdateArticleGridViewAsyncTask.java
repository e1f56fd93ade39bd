/*
 * Refreshes one subscription's articles from the remote reader service. After getting an OAuth
 * token, it first pushes every locally unsynchronized read, unread, starred and unstarred change.
 * It then downloads up to MAX_NUMBER articles per request for MAX_TIMES requests, stores them,
 * trims extra stored articles and refreshes unread counts. Any failure records the error text and
 * HTTP status and cancels the task. onCancelled(String) shows these as toasts, with a re-login
 * hint for 400 or 401.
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

public class UpdateArticleGridViewAsyncTask extends AsyncTask<String, String, String> {
	private Context mContext;
	private String mSubscriptionId;
	private String mAuthority;
	private String mUserId;
	private String mErrorMessage = "";
	private int mHttpStatus = 0;

	/**
	 * Kept as a string because it is passed directly as the count to both getArticles and
	 * removeExtra, so the fetch and the trim use the same limit.
	 */
	private static String MAX_NUMBER = "50";
	/**
	 * With 1, the loop makes a single request; a higher value would page on using the continuation
	 * taken from each batch.
	 */
	private static int MAX_TIMES = 1;
	
	private PreExecuteCallbackInterface mPreExecuteCallback = null;
	private PostExecuteCallbackInterface mPostExecuteCallback = null;
	private CancelledCallbackInterface mCancelledCallback = null;

	/**
	 * @param context コンテキスト
	 * @param subscriptionId stream id(例：feed/http://rss.cnn.com/rss/edition.rss)
	 * @param authority stream idにつける権限
	 * @param userId stream idにつけるユーザID
	 */
	public UpdateArticleGridViewAsyncTask(
			Activity context, String subscriptionId, String authority, String userId) {
		mContext = context;
		mSubscriptionId = subscriptionId;
		mAuthority = authority;
		mUserId = userId;
	}

	@Override
	protected String doInBackground(String... params) {
		// instanceof also rejects a null context; any empty id cancels before any network access.
		if (mContext instanceof Context
				&& !TextUtils.isEmpty(mSubscriptionId)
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

				// AolReaderApiより既読・未読の状態をPOSTする
				Cursor cursor = ArticleStateDatabase.getUnsynchronizedReadArticleIds
						(mContext, mAuthority, mUserId);
				// Each cursor is closed right after its push, so no cursor stays open across the
				// four calls.
				aolReaderApi.markReadByArticleIds(cursor);
				cursor.close();

				cursor = ArticleStateDatabase.getUnsynchronizedUnreadArticleIds
						(mContext, mAuthority, mUserId);
				aolReaderApi.removeReadByArticleIds(cursor);
				cursor.close();

				// AolReaderApiよりお気に入り・お気に入り解除の状態をPOSTする
				cursor = ArticleStateDatabase.getUnsynchronizedStarredArticleIds
						(mContext, mAuthority, mUserId);
				aolReaderApi.markStarredByArticleIds(cursor);
				cursor.close();

				cursor = ArticleStateDatabase.getUnsynchronizedUnstarredArticleIds
						(mContext, mAuthority, mUserId);
				aolReaderApi.removeStarredByArticleIds(cursor);
				cursor.close();

				boolean unreadOnly = false;
				// unreadOnly is true only when the view setting equals VIEW_UNREAD_ONLY, and it is
				// passed on to getArticles.
				if (Settings.getView(mContext) == Settings.VIEW_UNREAD_ONLY) //「未読のみ表示」の場合
					unreadOnly = true;

				// newerThan is passed unchanged to both getArticles and removeExtra. continuation
				// starts empty, so the first request carries no continuation.
				String newerThan = "n";
				String continuation = "";

				// AolReaderApiより記事をGETする
				File articleJsonFile;
				for (int i = 0; i < MAX_TIMES; i++) {
					articleJsonFile = aolReaderApi.getArticles(
							mSubscriptionId, MAX_NUMBER, unreadOnly, newerThan, "", continuation);
					if (articleJsonFile instanceof File) {
						ParseAndStoreArticlesResult result = AolReaderJson.parseAndStoreArticles(
								mContext, articleJsonFile, mSubscriptionId, mAuthority, mUserId);
						// The next request continues from the second "/"-separated part of the
						// last article id; for example, "a/b/c" splits into ["a","b","c"] and
						// continuation becomes "b". An empty id leaves the previous continuation
						// in place.
						if(!TextUtils.isEmpty(result.mLastArticleId))
							continuation = result.mLastArticleId.split("/", 0)[1];
						// The JSON file is deleted once its articles are stored.
						articleJsonFile.delete();
					} else {
						mErrorMessage = aolReaderApi.getErrorMessage();
						mHttpStatus = aolReaderApi.getHttpStatus();
						// Returning at once skips the trim and the unread-count steps; articles
						// stored in earlier iterations stay.
						cancel(false);
						return null;
					}
				}

				// AolReaderApiより記事を取得した際、50件ずつ取得するため、50件以降の記事は削除する
				ArticleDatabase.removeExtra(mContext, mSubscriptionId, mAuthority, mUserId, MAX_NUMBER, newerThan);

				// AolReaderApi未読数取得ＡＰＩを発行し、未読数をDBに格納
				File unreadCountJsonFile = aolReaderApi.getUnreadCounts();
				// Unread counts are fetched after the article refresh. If this download fails the
				// task cancels, but the articles already stored and trimmed stay in place.
				if (unreadCountJsonFile instanceof File) {
					AolReaderJson.parseAndStoreSubscriptionUnreadCount(
							mContext, unreadCountJsonFile, mAuthority, mUserId);
					unreadCountJsonFile.delete();
				} else {
					mErrorMessage = aolReaderApi.getErrorMessage();
					mHttpStatus = aolReaderApi.getHttpStatus();
					cancel(false);
					return null;
				}
			}
		} else {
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
		// No result data is produced, so the callback receives Bundle.EMPTY.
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
		// Shows no toast; it runs only where the framework calls onCancelled() directly, because
		// the overload below does not chain to it.
		if (mCancelledCallback != null)
			mCancelledCallback.onUpdateUi();
	}

	@Override
	protected void onCancelled(String result) {
		// Reached after any cancel(false) in doInBackground. The error text is toasted first, then
		// a re-login hint if the status is 400 Bad Request or 401 Unauthorized.
		Utils.toast(mContext, mErrorMessage);
		if (mHttpStatus == HttpStatus.SC_BAD_REQUEST || mHttpStatus == HttpStatus.SC_UNAUTHORIZED) {
			Utils.toast(mContext, mContext.getString(R.string.message_relogin));
		}
		if (mCancelledCallback != null)
			mCancelledCallback.onUpdateUi();
	}
}
