/*
 * Runs the OAuth login in a WebView: it loads the entry URL, catches the redirect whose URL starts
 * with readable-oauth, and trades its code query parameter for an access token through OAuth on a
 * worker thread. Success starts MainActivity and finishes this activity; a missing code, a failed
 * exchange or an empty token recreates the activity to start over. mThread links the worker to
 * onPageFinished, which keeps the loading overlay up while the exchange runs. Load errors show an
 * error view whose retry button reloads the entry URL.
 */
package net.soltedex.readable;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import net.soltedex.readable.oauth.OAuth;
import net.soltedex.readable.oauth.OAuthParams;

public class OAuthWebViewActivity  extends FragmentActivity implements OnClickListener {
	private View mLoadingView = null;
	private View mErrorView   = null;
	private Thread mThread;
	private Theme mTheme;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.title_login));
		mTheme = new Theme();
		setTheme(Theme.getCurrentThemeResourceId(getApplicationContext()));
		
		// The action bar feature must be requested before setContentView, and the bar is then
		// hidden at once.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.oauth_webview_activity);
		
		Button retryButton = (Button)findViewById(R.id.oauth_retry_button);
		retryButton.setOnClickListener(this);
		
		//セッションCookieをクリア
		CookieManager.getInstance().removeSessionCookie();
		
		mErrorView = findViewById(R.id.oauth_error_view);
		mErrorView.setVisibility(View.GONE);
		
		mLoadingView = findViewById(R.id.loading_view);
		mLoadingView.setVisibility(View.GONE);
		
		WebView webView = (WebView)findViewById(R.id.oauth_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Passwords and form data are not saved, and clearCache(true) also removes the disk cache
		// files.
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		webView.clearCache(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView webView, int errCode, String errDescription, String failingUrl) {
				// The error view stays visible until the retry button hides it.
				mErrorView.setVisibility(View.VISIBLE);
				Utils.toast(getApplicationContext(), getString(R.string.message_error_no_network));
			}
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
			@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon) {
				mLoadingView.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
				
				// If the token exchange is still running, the overlay stays up after the redirect
				// page finishes.
				if (mThread != null && (mThread instanceof Thread) && mThread.isAlive()) {
					mLoadingView.setVisibility(View.VISIBLE);
				} else {
					mLoadingView.setVisibility(View.GONE);
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, final String url) {
				// Returning true for a handled URL keeps the WebView from loading it, so the
				// custom-scheme redirect is handled here instead.
				if (url.startsWith("readable-oauth")) {
					mThread = new Thread(new Runnable() {
						@Override
						public void run() {
							//認可コードからアクセストークンを取得する
							Uri uri = Uri.parse(url);
							// A redirect carrying ?code=abc yields abc; with no code the result is
							// null, which TextUtils.isEmpty treats as empty, and the activity
							// restarts.
							String authorizationCode = uri.getQueryParameter("code");
							if (TextUtils.isEmpty(authorizationCode)) {
								//再起動(Activityを最初から)
								recreateOnUiThread();
								return;
							}
							OAuth oAuth = new OAuth(getApplicationContext());
							OAuthParams oAuthParams = oAuth.getAccessTokenFromServer(authorizationCode);
							// instanceof is false only for null, meaning the exchange returned no
							// parameters.
							if (oAuthParams instanceof OAuthParams == false) {
								//再起動(Activityを最初から)
								recreateOnUiThread();
								return;
							}
							String accessToken = oAuthParams.getAccessToken();
							if (TextUtils.isEmpty(accessToken)) {
								//再起動(Activityを最初から)
								recreateOnUiThread();
								return;
							}
							
							//メインアクティビティを起動する
							startMainActivity();
							// finish runs from the worker thread once MainActivity has been
							// started.
							finish();
						}
					});
					mThread.start();
				} else if (url.startsWith("https://new.aol.com/")) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else if (url.startsWith("https://account.login.aol.com/opr/_cqr/opr/opr.psp")) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else {
					// Any other URL loads in the WebView as usual.
					return false;
				}
				return true;
			}
			
		});
		webView.loadUrl(OAuth.getEntryUrl());
	}

	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		return super.onMenuItemSelected(featureId, item);
	}

	// Activity.recreate must run on the main thread, and the token exchange runs on a worker.
	private void recreateOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				recreate();
			}
		});
	}

	/**
	 * メインアクティビティを起動します。
	 */
	private void startMainActivity() {
		Intent intent = new Intent(getApplication(), MainActivity.class);
		// The FROM_OAUTH extra tells MainActivity it was opened right after login; SINGLE_TOP
		// reuses the instance if it is already on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("FROM_OAUTH", true);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		WebView webView = (WebView)findViewById(R.id.oauth_webview);
		webView.loadUrl(OAuth.getEntryUrl());
		mErrorView.setVisibility(View.GONE);
	}
}
