/*
 * Carries the three token strings between OAuth and its callers, starting as empty strings so that
 * TextUtils.isEmpty checks see empty rather than null. initialize resets all three fields,
 * copyFrom overwrites all three from a non-null source, and the setters store whatever they are
 * given, null included.
 */
package net.soltedex.readable.oauth;

import java.io.Serializable;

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
	 * Copies the fields of source into this object. A null argument leaves the fields unchanged.
	 */
	public void copyFrom(OAuthParams source) {
		if (source instanceof OAuthParams) {
			mAccessToken = source.getAccessToken();
			mRefreshToken = source.getRefreshToken();
			mExpiresIn = source.getExpiresIn();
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
