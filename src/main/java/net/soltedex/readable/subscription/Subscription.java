package net.soltedex.readable.subscription;

/**
 * Plain holder for one row of the subscription table. type is 1 for the reading list, 2 for
 * starred, 3 for a tag and 9 for a feed. SubscriptionDatabase.bulkInsert copies every getter into
 * the column of the same meaning.
 */
public class Subscription {
	private int mType = 0;
	private String mId = "";
	private String mUrl = "";
	private String mTitle = "";
	private String mCategories = "";
	private String mHtmlUrl = "";
	private String mSortId = "";
	private String mFirstItemMsec = "";
	private String mUserId = "";
	/**
	 * The time of the update that stored this row; rows left with an older value are removed by
	 * deleteOldSubscriptionsForUpdating.
	 */
	private String mTimestamp = "";

	public Subscription(int type, String id, String url, String title, String categories,
			String htmlUrl, String sortId, String firstItemMsec, String userId, String timestamp) {
		mType = type;
		mId = id;
		mUrl = url;
		mTitle = title;
		mCategories = categories;
		mHtmlUrl = htmlUrl;
		mSortId = sortId;
		mFirstItemMsec = firstItemMsec;
		mUserId = userId;
		mTimestamp = timestamp;
	}

	public int getType() {
		return mType;
	}

	public String getId() {
		return mId;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getCategories() {
		return mCategories;
	}

	public String getHtmlUrl() {
		return mHtmlUrl;
	}

	public String getSortId() {
		return mSortId;
	}

	public String getFirstItemMsec() {
		return mFirstItemMsec;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getTimestamp() {
		return mTimestamp;
	}
}
