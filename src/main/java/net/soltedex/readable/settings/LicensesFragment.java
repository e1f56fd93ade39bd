package net.soltedex.readable.settings;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import net.soltedex.readable.R;

/**
 * Lists the open-source licences from the license.xml asset. Tapping a row shows that licence in
 * an AboutDialogFragment.
 */
public class LicensesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ArrayList<License>> {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list shows the progress indicator until the loader delivers.
		setListShown(false);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<ArrayList<License>> onCreateLoader(int id, Bundle args) {
		return new LicenseLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<License>> loader, ArrayList<License> licenseArrayList) {
		// The loader gives null when license.xml cannot be read; the list then stays empty.
		if (licenseArrayList == null) {
			licenseArrayList = new ArrayList<License>();
		}
		setListAdapter(new LicenseListViewAdapter(getActivity(), R.layout.licenses_listview_item, licenseArrayList));
		setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<License>> loader) {
		setListAdapter(null);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		License license = (License) listView.getItemAtPosition(position);
		// Name, author and licence are escaped as text; the link is already HTML, as the list
		// row shows it. A field missing from license.xml is left out.
		StringBuilder html = new StringBuilder();
		html.append("<b>").append(TextUtils.htmlEncode(String.valueOf(license.getName()))).append("</b>");
		if (!TextUtils.isEmpty(license.getAuthor())) {
			html.append("<br/>").append(TextUtils.htmlEncode(license.getAuthor()));
		}
		if (!TextUtils.isEmpty(license.getLicense())) {
			html.append("<br/>").append(TextUtils.htmlEncode(license.getLicense()));
		}
		if (!TextUtils.isEmpty(license.getLink())) {
			html.append("<br/>").append(license.getLink());
		}
		AboutDialogFragment.newInstance(html.toString()).show(getFragmentManager(), "license_dialog");
	}
}
