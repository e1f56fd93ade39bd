/*
 * Invisible entry activity that keeps any plain text shared to it and then routes the user. It
 * goes to the OAuth login when no refresh token or user id is stored, and otherwise to
 * MainActivity with the shared text attached. It finishes itself either way.
 */
package net.soltedex.readable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import net.soltedex.readable.oauth.OAuth;
import net.soltedex.readable.settings.Settings;

public class PreMainActivity extends Activity {
	private String mReceivedText = "";
	private OAuth mOAuth;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_NoDisplay);
		Intent intent = getIntent();
		String action = intent.getAction();
		String type   = intent.getType();
		// Only ACTION_SEND with text/plain is kept; getStringExtra may return null, which the
		// empty check in startMainActivity covers.
		if (Intent.ACTION_SEND.equals(action) && !TextUtils.isEmpty(type)) {
			if ("text/plain".equals(type)) {
				mReceivedText = intent.getStringExtra(Intent.EXTRA_TEXT);
			}
		}
		mOAuth = new OAuth(getApplicationContext());
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String userId = Settings.getUserId(getApplicationContext());
				if (!mOAuth.hasRefreshToken() || TextUtils.isEmpty(userId)) {
					//ログインしていない場合は
					//ログインアクティビティを起動する。
					startOAuthWebViewActivity();
				} else {
					//リフレッシュトークンがある場合はメイン画面へ
					startMainActivity();
				}
				finish();
			}
		});
		// Run here on the main thread: with Theme.NoDisplay, finish() must come before onResume ends.
		// The check reads only the stored settings.
		thread.run();
	}
	/**
	 * Webviewアクティビティを起動します
	 */
	private void startOAuthWebViewActivity() {
		Intent intent = new Intent(getApplication(), OAuthWebViewActivity.class);
		// CLEAR_TOP removes any activities above an existing login activity instead of stacking a
		// second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	private void startMainActivity() {
		Intent intent = new Intent(getApplication(), MainActivity.class);
		// REORDER_TO_FRONT brings an existing MainActivity forward rather than creating another.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (!TextUtils.isEmpty(mReceivedText)) {
			intent.putExtra("received_text", mReceivedText);
		}
		startActivity(intent);
	}
}
