package net.soltedex.readable.aolreader;

/**
 * What AolReaderApi.getUserInfo reads from /reader/user/info: the account id and the name to show.
 */
public class GetUserInfoResult {
	private String mUserId;
	private String mDisplayName;

	public GetUserInfoResult(String userId, String displayName) {
		mUserId = userId;
		mDisplayName = displayName;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
