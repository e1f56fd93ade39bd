/*
 * Background loader that parses the license.xml asset into License objects. Each item element
 * starts a new License, and its name, author, license and link children fill the matching fields.
 * The License is added when the item's end tag is reached. A parse or read error returns null
 * instead of a partial list, and results reach callbacks only while the loader is started.
 */
package net.soltedex.readable.settings;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class LicenseLoader extends AsyncTaskLoader<ArrayList<License>> {
	private Context mContext = null;

	public LicenseLoader(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public ArrayList<License> loadInBackground() {
		ArrayList<License> licenseArrayList = new ArrayList<License>();
		licenseArrayList.clear();
		InputStream is = null;

		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
			is = mContext.getAssets().open("license.xml");
			// InputStreamReader without a charset decodes the asset with the platform default
			// encoding.
			InputStreamReader inputStreamReader = new InputStreamReader(is);
			xmlPullParser.setInput(inputStreamReader);
			while (true) {
				int eventType = xmlPullParser.next();
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}

				// Only item elements start an entry; other tags and text outside an item are
				// skipped.
				if (eventType == XmlPullParser.START_TAG) {
					String tagName = xmlPullParser.getName();
					if ("item".equals(tagName)) {
						License license = new License();
						// Consumes events up to the matching end tag of the item; if the document
						// ends first, the unfinished License is dropped.
						while (true) {
							eventType = xmlPullParser.next();
							if (eventType == XmlPullParser.END_DOCUMENT) {
								break;
							}

							if (eventType == XmlPullParser.END_TAG
									&& "item".equals(xmlPullParser.getName())) {
								licenseArrayList.add(license);
								break;
							}

							// Unrecognised child tags are ignored, and a field whose tag is absent
							// stays null.
							if (eventType == XmlPullParser.START_TAG) {
								tagName = xmlPullParser.getName();
								if ("name".equals(tagName)) {
									// nextText returns the element's text and leaves the parser on
									// its end tag, so the loop continues with the next sibling.
									license.setName(xmlPullParser.nextText());
								} else if ("author".equals(tagName)) {
									license.setAuthor(xmlPullParser.nextText());
								} else if ("license".equals(tagName)) {
									license.setLicense(xmlPullParser.nextText());
								} else if ("link".equals(tagName)) {
									license.setLink(xmlPullParser.nextText());
								}
							}
						}
					}
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			// A null result tells the callback that loading failed, as opposed to an empty list.
			licenseArrayList = null;
		} catch (IOException e) {
			e.printStackTrace();
			licenseArrayList = null;
		} finally {
			// Runs on success and on failure so the asset stream is always released.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return licenseArrayList;
	}

	@Override
	public void deliverResult(ArrayList<License> licenseArrayList) {
		// Results that arrive after the loader has stopped are discarded.
		if (isStarted()) {
			super.deliverResult(licenseArrayList);
		}
	}

	@Override
	protected void onStartLoading() {
		// No result is cached, so every start re-parses the asset.
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Reset also cancels any load still running.
		onStopLoading();
	}
}
