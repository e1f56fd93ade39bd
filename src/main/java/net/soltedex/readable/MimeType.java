/*
 * Sorts MIME strings into media categories and maps them to the MIME string used when handing
 * content to Android; two HashMaps filled in the constructor hold the two lookups.
 */
package net.soltedex.readable;

import java.util.HashMap;

public class MimeType {
	private HashMap<String, Integer> mMimeTypeMap;
	private HashMap<String, String> mAndroidMimeTypeMap;
	public static int AUDIO = 0;
	public static int VIDEO = 1;
	public static int IMAGE = 2;
	public static int PDF   = 3;
	public static int EPUB  = 4;
	public static int UNKNOWN  = 10;
	public MimeType() {
		mMimeTypeMap = new HashMap<String, Integer>(12);
		mMimeTypeMap.put("audio/mpeg", AUDIO);
		mMimeTypeMap.put("audio/mp3", AUDIO);
		mMimeTypeMap.put("x-audio/mp3", AUDIO);
		mMimeTypeMap.put("audio/x-m4a", AUDIO);
		mMimeTypeMap.put("video/mp4", VIDEO);
		mMimeTypeMap.put("video/x-m4v", VIDEO);
		mMimeTypeMap.put("video/quicktime", VIDEO);
		mMimeTypeMap.put("application/pdf", PDF);
		mMimeTypeMap.put("document/x-epub", EPUB);
		mMimeTypeMap.put("image/jpeg", IMAGE);
		mMimeTypeMap.put("image/png", IMAGE);
		mMimeTypeMap.put("image/gif", IMAGE);
		
		// Image types are absent here, so getAndroidMimeType returns null for them even though
		// getType reports IMAGE.
		mAndroidMimeTypeMap = new HashMap<String, String>(9);
		mAndroidMimeTypeMap.put("audio/mpeg", "audio/mpeg");
		// Both mp3 variants become audio/mpeg; getType("x-audio/mp3") is AUDIO and
		// getAndroidMimeType gives audio/mpeg.
		mAndroidMimeTypeMap.put("audio/mp3", "audio/mpeg");
		mAndroidMimeTypeMap.put("x-audio/mp3", "audio/mpeg");
		mAndroidMimeTypeMap.put("audio/x-m4a", "audio/x-m4a");
		mAndroidMimeTypeMap.put("video/mp4", "video/mp4");
		mAndroidMimeTypeMap.put("video/x-m4v", "video/x-m4v");
		mAndroidMimeTypeMap.put("video/quicktime", "video/quicktime");
		mAndroidMimeTypeMap.put("application/pdf", "application/pdf");
		mAndroidMimeTypeMap.put("document/x-epub", "document/x-epub");
	}
	public int getType(String mimeType) {
		// Unlisted and null strings fall to UNKNOWN (10), so the method never unboxes a null
		// Integer.
		if (mMimeTypeMap.containsKey(mimeType)) {
			return mMimeTypeMap.get(mimeType);
		} else {
			return UNKNOWN;
		}
	}
	public String getAndroidMimeType(String mimeType) {
		// Returns null for any type not in the second map.
		return mAndroidMimeTypeMap.get(mimeType);
	}
}
