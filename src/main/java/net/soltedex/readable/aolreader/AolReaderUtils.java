/*
 * Static helpers reading the fourth slash-separated segment of a tag id, either alone or
 * URL-encoded behind the first three segments; both return null when the id is empty or too short.
 */
package net.soltedex.readable.aolreader;

import android.app.Application;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AolReaderUtils extends Application {

	public static String getTagTitleFromTagId(String tagId) {
		String tagTitle = null;

		if (!TextUtils.isEmpty(tagId)) {
			String[] split = tagId.split("/", 0);

			// Split limit 0 drops trailing empty parts, so "a/b/c/" gives three parts and null.
			if (split.length >= 4) {
				tagTitle = split[3];
			}
		}

		return tagTitle;
	}

	public static String encodeTagId(String tagId) {
		String encodedTagId = null;

		if (!TextUtils.isEmpty(tagId)) {
			String[] split = tagId.split("/", 0);

			if (split.length >= 4) {
				String tagTitle = split[3];

				if (!TextUtils.isEmpty(tagTitle)) {
					try {
						tagTitle = URLEncoder.encode(tagTitle, "utf-8");
						// URLEncoder writes spaces as +, which become %20 here; a literal + was
						// already encoded as %2B, so it is untouched.
						tagTitle = tagTitle.replaceAll("\\+","%20");
					} catch (UnsupportedEncodingException e) {
						// Fall back to the non-encoded tag title
						e.printStackTrace();
					}

					// Segments after the fourth are dropped from the rebuilt id.
					encodedTagId = split[0] + "/" + split[1] + "/" + split[2] + "/" + tagTitle;
				}
			}
		}

		return encodedTagId;
	}
}
