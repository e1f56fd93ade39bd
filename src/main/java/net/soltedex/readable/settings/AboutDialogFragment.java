/*
 * Dialog fragment that shows an HTML description with tappable links. newInstance puts the
 * description into the argument bundle, and onCreate reads it back. onCreate also looks up the
 * app's version name, icon and label from the package manager. onCreateDialog then inflates the
 * layout and wraps it in an AlertDialog.
 */
package net.soltedex.readable.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.soltedex.readable.R;

public class AboutDialogFragment extends DialogFragment {
	private String mAppName = "unknown";
	private String mVersionName = "unknown";
	private String mDescription = "";
	private Drawable mIcon = null;

	/**
	 * The description travels in the arguments bundle because the framework re-creates fragments
	 * with the no-argument constructor and restores their arguments.
	 */
	static AboutDialogFragment newInstance(String description) {
		AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();

		Bundle args = new Bundle();
		args.putString("description", description);
		aboutDialogFragment.setArguments(args);

		return aboutDialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires creation through newInstance; otherwise getArguments() returns null here.
		mDescription = getArguments().getString("description");

		PackageManager packageManager = getActivity().getPackageManager();
		// All three lookups are for this app's own package; if the package is not found, the
		// exception is only logged and the fields keep their "unknown" or null defaults.
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					getActivity().getPackageName(), 0);
			mVersionName = packageInfo.versionName;

			mIcon = packageManager.getApplicationIcon(getActivity().getPackageName());

			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
					getActivity().getPackageName(), 0);
			mAppName = (String) packageManager.getApplicationLabel(applicationInfo);
			// Keeps the "unknown" fallback when the label comes back null.
			if (mAppName == null) {
				mAppName = "unknown";
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater layoutInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the AlertDialog supplies the container through setView.
		View view = layoutInflater.inflate(R.layout.about_dialog_fragment, null, false);
		TextView textView = (TextView) view.findViewById(R.id.about_dialog_fragment_textview);
		// Html.fromHtml turns the markup into styled spans, including link spans.
		textView.setText(Html.fromHtml(mDescription));
		// Without LinkMovementMethod the link spans render but do not respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		return builder.create();
	}
}
