package net.soltedex.readable.subscription;

/**
 * One tag-to-feed link: the group is the tag id, the child the feed id that carries the tag.
 */
public class SubscriptionRelation {
	private String mGroupSubscriptionId = "";
	private String mChildSubscriptionId = "";
	private String mTimestamp = "";

	public SubscriptionRelation(String groupSubscriptionId, String childSubscriptionId, String timestamp) {
		mGroupSubscriptionId = groupSubscriptionId;
		mChildSubscriptionId = childSubscriptionId;
		mTimestamp = timestamp;
	}

	public String getGroupSubscriptionId() {
		return mGroupSubscriptionId;
	}

	public String getChildSubscriptionId() {
		return mChildSubscriptionId;
	}

	public String getTimestamp() {
		return mTimestamp;
	}
}
