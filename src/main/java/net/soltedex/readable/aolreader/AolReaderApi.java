/*
 * Wraps the reader service's HTTP endpoints, one public method per request. Each method checks the
 * stored token and its own inputs, builds a fresh Apache HttpClient, sends one GET or form POST to
 * a path under getServerUrl(), and shuts that client down before it returns. Read calls either
 * parse the user-info JSON or stream the response body into a temp file from Utils.getTempFile for
 * the caller to parse. Write calls return true only on HTTP 200. setAccessToken must run first;
 * without a token every call returns null or false without contacting the server.
 */
package net.soltedex.readable.aolreader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.soltedex.readable.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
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
import org.json.JSONArray;
import org.json.JSONException;

/**
 * One instance holds a token and the outcome of its latest call. Its fields are plain instance
 * state with no synchronization, so two calls running at once on the same instance overwrite each
 * other's status and message.
 */
public class AolReaderApi {
	
	/**
	 * Used only when a response body is saved, where it is handed to Utils.getTempFile; close()
	 * sets it to null.
	 */
	private Context mContext;
	/**
	 * mAccessToken is sent as given in POST form bodies, which UrlEncodedFormEntity encodes.
	 * mEncodedAccessToken is its URL-encoded copy, spliced directly into GET query strings.
	 * setAccessToken sets both and close() clears both.
	 */
	private String mAccessToken, mEncodedAccessToken;
	/**
	 * Applied as the User-Agent header of every request through the httpParams each method builds.
	 */
	private static String USER_AGENT = "Readable for Aol Reader.";
	/**
	 * Milliseconds allowed to open a connection, i.e. 20 seconds; SOCKET_TIMEOUT below is the same
	 * limit for waiting on data once connected.
	 */
	private static int CONNECTION_TIMEOUT = 20000;
	private static int SOCKET_TIMEOUT = 20000;
	/**
	 * Status code of the latest response. Each call that passes its input checks resets it to 0
	 * first, so 0 afterwards means no status line arrived, for example because execute threw.
	 */
	private int mHttpStatus = 0;

	/**
	 * Holds the reason phrase of a non-200 response or getMessage() of a caught exception. It is
	 * reset to empty at the same point as mHttpStatus, and it can become null when an exception
	 * carries no message.
	 */
	private String mErrorMessage = "";

	/**
	 * Base URL of the reader service, read on every call. The system property readable.reader_url
	 * points it elsewhere, e.g. at a local stand-in server (http://127.0.0.1:PORT).
	 */
	static String getServerUrl() {
		return System.getProperty("readable.reader_url", "https://reader.aol.com");
	}

	/**
	 * Only stores the context; nothing is sent until a request method is called.
	 */
	public AolReaderApi(Context context) {
		mContext = context;
	}
	
	/**
	 * Clearing the token makes every later call fail its first check and return null or false
	 * without a request. If a token is set again afterwards, the file-returning calls pass a null
	 * context to Utils.getTempFile.
	 */
	public void close() {
		mContext = null;
		mAccessToken = null;
		mEncodedAccessToken = null;
	}
	
	/**
	 * Reports the status of the last call that got past its input checks, or 0. A call rejected by
	 * those checks returns before the reset, so the previous call's value is still reported.
	 */
	public int getHttpStatus() {
		return mHttpStatus;
	}
	
	/**
	 * Empty after a call that succeeded; mErrorMessage describes where its text comes from.
	 */
	public String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * Stores the raw token and its query-string form; e.g. "a b/c" is kept as is for form bodies
	 * and encoded as "a+b%2Fc" for URLs. UTF-8 is a charset every Java platform must support, so
	 * the catch is not expected to run; if it did, mEncodedAccessToken would keep its previous
	 * value.
	 */
	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
		try {
			mEncodedAccessToken = URLEncoder.encode(accessToken, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches /reader/user/info with the token in a token= parameter, where the other GETs use
	 * access_token=, and returns the id and displayName fields of the JSON body. Returns null with
	 * no token, on any exception, on a non-200 status, on an empty body, or when either field is
	 * missing. Every return after the client is built shuts it down first.
	 */
	public GetUserInfoResult getUserInfo() {
		if (TextUtils.isEmpty(mAccessToken)) {
			return null;
		}
		// The reset comes before any request so the getters describe this call only.
		mHttpStatus = 0;
		mErrorMessage = "";
		// Registers plain sockets on port 80 and TLS on port 443. The server URL's scheme (https
		// by default) picks which one is used. The same httpParams go to both the connection
		// manager and the client, which gives them HTTP/1.1, UTF-8 as the default content charset,
		// the two timeouts and the user agent. Every other request method repeats this setup line for
		// line.
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		// Example: with encoded token T the request goes to <server>/reader/user/info?token=T.
		String serverUrl = getServerUrl() + "/reader/user/info" + "?" + "token=" + mEncodedAccessToken;
		HttpGet httpGet = new HttpGet(serverUrl);
		HttpResponse httpResponse;
		try {
			// ClientProtocolException is itself an IOException and both branches do the same
			// thing; mHttpStatus stays 0 on either path.
			httpResponse = httpClient.execute(httpGet);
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
		// instanceof is false only for null, so this is a null check on the response; no error
		// message is set on this path.
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		// Only 200 counts as success. Any other status, including other 2xx codes, stores the
		// reason phrase and returns null without reading the body.
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		String jsonString = null;
		try {
			jsonString = EntityUtils.toString(httpEntity);
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				httpClient.getConnectionManager().shutdown();
				mErrorMessage = e.getMessage();
				e.printStackTrace();
				return null;
			}
		}
		// An empty body fails with mHttpStatus 200 and mErrorMessage still empty, which is how a
		// caller can tell it apart from a network or HTTP error.
		if (TextUtils.isEmpty(jsonString)) {
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		String userId, displayName;
		try {
			// The body is wrapped in brackets and element 0 is read as an object, so the body must
			// be a single JSON object. For example, {"id":"42","displayName":"Demo"} becomes
			// [{...}] and yields id 42 and name Demo. A body that is already an array makes
			// element 0 an array, and getJSONObject then throws.
			JSONArray jsonArray = new JSONArray("[" + jsonString + "]");
			// getString throws JSONException when a key is absent, so both id and displayName are
			// required here.
			userId = jsonArray.getJSONObject(0).getString("id");
			displayName = jsonArray.getJSONObject(0).getString("displayName");
		} catch (JSONException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		}
		// Shutdown also runs on the success path because each call owns its own connection
		// manager; no connection is reused across calls.
		httpClient.getConnectionManager().shutdown();
		return new GetUserInfoResult(userId, displayName);
	}

	/**
	 * Same request, checks and shutdown rules as getUserInfo, but only the id field is read and
	 * returned, so a body without displayName still succeeds here.
	 */
	public String getUserId() {
		if (TextUtils.isEmpty(mAccessToken)) {
			return null;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		String serverUrl = getServerUrl() + "/reader/user/info" + "?" + "token=" + mEncodedAccessToken;
		HttpGet httpGet = new HttpGet(serverUrl);
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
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
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		String jsonString = null;
		try {
			jsonString = EntityUtils.toString(httpEntity);
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				httpClient.getConnectionManager().shutdown();
				mErrorMessage = e.getMessage();
				e.printStackTrace();
				return null;
			}
		}
		if (TextUtils.isEmpty(jsonString)) {
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		String userId;
		try {
			JSONArray jsonArray = new JSONArray("[" + jsonString + "]");
			userId = jsonArray.getJSONObject(0).getString("id");
		} catch (JSONException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		}
		httpClient.getConnectionManager().shutdown();
		return userId;
	}
	
	/**
	 * Downloads subscription/list to a temp file and returns the file unparsed for the caller to
	 * read. Returns null with no token, on an exception, on a non-200 status, when
	 * Utils.getTempFile gives null, or when writing fails.
	 */
	public File getSubscriptions() {
		if (TextUtils.isEmpty(mAccessToken)) {
			return null;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		// Example: <server>/reader/api/0/subscription/list?access_token=T, the query form used by
		// every GET below.
		String serverUrl = getServerUrl() + "/reader/api/0/subscription/list" + "?" + "access_token=" + mEncodedAccessToken;
		HttpGet httpGet = new HttpGet(serverUrl);
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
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
		if (!(httpResponse instanceof HttpResponse)) {
			return null;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		// A 200 response is saved whatever its content; unlike getUserInfo, nothing here checks
		// the body for emptiness or valid JSON.
		HttpEntity httpEntity = httpResponse.getEntity();
		File tempFile;
		try {
			// The content stream is opened before the temp file is requested. If getTempFile
			// returns null, the method returns null and the finally block still consumes the
			// entity.
			InputStream inputStream = httpEntity.getContent();
			tempFile = Utils.getTempFile(mContext);
			if (!(tempFile instanceof File)) {
				httpClient.getConnectionManager().shutdown();
				return null;
			}
			// FileOutputStream creates the file or truncates an existing one;
			// Utils.copyInputStreamToOutputStream then does the copying.
			OutputStream outputStream = new FileOutputStream(tempFile);
			Utils.copyInputStreamToOutputStream(inputStream, outputStream);
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				httpClient.getConnectionManager().shutdown();
				mErrorMessage = e.getMessage();
				e.printStackTrace();
				return null;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return tempFile;
	}
	
	/**
	 * Downloads one page of a stream to a temp file. streamId is required; maxArticles becomes n,
	 * unreadOnly excludes items tagged user/-/state/read through xt, and jumpTimestamp,
	 * continuation and order become ck, c and r when they are non-empty. Returns null on the same
	 * failures as getSubscriptions.
	 */
	public File getArticles(String streamId, String maxArticles, boolean unreadOnly, String order, String jumpTimestamp, String continuation) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return null;
		}
		// The emptiness check comes before encoding, so an empty id never reaches
		// AolReaderUtils.encodeTagId or Uri.encode.
		if (TextUtils.isEmpty(streamId)) {
			return null;
		}
		// Only label ids (user/<id>/label/<name>) go through AolReaderUtils.encodeTagId. Any other
		// stream id, such as a feed id holding a feed URL, is percent-encoded whole, "/" included.
		if (streamId.startsWith("user/") && streamId.contains("/label/")) {
			streamId = AolReaderUtils.encodeTagId(streamId);
		} else {
			streamId = Uri.encode(streamId);
		}
		// The reset comes after the input checks and encoding, so a call rejected above keeps the
		// previous call's status and message.
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		// Example with streamId "feed/x", maxArticles "20" and unreadOnly true:
		// .../stream/contents/feed%2Fx?n=20&access_token=T&xt=user/-/state/read. Any ck, c and r
		// values follow in that order. maxArticles is concatenated as given, so a null value is
		// sent as the text "null".
		String serverUrl = getServerUrl() + "/reader/api/0/stream/contents/" + streamId + "?n=" + maxArticles + "&access_token=" + mEncodedAccessToken;
		if (unreadOnly) {
			serverUrl = serverUrl + "&xt=user/-/state/read";
		}
		// jumpTimestamp, continuation and order are appended without encoding, so they must
		// already be valid in a query string. HttpGet rejects a string that is not a valid URI
		// with an IllegalArgumentException, which is not caught here.
		if (!TextUtils.isEmpty(jumpTimestamp)) {
			serverUrl = serverUrl + "&ck=" + jumpTimestamp;
		}
		if (!TextUtils.isEmpty(continuation)) {
			serverUrl = serverUrl + "&c=" + continuation;
		}
		if (!TextUtils.isEmpty(order)) {
			serverUrl = serverUrl + "&r=" + order;
		}
		HttpGet httpGet = new HttpGet(serverUrl);
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (UnknownHostException e) {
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
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		File tempFile;
		try {
			InputStream inputStream = httpEntity.getContent();
			tempFile = Utils.getTempFile(mContext);
			if (!(tempFile instanceof File)) {
				httpClient.getConnectionManager().shutdown();
				return null;
			}
			OutputStream outputStream = new FileOutputStream(tempFile);
			Utils.copyInputStreamToOutputStream(inputStream, outputStream);
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				httpClient.getConnectionManager().shutdown();
				mErrorMessage = e.getMessage();
				e.printStackTrace();
				return null;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return tempFile;
	}
	
	/**
	 * Downloads tag/list to a temp file; the flow and failure returns match getSubscriptions, and
	 * only the endpoint differs.
	 */
	public File getTags() {
		if (TextUtils.isEmpty(mAccessToken)) {
			return null;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		// Example: <server>/reader/api/0/tag/list?access_token=T; no other query parameters are
		// sent.
		String serverUrl = getServerUrl() + "/reader/api/0/tag/list" + "?" + "access_token=" + mEncodedAccessToken;
		HttpGet httpGet = new HttpGet(serverUrl);
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		File tempFile;
		try {
			InputStream inputStream = httpEntity.getContent();
			tempFile = Utils.getTempFile(mContext);
			if (!(tempFile instanceof File)) {
				httpClient.getConnectionManager().shutdown();
				return null;
			}
			OutputStream outputStream = new FileOutputStream(tempFile);
			Utils.copyInputStreamToOutputStream(inputStream, outputStream);
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();
				return null;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return tempFile;
	}
	
	/**
	 * Downloads the unread counts to a temp file for the caller to parse; the stored token is the
	 * only input.
	 */
	public File getUnreadCounts() {
		if (TextUtils.isEmpty(mAccessToken)) {
			return null;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		// Example: <server>/reader/api/0/unread-count?access_token=T.
		String serverUrl = getServerUrl() + "/reader/api/0/unread-count" + "?" + "access_token=" + mEncodedAccessToken;
		HttpGet httpGet = new HttpGet(serverUrl);
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		File tempFile;
		try {
			InputStream inputStream = httpEntity.getContent();
			tempFile = Utils.getTempFile(mContext);
			if (!(tempFile instanceof File)) {
				httpClient.getConnectionManager().shutdown();
				return null;
			}
			OutputStream outputStream = new FileOutputStream(tempFile);
			Utils.copyInputStreamToOutputStream(inputStream, outputStream);
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();
				return null;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return tempFile;
	}
	
	/**
	 * Searches articles by keyword and saves the result page to a temp file. The keyword is
	 * required. maxArticles is sent as limit without checks, and offset is fixed at 0, so only the
	 * first limit results can be fetched through this method.
	 */
	public File searchArticle(String keyword, String maxArticles) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return null;
		}
		if (TextUtils.isEmpty(keyword)) {
			return null;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		// URLEncoder turns spaces into + and escapes reserved characters; e.g. "rss news&more"
		// becomes rss+news%26more, so the keyword cannot split the query. If encoding failed,
		// keyword would stay unencoded and the request would still be sent.
		try {
			keyword = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Example with keyword "android" and maxArticles "20":
		// <server>/reader/api/0/article-search?q=android&limit=20&offset=0&access_token=T.
		String serverUrl = getServerUrl() + "/reader/api/0/article-search" + "?" + "q=" + keyword + "&limit=" + maxArticles + "&offset=0&access_token=" + mEncodedAccessToken;
		HttpGet httpGet = new HttpGet(serverUrl);
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		File tempFile;
		try {
			InputStream inputStream = httpEntity.getContent();
			tempFile = Utils.getTempFile(mContext);
			if (!(tempFile instanceof File)) {
				httpClient.getConnectionManager().shutdown();
				return null;
			}
			OutputStream outputStream = new FileOutputStream(tempFile);
			Utils.copyInputStreamToOutputStream(inputStream, outputStream);
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();
				return null;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return tempFile;
	}
	
	/**
	 * Sends the same query shape as searchArticle to starred-article-search; the input checks,
	 * encoding and temp-file handling are identical.
	 */
	public File searchStarredArticle(String keyword, String maxArticles) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return null;
		}
		if (TextUtils.isEmpty(keyword)) {
			return null;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		try {
			keyword = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Only the path differs from searchArticle's URL; limit and offset=0 are built the same
		// way.
		String serverUrl = getServerUrl() + "/reader/api/0/starred-article-search" + "?" + "q=" + keyword + "&limit=" + maxArticles + "&offset=0&access_token=" + mEncodedAccessToken;
		HttpGet httpGet = new HttpGet(serverUrl);
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		File tempFile;
		try {
			InputStream inputStream = httpEntity.getContent();
			tempFile = Utils.getTempFile(mContext);
			if (!(tempFile instanceof File)) {
				httpClient.getConnectionManager().shutdown();
				return null;
			}
			OutputStream outputStream = new FileOutputStream(tempFile);
			Utils.copyInputStreamToOutputStream(inputStream, outputStream);
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();
				return null;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return tempFile;
	}
	
	/**
	 * Searches for feeds and saves the response to a temp file. The path is /feed-search directly
	 * under the server URL, outside /reader/api/0, and the request has no offset parameter.
	 */
	public File searchFeed(String keyword, String maxFeeds) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return null;
		}
		if (TextUtils.isEmpty(keyword)) {
			return null;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		// Unlike the two article searches, an encoding failure here records the message and
		// returns null before any request is sent.
		try {
			keyword = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		}
		// maxFeeds is concatenated as given, so a null value is sent as the text null.
		String serverUrl = getServerUrl() + "/feed-search" + "?" + "q=" + keyword + "&limit=" + maxFeeds + "&access_token=" + mEncodedAccessToken;
		HttpGet httpGet = new HttpGet(serverUrl);
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		File tempFile;
		try {
			InputStream inputStream = httpEntity.getContent();
			tempFile = Utils.getTempFile(mContext);
			if (!(tempFile instanceof File)) {
				httpClient.getConnectionManager().shutdown();
				return null;
			}
			OutputStream outputStream = new FileOutputStream(tempFile);
			Utils.copyInputStreamToOutputStream(inputStream, outputStream);
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return null;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();
				return null;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return tempFile;
	}
	
	/**
	 * Posts one edit-tag request that adds user/-/state/read to one article and removes
	 * user/-/state/unread from it. Returns true only for status 200; the response body is read and
	 * discarded.
	 */
	public boolean markReadByArticleId(String articleId) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return false;
		}
		if (TextUtils.isEmpty(articleId)) {
			return false;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		// POST calls carry the raw token in the form body, where UrlEncodedFormEntity encodes it,
		// so mEncodedAccessToken is not used here.
		String serverUrl = getServerUrl() + "/reader/api/0/edit-tag";
		HttpPost httpPost = new HttpPost(serverUrl);
		// The form holds five pairs in this order: a (tag to add), r (tag to remove),
		// access_token, i (article id) and ac=edit. Encoded, the body starts with
		// a=user%2F-%2Fstate%2Fread&r=user%2F-%2Fstate%2Funread.
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>(4);
		nameValuePair.add(new BasicNameValuePair("a", "user/-/state/read"));
		nameValuePair.add(new BasicNameValuePair("r", "user/-/state/unread"));
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePair.add(new BasicNameValuePair("i", articleId));
		nameValuePair.add(new BasicNameValuePair("ac", "edit"));
		HttpResponse httpResponse;
		try {
			// setEntity is inside the try because building the form entity declares
			// UnsupportedEncodingException; with utf-8 that catch is not expected to run.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		// A 200 status counts as success even though the body is never inspected, so a 200
		// response that reports an error in its body still yields true.
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		try {
			// The result is ignored; reading drains the body before the client is shut down.
			// ParseException, an unchecked exception that EntityUtils.toString can throw, is
			// handled like an I/O error.
			EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();
				return false;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return true;
	}
	
	/**
	 * Mirror of markReadByArticleId with the a and r values swapped, so the article gains
	 * user/-/state/unread and loses user/-/state/read.
	 */
	public boolean removeReadByArticleId(String articleId) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return false;
		}
		if (TextUtils.isEmpty(articleId)) {
			return false;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		String serverUrl = getServerUrl() + "/reader/api/0/edit-tag";
		HttpPost httpPost = new HttpPost(serverUrl);
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>(4);
		nameValuePair.add(new BasicNameValuePair("a", "user/-/state/unread"));
		nameValuePair.add(new BasicNameValuePair("r", "user/-/state/read"));
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePair.add(new BasicNameValuePair("i", articleId));
		nameValuePair.add(new BasicNameValuePair("ac", "edit"));
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		try {
			EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();
				return false;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return true;
	}
	
	/**
	 * Posts mark-all-as-read with s set to the given id. The id is form-encoded as given and does
	 * not go through AolReaderUtils.encodeTagId the way label ids do in getArticles. Returns true
	 * only for status 200.
	 */
	public boolean markReadBySubscriptionId(String subscriptionId) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return false;
		}
		if (TextUtils.isEmpty(subscriptionId)) {
			return false;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		// Example body for subscriptionId feed/x: access_token=T&s=feed%2Fx, with the token
		// form-encoded as well.
		String serverUrl = getServerUrl() + "/reader/api/0/mark-all-as-read";
		HttpPost httpPost = new HttpPost(serverUrl);
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>(2);
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePair.add(new BasicNameValuePair("s", subscriptionId));
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		try {
			EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();
				return false;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return true;
	}
	
	/**
	 * Batch form of markReadByArticleId: it sends one edit-items-tag POST covering every row of
	 * the cursor. The cursor must be non-null, hold at least one row and have an article_id
	 * column. The method leaves it positioned past its last row and does not close it, so the
	 * caller keeps ownership.
	 */
	public boolean markReadByArticleIds(Cursor cursor) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return false;
		}
		// instanceof is a null check here. A null or empty cursor returns false before status and
		// message are reset.
		if (!(cursor instanceof Cursor)) {
			return false;
		}
		// An empty result set is rejected here, so no request is ever sent without an i pair.
		if (cursor.getCount() < 1) {
			return false;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		// edit-items-tag takes many i values in one request, where edit-tag takes a single
		// article.
		String serverUrl = getServerUrl() + "/reader/api/0/edit-items-tag";
		HttpPost httpPost = new HttpPost(serverUrl);
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>(cursor.getCount() + 3);
		nameValuePair.add(new BasicNameValuePair("a", "user/-/state/read"));
		nameValuePair.add(new BasicNameValuePair("r", "user/-/state/unread"));
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePair.add(new BasicNameValuePair("ac", "edit"));
		// Each row adds one i pair, repeating the key. For example, rows x, y and z give a, r,
		// access_token, ac, i=x, i=y and i=z: seven pairs in one request.
		for (boolean validRow = cursor.moveToFirst(); validRow; validRow = cursor.moveToNext()) {
			// The column index is looked up again on each row; the name article_id must exist in
			// the cursor's projection.
			nameValuePair.add(new BasicNameValuePair("i", cursor.getString(cursor.getColumnIndex("article_id"))));
		}
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		try {
			EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();
				return false;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return true;
	}

	/**
	 * Batch form of removeReadByArticleId: the cursor rules match markReadByArticleIds, with a set
	 * to user/-/state/unread and r to user/-/state/read.
	 */
	public boolean removeReadByArticleIds(Cursor cursor) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return false;
		}
		if (!(cursor instanceof Cursor)) {
			return false;
		}
		if (cursor.getCount() < 1) {
			return false;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		String serverUrl = getServerUrl() + "/reader/api/0/edit-items-tag";
		HttpPost httpPost = new HttpPost(serverUrl);
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>(cursor.getCount() + 3);
		nameValuePair.add(new BasicNameValuePair("a", "user/-/state/unread"));
		nameValuePair.add(new BasicNameValuePair("r", "user/-/state/read"));
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePair.add(new BasicNameValuePair("ac", "edit"));
		for (boolean validRow = cursor.moveToFirst(); validRow; validRow = cursor.moveToNext()) {
			nameValuePair.add(new BasicNameValuePair("i", cursor.getString(cursor.getColumnIndex("article_id"))));
		}
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		try {
			EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();
				return false;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return true;
	}
	/**
	 * Adds user/-/state/starred to one article through edit-tag. Unlike the read calls there is no
	 * r pair, so the article's other state tags are left as they are.
	 */
	public boolean markStarredByArticleId(String articleId) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return false;
		}
		if (TextUtils.isEmpty(articleId)) {
			return false;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		String serverUrl = getServerUrl() + "/reader/api/0/edit-tag";
		HttpPost httpPost = new HttpPost(serverUrl);
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>(4);
		nameValuePair.add(new BasicNameValuePair("a", "user/-/state/starred"));
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePair.add(new BasicNameValuePair("i", articleId));
		nameValuePair.add(new BasicNameValuePair("ac", "edit"));
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		try {
			EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();
				return false;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return true;
	}
	
	/**
	 * Batch star through edit-items-tag: three fixed pairs come first, then one i pair per cursor
	 * row, so rows x and y give five pairs. The cursor preconditions match markReadByArticleIds.
	 */
	public boolean markStarredByArticleIds(Cursor cursor) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return false;
		}
		if (!(cursor instanceof Cursor)) {
			return false;
		}
		if (cursor.getCount() < 1) {
			return false;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		String serverUrl = getServerUrl() + "/reader/api/0/edit-items-tag";
		HttpPost httpPost = new HttpPost(serverUrl);
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>(cursor.getCount() + 3);
		nameValuePair.add(new BasicNameValuePair("a", "user/-/state/starred"));
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePair.add(new BasicNameValuePair("ac", "edit"));
		for (boolean validRow = cursor.moveToFirst(); validRow; validRow = cursor.moveToNext()) {
			nameValuePair.add(new BasicNameValuePair("i", cursor.getString(cursor.getColumnIndex("article_id"))));
		}
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			return false;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		try {
			EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();
				return false;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return true;
	}
	
	/**
	 * Removes user/-/state/starred from one article using only an r pair; the read state is not
	 * touched.
	 */
	public boolean removeStarredByArticleId(String articleId) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return false;
		}
		if (TextUtils.isEmpty(articleId)) {
			return false;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		String serverUrl = getServerUrl() + "/reader/api/0/edit-tag";
		HttpPost httpPost = new HttpPost(serverUrl);
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>(4);
		nameValuePair.add(new BasicNameValuePair("r", "user/-/state/starred"));
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePair.add(new BasicNameValuePair("i", articleId));
		nameValuePair.add(new BasicNameValuePair("ac", "edit"));
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		try {
			EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				httpClient.getConnectionManager().shutdown();
				mErrorMessage = e.getMessage();
				e.printStackTrace();
				return false;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return true;
	}
	
	/**
	 * Batch unstar: the form holds an r pair for user/-/state/starred, the token, ac=edit and one
	 * i pair per row. The cursor preconditions match the other batch calls.
	 */
	public boolean removeStarredByArticleIds(Cursor cursor) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return false;
		}
		if (!(cursor instanceof Cursor)) {
			return false;
		}
		if (cursor.getCount() < 1) {
			return false;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		String serverUrl = getServerUrl() + "/reader/api/0/edit-items-tag";
		HttpPost httpPost = new HttpPost(serverUrl);
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>(cursor.getCount() + 3);
		nameValuePair.add(new BasicNameValuePair("r", "user/-/state/starred"));
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePair.add(new BasicNameValuePair("ac", "edit"));
		for (boolean validRow = cursor.moveToFirst(); validRow; validRow = cursor.moveToNext()) {
			nameValuePair.add(new BasicNameValuePair("i", cursor.getString(cursor.getColumnIndex("article_id"))));
		}
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		try {
			EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				httpClient.getConnectionManager().shutdown();
				mErrorMessage = e.getMessage();
				e.printStackTrace();
				return false;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return true;
	}
	
	/**
	 * Posts the feed URL to subscription/quickadd under the quickadd key. Success depends on
	 * status 200 alone; the response body is never read before the client is shut down.
	 */
	public boolean quickAddFeed(String feedUrl) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return false;
		}
		if (TextUtils.isEmpty(feedUrl)) {
			return false;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		// Form body: quickadd=<feed URL>&access_token=<token>, with both values form-encoded.
		String serverUrl = getServerUrl() + "/reader/api/0/subscription/quickadd";
		HttpPost httpPost = new HttpPost(serverUrl);
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>(2);
		nameValuePair.add(new BasicNameValuePair("quickadd", feedUrl));
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		// Shutting down the whole connection manager closes its connections, which releases this
		// response's connection even though its entity was never consumed.
		httpClient.getConnectionManager().shutdown();
		return true;
	}
	
	/**
	 * Subscribes through subscription/edit and saves the response body to a temp file instead of
	 * returning a flag. With only feedUrl the form is s, ac=subscribe, edit=true and access_token.
	 * A non-empty title adds t after s, and a non-empty category adds one a pair at the end.
	 */
	public File addFeed(String feedUrl, String title, String category) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return null;
		}
		if (TextUtils.isEmpty(feedUrl)) {
			return null;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		// subscribeFeed, updateFeed and deleteFeed post to this same endpoint; the ac value
		// selects the action, which is subscribe, edit or unsubscribe.
		String serverUrl = getServerUrl() + "/reader/api/0/subscription/edit";
		HttpPost httpPost = new HttpPost(serverUrl);
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>(6);
		nameValuePair.add(new BasicNameValuePair("s", feedUrl));
		if (!TextUtils.isEmpty(title)) {
			nameValuePair.add(new BasicNameValuePair("t", title));
		}
		nameValuePair.add(new BasicNameValuePair("ac", "subscribe"));
		// Among the calls to subscription/edit, only this one sends edit=true.
		nameValuePair.add(new BasicNameValuePair("edit", "true"));
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		if (!TextUtils.isEmpty(category)) {
			// category is sent exactly as given; it gets no user/-/label/ prefix the way addTag's
			// name does.
			nameValuePair.add(new BasicNameValuePair("a", category));
		}
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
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
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return null;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		File tempFile;
		try {
			InputStream inputStream = httpEntity.getContent();
			tempFile = Utils.getTempFile(mContext);
			if (!(tempFile instanceof File)) {
				httpClient.getConnectionManager().shutdown();
				return null;
			}
			OutputStream outputStream = new FileOutputStream(tempFile);
			// The subscribe response is saved rather than parsed, so callers read the file to
			// learn what the server answered.
			Utils.copyInputStreamToOutputStream(inputStream, outputStream);
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				httpClient.getConnectionManager().shutdown();
				mErrorMessage = e.getMessage();
				e.printStackTrace();
				return null;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return tempFile;
	}
	
	/**
	 * Subscribes through subscription/edit and reports only success or failure. Each entry of
	 * addCategoryNameList becomes its own a pair. For example, feedUrl u, title t and names A and
	 * B give access_token, ac=subscribe, s=u, t=t, a=A and a=B.
	 */
	public boolean subscribeFeed(String feedUrl, String title, ArrayList<String> addCategoryNameList) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return false;
		}
		if (TextUtils.isEmpty(feedUrl)) {
			return false;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		String serverUrl = getServerUrl() + "/reader/api/0/subscription/edit";
		HttpPost httpPost = new HttpPost(serverUrl);
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePair.add(new BasicNameValuePair("ac", "subscribe"));
		nameValuePair.add(new BasicNameValuePair("s", feedUrl));
		if (!TextUtils.isEmpty(title)) {
			nameValuePair.add(new BasicNameValuePair("t", title));
		}
		// instanceof also rejects null, so a null list adds no categories; an empty list adds none
		// either.
		if (addCategoryNameList instanceof ArrayList) {
			for (String addCategoryName : addCategoryNameList) {
				nameValuePair.add(new BasicNameValuePair("a", addCategoryName));
			}
		}
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		try {
			EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();
				return false;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return true;
	}
	
	/**
	 * Edits an existing subscription. The form sends ac=edit, s and an optional t, then one a pair
	 * per name to add and one r pair per name to remove. Either list may be null, and names are
	 * sent as given.
	 */
	public boolean updateFeed(String feedUrl, String title, ArrayList<String> addCategoryNameList, ArrayList<String> removeCategoryNameList) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return false;
		}
		if (TextUtils.isEmpty(feedUrl)) {
			return false;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		String serverUrl = getServerUrl() + "/reader/api/0/subscription/edit";
		HttpPost httpPost = new HttpPost(serverUrl);
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePair.add(new BasicNameValuePair("ac", "edit"));
		nameValuePair.add(new BasicNameValuePair("s", feedUrl));
		if (!TextUtils.isEmpty(title)) {
			nameValuePair.add(new BasicNameValuePair("t", title));
		}
		if (addCategoryNameList instanceof ArrayList) {
			for (String addCategoryName : addCategoryNameList) {
				nameValuePair.add(new BasicNameValuePair("a", addCategoryName));
				Log.d("testttttttttt", addCategoryName);
			}
		}
		// The r pairs follow all a pairs in the form, and each group keeps its list order.
		if (removeCategoryNameList instanceof ArrayList) {
			for (String removeCategoryName: removeCategoryNameList) {
				nameValuePair.add(new BasicNameValuePair("r", removeCategoryName));
				Log.d("testttttttttt", removeCategoryName);
			}
		}
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		try {
			EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();
				return false;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return true;
	}
	
	/**
	 * Unsubscribes with ac=unsubscribe on subscription/edit. Like quickAddFeed, it judges success
	 * by status 200 alone and leaves the body unread.
	 */
	public boolean deleteFeed(String feedUrl) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return false;
		}
		if (TextUtils.isEmpty(feedUrl)) {
			return false;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		String serverUrl = getServerUrl() + "/reader/api/0/subscription/edit";
		HttpPost httpPost = new HttpPost(serverUrl);
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>(3);
		// Body: ac=unsubscribe&s=<feedUrl>&access_token=<token>, each value form-encoded.
		nameValuePair.add(new BasicNameValuePair("ac", "unsubscribe"));
		nameValuePair.add(new BasicNameValuePair("s", feedUrl));
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		httpClient.getConnectionManager().shutdown();
		return true;
	}
	
	/**
	 * Creates a label by posting add-tag with an id built from the name. For example, Tech is sent
	 * as a=user/-/label/Tech, form-encoded to user%2F-%2Flabel%2FTech. The name itself is passed
	 * through without any check on its characters.
	 */
	public boolean addTag(String tagName) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return false;
		}
		if (TextUtils.isEmpty(tagName)) {
			return false;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		// add-tag receives the full label id, not the bare name, so the prefix is added here.
		String serverUrl = getServerUrl() + "/reader/api/0/add-tag";
		HttpPost httpPost = new HttpPost(serverUrl);
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePair.add(new BasicNameValuePair("a", "user/-/label/" + tagName));
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		try {
			EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();
				return false;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return true;
	}
	
	/**
	 * tagId is sent unchanged as s, while the new name is wrapped as dest=user/-/label/<name>. For
	 * example, renaming user/-/label/Old to New sends s=user/-/label/Old and
	 * dest=user/-/label/New. All three inputs (token, id and new name) must be non-empty.
	 */
	public boolean renameTag(String tagId, String newTagName) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return false;
		}
		if (TextUtils.isEmpty(tagId)) {
			return false;
		}
		if (TextUtils.isEmpty(newTagName)) {
			return false;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		String serverUrl = getServerUrl() + "/reader/api/0/rename-tag";
		HttpPost httpPost = new HttpPost(serverUrl);
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		nameValuePair.add(new BasicNameValuePair("s", tagId));
		nameValuePair.add(new BasicNameValuePair("dest", "user/-/label/" + newTagName));
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		try {
			EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			mErrorMessage = e.getMessage();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
			return false;
		} finally {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();
				return false;
			}
		}
		httpClient.getConnectionManager().shutdown();
		return true;
	}
	
	/**
	 * Posts disable-tag with the full id as s and its fourth path segment as t, then judges
	 * success by status 200 without reading the body.
	 */
	public boolean deleteTag(String tagId) {
		if (TextUtils.isEmpty(mAccessToken)) {
			return false;
		}
		if (TextUtils.isEmpty(tagId)) {
			return false;
		}
		mHttpStatus = 0;
		mErrorMessage = "";
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("https", sslSocketFactory, 443)); 
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, supportedSchemes), httpParams);
		String serverUrl = getServerUrl() + "/reader/api/0/disable-tag";
		HttpPost httpPost = new HttpPost(serverUrl);
		// split with limit 0 drops trailing empty strings. user/-/label/News gives [user, -,
		// label, News], so tagName is News, and user/-/label/a/b gives a. An id with fewer than
		// four segments throws ArrayIndexOutOfBoundsException, which is not caught here.
		String tagName = tagId.split("/", 0)[3];
		List <NameValuePair> nameValuePair = new ArrayList <NameValuePair>(3);
		nameValuePair.add(new BasicNameValuePair("s", tagId));
		nameValuePair.add(new BasicNameValuePair("t", tagName));
		nameValuePair.add(new BasicNameValuePair("access_token", mAccessToken));
		HttpResponse httpResponse;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));
			httpResponse = httpClient.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();
			mErrorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		}
		if (!(httpResponse instanceof HttpResponse)) {
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		mHttpStatus = httpResponse.getStatusLine().getStatusCode();
		if (mHttpStatus != HttpStatus.SC_OK) {
			mErrorMessage = httpResponse.getStatusLine().getReasonPhrase();
			httpClient.getConnectionManager().shutdown();
			return false;
		}
		// As in deleteFeed, the body is left unread and the client is shut down before returning
		// true.
		httpClient.getConnectionManager().shutdown();
		return true;
	}
	
}
