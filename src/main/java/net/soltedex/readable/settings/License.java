/*
 * Plain holder for one third-party license entry: name, author, license text and link. It is
 * filled either through the four-argument constructor or through the setters after the no-argument
 * constructor, which is how the XML loader builds it.
 */
package net.soltedex.readable.settings;

public class License {
	/**
	 * Public fields default to null until a constructor or setter assigns them.
	 */
	public String mName = null;
	public String mAuthor = null;
	public String mLicense = null;
	public String mLink = null;

	public License(String name, String author, String license, String link) {
		mName = name;
		mAuthor = author;
		mLicense = license;
		mLink = link;
	}

	public License() {
		// do nothing
	}

	public void setName(String name) {
		mName = name;
	}

	public void setAuthor(String author) {
		mAuthor = author;
	}

	public void setLicense(String license) {
		mLicense = license;
	}

	public void setLink(String link) {
		mLink = link;
	}

	public String getName() {
		return mName;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public String getLicense() {
		return mLicense;
	}

	public String getLink() {
		return mLink;
	}
}
