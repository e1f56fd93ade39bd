/*
 * Fragment whose view sets the activity title to the app label followed by the version name. It
 * also shows the about text from string resources as HTML with tappable links. Package lookups run
 * on every onCreateView, before the layout is inflated.
 */
package net.soltedex.readable.settings;

import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.soltedex.readable.R;

public class AboutFragment extends Fragment {
	private String mAppName = "unknown";
	private String mVersionName = "unknown";
	private String mDescription = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		PackageManager packageManager = getActivity().getPackageManager();
		// If the package is not found, the exception is only logged and both name fields stay
		// "unknown".
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					getActivity().getPackageName(), 0);
			mVersionName = packageInfo.versionName;

			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
					getActivity().getPackageName(), 0);
			mAppName = (String) packageManager.getApplicationLabel(applicationInfo);
			if (mAppName == null) {
				mAppName = "unknown";
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// Joins the label and version with a space; when both lookups fail the title reads
		// "unknown unknown".
		getActivity().setTitle(String.format("%s %s", mAppName, mVersionName));

		mDescription = getActivity().getString(R.string.about_description);

		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.about_fragment, container, false);
		TextView textView = (TextView) linearLayout.findViewById(R.id.about_fragment_textview);
		textView.setText(Html.fromHtml(mDescription));
		// Needed so the link spans produced by fromHtml respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		return linearLayout;
	}
}
