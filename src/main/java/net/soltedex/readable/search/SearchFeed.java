/*
 * Mutable holder for one feed search result: feed URL, description, site page URL and title, each
 * starting as an empty string.
 */
package net.soltedex.readable.search;

public class SearchFeed {
	private String mUrl = "";
	private String mDescription = "";
	private String mHtmlUrl = "";
	private String mTitle = "";

	public SearchFeed(String url, String description, String htmlUrl, 
			String title, String type) {
		// A null argument replaces the empty-string default with null.
		mUrl = url;
		mDescription = description;
		mHtmlUrl = htmlUrl;
		mTitle = title;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setHtmlUrl(String htmlUrl) {
		mHtmlUrl = htmlUrl;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getHtmlUrl() {
		return mHtmlUrl;
	}

	public String getTitle() {
		return mTitle;
	}
}
