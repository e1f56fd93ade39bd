/*
 * Manages an OAuth 2.0 sign-in against a remote token endpoint and keeps the resulting tokens in
 * Settings. getEntryUrl gives the browser authorization URL, and the authorization code from that
 * step goes to getAccessTokenFromServer. That method posts the code, parses the JSON reply and
 * stores the access token, refresh token, expires_in and the current time. Later, getAccessToken
 * uses the stored values to decide whether the cached access token can be reused or must be
 * renewed through refreshAccessToken, which posts the refresh token and updates the stored access
 * token and timestamp. Each request builds its own HTTP client and shuts it down, and failures
 * come back as null or a result code, with details left in mHttpStatus and mErrorMessage.
 */
package net.soltedex.readable.oauth;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.soltedex.readable.settings.Settings;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuth {
	private static String mClientId = "YOUR_CLIENT_ID";
	private static String mClientSecret = "YOUR_CLIENT_SECRET";
	private static String mRedirectUri = "readable-oauth://test";
	/**
	 * Used in getEntryUrl, which builds its query by plain concatenation and so needs an already
	 * percent-encoded value; mRedirectUri goes into form bodies instead, where
	 * UrlEncodedFormEntity does the encoding.
	 */
	private static String mEncodedRedirectUri = "readable-oauth%3A%2F%2Ftest";
	private static String mUserAgent = "Readable for Aol Reader";

	/**
	 * Result codes of getAccessToken; only OK means the passed OAuthParams now holds an access
	 * token.
	 */
	public static int OK = 0;
	public static int INVALID_OAUTH_PARAMS_GIVEN = 1;
	public static int INVALID_ACCESS_TOKEN_FROM_REFRESH_ACCESS_TOKEN = 2;
	public static int NO_REFRESH_TOKEN_IN_LOCAL = 3;

	/**
	 * Milliseconds a stored access token is reused, counted from the last-refresh time kept in
	 * Settings; getAccessToken compares against this fixed value.
	 */
	private static long EXPIRES_IN = 3600000; /// 60分有効

	private Context mContext;
	/**
	 * Status code and message of the last request made through this instance, read back through
	 * the getters; getAccessToken clears the message, the two network methods do not.
	 */
	private int mHttpStatus = 0;
	private String mErrorMessage = "";
	
	/**
	 * Base URL of the sign-in service, read on every call. The system property readable.oauth_url
	 * points it elsewhere, e.g. at a local stand-in server (http://127.0.0.1:PORT).
	 */
	static String getServerUrl() {
		return System.getProperty("readable.oauth_url", "https://api.screenname.aol.com");
	}

	public OAuth(Context context) {
		mContext = context;
	}
	
	/**
	 * Drops the Context; after this, any call that goes through Settings passes a null context, so
	 * call it only when the instance is no longer used.
	 */
	public void close() {
		mContext = null;
	}
	
	public int getHttpStatus() {
		return mHttpStatus;
	}
	
	public String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * Authorization URL for the browser step; response_type=code asks for an authorization code,
	 * which getAccessTokenFromServer then exchanges for tokens using the same redirect URI.
	 */
	public static String getEntryUrl() {
		return getServerUrl() + "/auth/authorize?client_id=" + mClientId + "&response_type=code"
 + "&redirect_uri="
				+ mEncodedRedirectUri
 + "&scope=reader&supportedIdType=facebook,google,twitter,yahoo";
	}

	/**
	 * Fills oauthParams with an access token, in this order: no stored refresh token gives
	 * NO_REFRESH_TOKEN_IN_LOCAL; a missing stored access token, or one older than EXPIRES_IN,
	 * triggers a refresh; otherwise the stored token is copied in. Example: last refresh at
	 * 1,000,000 ms and now at 4,600,001 ms gives a diff of 3,600,001, above 3,600,000, so it
	 * refreshes; at 4,600,000 the diff equals EXPIRES_IN and the cached token is reused.
	 */
	public int getAccessToken(OAuthParams oauthParams) {
		mErrorMessage = "";

		// True only for null, since any non-null OAuthParams passes instanceof.
		if (oauthParams instanceof OAuthParams == false) {
			return INVALID_OAUTH_PARAMS_GIVEN;
		}

		String accessToken = Settings.getAccessToken(mContext);
		String refreshToken = Settings.getRefreshToken(mContext);
		Settings.getExpiresIn(mContext);
		long lastRefresh = Settings.getAccessTokenLastRefresh(mContext);
		long currentTime = System.currentTimeMillis();

		// Checked before anything else, so without a refresh token no request is made and
		// oauthParams is left untouched.
		if (TextUtils.isEmpty(refreshToken)) {
			return NO_REFRESH_TOKEN_IN_LOCAL;
		}
		
		if (TextUtils.isEmpty(accessToken)) {
			/// まだアクセストークンを取得していない

			// アクセストークンをリフレッシュする
			oauthParams.initialize();
			// refreshAccessToken returns null on any failure, and copyFrom ignores null. So the
			// initialize above is what leaves the access token empty for the check below; without
			// it, the caller's old values would pass.
			oauthParams.copyFrom(refreshAccessToken(refreshToken));

			if (TextUtils.isEmpty(oauthParams.getAccessToken())) {
				return INVALID_ACCESS_TOKEN_FROM_REFRESH_ACCESS_TOKEN;
			}
		} else {
			long diff = currentTime - lastRefresh;
			
			if (diff > EXPIRES_IN) { 
				/// アクセストークンの有効期限が切れている

				/// アクセストークンをリフレッシュする
				oauthParams.initialize();
				oauthParams.copyFrom(refreshAccessToken(refreshToken));

				if (TextUtils.isEmpty(oauthParams.getAccessToken())) {
					return INVALID_ACCESS_TOKEN_FROM_REFRESH_ACCESS_TOKEN;
				}

			} else {
				/// アクセストークンはまだ有効
				oauthParams.initialize();
				// The initialize call above also clears the caller's refresh token and expires_in,
				// so on this path only the access token is filled.
				oauthParams.setAccessToken(accessToken);
			}
		}
		
		return OK;
	}

	
	/**
	 * Exchanges an authorization code for tokens. Returns a new OAuthParams after storing all
	 * three values and the current time in Settings, or null on any HTTP, I/O or JSON failure,
	 * with the reason in mErrorMessage where one is available.
	 */
	public OAuthParams getAccessTokenFromServer(String code) {
		
		// Registering both schemes lets getServerUrl point at either an http or an https base URL.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http",
				PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);

		// 10 * 1000 ms, that is ten seconds to connect and ten seconds of silence allowed while
		// reading, so a stalled server ends the call through the IOException handler instead of
		// hanging.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, mUserAgent);

		// A fresh client for each call; the handled exits below each shut its connection manager
		// down to release its connections.
		DefaultHttpClient httpClient = new DefaultHttpClient(
				new ThreadSafeClientConnManager(httpParams, schemeRegistry),
				httpParams);

		String accessTokenUrl = getServerUrl() + "/auth/access_token";
		final HttpPost postRequest = new HttpPost(accessTokenUrl);
		postRequest.setHeader("Content-Type",
				"application/x-www-form-urlencoded");

		// Capacity matches the six form fields; redirect_uri repeats the one sent in getEntryUrl's
		// authorization request, as OAuth 2.0 requires for a code exchange.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
		nameValuePairs.add(new BasicNameValuePair("client_id", mClientId));
		nameValuePairs.add(new BasicNameValuePair("client_secret",
				mClientSecret));
		nameValuePairs.add(new BasicNameValuePair("grant_type",
				"authorization_code"));
		nameValuePairs.add(new BasicNameValuePair("code", code));
		nameValuePairs.add(new BasicNameValuePair("redirect_uri", mRedirectUri));
		nameValuePairs.add(new BasicNameValuePair("oauth_version", "2.0"));

		try {
			postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));

			HttpResponse httpResponse = null;
			httpResponse = httpClient.execute(postRequest);

			// True only if execute returned null.
			if (httpResponse instanceof HttpResponse == false) {
				httpClient.getConnectionManager().shutdown();
				return null;
			}

			// Written only once execute returns, so if execute throws, mHttpStatus keeps the value
			// from an earlier request.
			mHttpStatus = 0;
			mHttpStatus = httpResponse.getStatusLine().getStatusCode();

			// Any status other than 200, other 2xx codes included, ends here with the server's
			// reason phrase as the message.
			if (mHttpStatus != HttpStatus.SC_OK) {
				httpClient.getConnectionManager().shutdown();
				mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
				return null;
			}

			String json = "";

			final HttpEntity entity = httpResponse.getEntity();

			// The finally runs after the read whether or not it succeeded; if consumeContent
			// throws, its return null replaces whatever the try or catch was about to return.
			try {
				json = EntityUtils.toString(entity);
			} catch (ParseException e) {
				httpClient.getConnectionManager().shutdown();
				mErrorMessage = e.getMessage();
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				httpClient.getConnectionManager().shutdown();
				mErrorMessage = e.getMessage();
				e.printStackTrace();
				return null;
			} finally {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					httpClient.getConnectionManager().shutdown();
					mErrorMessage = e.getMessage();
					e.printStackTrace();
					return null;
				}
			}

			httpClient.getConnectionManager().shutdown();

			// An empty body returns null without setting mErrorMessage; the connection is already
			// shut down at this point.
			if (TextUtils.isEmpty(json)) {
				return null;
			}

			OAuthParams oauthParams = new OAuthParams();
			
			try {
				JSONObject object = new JSONObject(json);
				// getString throws JSONException when a key is missing, so the reply must carry
				// access_token, refresh_token and expires_in, or nothing is stored.
				oauthParams.setAccessToken(object.getString("access_token"));
				oauthParams.setRefreshToken(object.getString("refresh_token"));
				oauthParams.setExpiresIn(object.getString("expires_in"));
			} catch (JSONException e) {
				mErrorMessage = e.getMessage();
				e.printStackTrace();
				return null;
			}
			
			// Runs only after parsing succeeded; the last-refresh time written here is the value
			// getAccessToken's age check subtracts from the current time.
			Settings.setAccessToken(mContext, oauthParams.getAccessToken());
			Settings.setRefreshToken(mContext, oauthParams.getRefreshToken());
			Settings.setExpiresIn(mContext, oauthParams.getExpiresIn());
			Settings.setAccessTokenLastRefresh(mContext, System.currentTimeMillis());

			return oauthParams;
		} catch (UnsupportedEncodingException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		} catch (ClientProtocolException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Trades the refresh token for a new access token and returns null on any failure. The reply
	 * needs only access_token and expires_in, and the stored refresh token is left as it is. The
	 * returned object keeps an empty refresh token, which copyFrom then writes into the caller's
	 * params.
	 */
	private OAuthParams refreshAccessToken(String refreshToken) {
		if (TextUtils.isEmpty(refreshToken)) {
			return null;
		}
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http",
				PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);

		HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, mUserAgent);

		DefaultHttpClient httpClient = new DefaultHttpClient(
				new ThreadSafeClientConnManager(httpParams, schemeRegistry),
				httpParams);

		String accessTokenUrl = getServerUrl() + "/auth/access_token";
		final HttpPost postRequest = new HttpPost(accessTokenUrl);
		postRequest.setHeader("Content-Type",
				"application/x-www-form-urlencoded");

		// Five fields: grant_type refresh_token plus the reader scope, with no redirect_uri or
		// oauth_version, unlike the code exchange.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("client_id", mClientId));
		nameValuePairs.add(new BasicNameValuePair("client_secret", mClientSecret));
		nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
		nameValuePairs.add(new BasicNameValuePair("refresh_token", refreshToken));
		nameValuePairs.add(new BasicNameValuePair("scope", "reader"));

		try {
			postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			HttpResponse httpResponse = null;
			httpResponse = httpClient.execute(postRequest);

			mHttpStatus = 0;
			
			if (httpResponse instanceof HttpResponse == false) {
				httpClient.getConnectionManager().shutdown();
				return null;
			}

			mHttpStatus = httpResponse.getStatusLine().getStatusCode();

			if (mHttpStatus != HttpStatus.SC_OK) {
				mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
				httpClient.getConnectionManager().shutdown();
				return null;
			}

			String json = "";

			final HttpEntity entity = httpResponse.getEntity();

			try {
				json = EntityUtils.toString(entity);
			} catch (ParseException e) {
				httpClient.getConnectionManager().shutdown();
				mErrorMessage = e.getMessage();
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				httpClient.getConnectionManager().shutdown();
				mErrorMessage = e.getMessage();
				e.printStackTrace();
				return null;
			} finally {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					httpClient.getConnectionManager().shutdown();
					mErrorMessage = e.getMessage();
					e.printStackTrace();
					return null;
				}
			}

			httpClient.getConnectionManager().shutdown();

			if (TextUtils.isEmpty(json)) {
				return null;
			}

			OAuthParams oauthParams = new OAuthParams();

			try {
				JSONObject object = new JSONObject(json);
				oauthParams.setAccessToken(object.getString("access_token"));
				oauthParams.setExpiresIn(object.getString("expires_in"));
			} catch (JSONException e) {
				mErrorMessage = e.getMessage();
				e.printStackTrace();
				return null;
			}

			// The refresh token in Settings is not rewritten, so the same one serves the next
			// refresh.
			Settings.setAccessToken(mContext, oauthParams.getAccessToken());
			Settings.setExpiresIn(mContext, oauthParams.getExpiresIn());
			Settings.setAccessTokenLastRefresh(mContext, System.currentTimeMillis());

			return oauthParams;
		} catch (UnsupportedEncodingException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		} catch (ClientProtocolException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		}
	}

	
	/**
	 * Same test getAccessToken makes before any request, so false here means getAccessToken would
	 * return NO_REFRESH_TOKEN_IN_LOCAL for a non-null argument.
	 */
	public boolean hasRefreshToken() {
		String refreshToken = Settings.getRefreshToken(mContext);
		return !TextUtils.isEmpty(refreshToken);
	}
	
	/**
	 * Static and given its own Context, so it works without an OAuth instance and after close.
	 */
	public static void invalidateRefreshToken(Context context) {
		Settings.invalidateRefreshToken(context);
	}

}
