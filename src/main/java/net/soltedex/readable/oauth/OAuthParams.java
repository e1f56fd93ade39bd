package net.soltedex.readable.oauth;

import java.io.Serializable;

/**
 * Fields start as empty strings, not null, which TextUtils.isEmpty treats as absent.
 */
public class OAuthParams implements Serializable {
	public String mAccessToken = "";
	public String mRefreshToken = "";
	public String mExpiresIn = "";

	public void initialize() {
		mAccessToken = "";
		mRefreshToken = "";
		mExpiresIn = "";
	}
	
	/**
	 * Copies into this object, unlike Object.clone. A null argument leaves the fields unchanged.
	 */
	public void clone(OAuthParams oauth) {
		if (oauth instanceof OAuthParams) {
			mAccessToken = oauth.getAccessToken();
			mRefreshToken = oauth.getRefreshToken();
			mExpiresIn = oauth.getExpiresIn();
		}
	}
	
	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public void setRefreshToken(String refreshToken) {
		mRefreshToken = refreshToken;
	}

	public void setExpiresIn(String expiresIn) {
		mExpiresIn = expiresIn;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public String getExpiresIn() {
		return mExpiresIn;
	}
}
