package net.soltedex.readable.subscription;

/**
 * Unread count of one stream id (feed, tag or reading list), kept as the text the server sent.
 */
public class SubscriptionUnreadCount {
	private String mSubscriptionId = "";
	private String mUnreadCount = "";

	public SubscriptionUnreadCount(String subscriptionId, String unreadCount) {
		mSubscriptionId = subscriptionId;
		mUnreadCount = unreadCount;
	}

	public String getSubscriptionId() {
		return mSubscriptionId;
	}

	public String getUnreadCount() {
		return mUnreadCount;
	}
}
