/*
 * List adapter that renders each License as a row showing name, author, license and a tappable
 * HTML link. It reads rows by position from its own copy of the list and reuses convertView when
 * the list view supplies one.
 */
package net.soltedex.readable.settings;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.soltedex.readable.R;

public class LicenseListViewAdapter extends ArrayAdapter<License> {
	private int mLayout;
	private LayoutInflater mLayoutInflater = null;
	private ArrayList<License> mLicenseArrayList = null;

	public LicenseListViewAdapter(Context context, int resource, ArrayList<License> licenseArrayList) {
		super(context, resource, licenseArrayList);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayout = resource;
		// The copy is taken once here, so later changes to the caller's list, or through
		// ArrayAdapter's add or remove, do not reach getView.
		if (licenseArrayList instanceof ArrayList) {
			mLicenseArrayList = new ArrayList<License>(licenseArrayList);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		License license = mLicenseArrayList.get(position);

		// Inflates a new row only when the list view has no recycled row to offer.
		if (rowView == null) {
			rowView = mLayoutInflater.inflate(mLayout, null);
		}

		TextView nameTextView = (TextView) rowView.findViewById(R.id.licenses_listview_item_name);
		TextView authorTextView = (TextView) rowView.findViewById(R.id.licenses_listview_item_author);
		TextView licenseTextView = (TextView) rowView.findViewById(R.id.licenses_listview_item_license);
		TextView linkTextView = (TextView) rowView.findViewById(R.id.licenses_listview_item_link);

		// A reused row has every text field overwritten, so no text from its earlier position
		// remains.
		nameTextView.setText(license.getName());
		authorTextView.setText(license.getAuthor());
		licenseTextView.setText(license.getLicense());
		// The link text may hold an HTML anchor; fromHtml turns it into a span, and
		// LinkMovementMethod makes it clickable.
		linkTextView.setText(Html.fromHtml(license.getLink()));
		linkTextView.setMovementMethod(LinkMovementMethod.getInstance());

		return rowView;
	}
}
