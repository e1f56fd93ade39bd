/*
 * Binds each search-result cursor row to a list item showing the title, an optional description,
 * the site URL and a favicon loaded through the shared ImageLoader. Each row has an add button
 * whose tag is the row's cursor position and whose clicks go to the listener supplied by
 * setOnAddButtonClickListener. The is_updating column swaps the add button for a progress bar, and
 * a non-null subscription_url hides both. The image-loading callback methods have no bodies, and
 * the displayImage calls here do not pass this adapter as their listener.
 */
package net.soltedex.readable;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import net.soltedex.readable.settings.Settings;

public class SearchFeedListViewAdapter extends CursorAdapter implements ImageLoadingListener {
	/**
	 * Favicon service base URL. bindView appends the domain returned by Utils.getBaseDomain for
	 * each row.
	 */
	private static String mGoogleFaviconApi = "http://s2.googleusercontent.com/s2/favicons?alt=feed&domain=";

	private Context mContext;

	private Theme mTheme;

	private LayoutInflater mLayoutInflater = null;

	private ImageLoader mImageLoader = ImageLoader.getInstance();

	private DisplayImageOptions mDisplayImageOptions;

	private String mUserId;

	private View.OnClickListener mOnAddButtonClickListener;

	public SearchFeedListViewAdapter(Context context, Cursor cursor) {
		// false turns off automatic requery, so new data arrives only through swapCursor calls
		// from the fragment.
		super(context, cursor, false);

		mContext = context;

		mTheme = new Theme();
		mTheme.parse(context);

		mUserId = Settings.getUserId(context);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Favicons are decoded with integer subsampling and stored as RGB_565, which uses less
		// memory than ARGB_8888 and drops alpha. resetViewBeforeLoading blanks a recycled
		// ImageView before each new load starts.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.build();
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		if (cursor instanceof Cursor) {
			TextView textViewTitle = (TextView) convertView.findViewById(R.id.search_feed_listview_item_title);
			String title = cursor.getString(cursor.getColumnIndex("title"));
			textViewTitle.setText(title);

			TextView textViewDescription = (TextView) convertView.findViewById(R.id.search_feed_listview_item_description);
			String description = cursor.getString(cursor.getColumnIndex("description"));
			if (!TextUtils.isEmpty(description)) {
				textViewDescription.setText(description);
				// A recycled row may come from one without a description, which hid the view.
				textViewDescription.setVisibility(View.VISIBLE);

			} else {
				textViewDescription.setVisibility(View.GONE);
			}

			ImageView imageViewFavicon = (ImageView) convertView.findViewById(R.id.search_feed_listview_item_favicon);
			// Clears the favicon left over from the row that used this view before.
			imageViewFavicon.setImageBitmap(null);

			TextView textViewHtmlUrl = (TextView) convertView.findViewById(R.id.search_feed_listview_item_html_url);
			String htmlUrl = cursor.getString(cursor.getColumnIndex("html_url"));
			// html_url is preferred for both the text and the favicon domain, with url as the
			// fallback. This is the same order the fragment uses when opening the browser.
			if (!TextUtils.isEmpty(htmlUrl)) {
				textViewHtmlUrl.setText(htmlUrl);
				mImageLoader.displayImage(mGoogleFaviconApi + Utils.getBaseDomain(htmlUrl), imageViewFavicon, mDisplayImageOptions);

			} else {
				String url = cursor.getString(cursor.getColumnIndex("url"));
				textViewHtmlUrl.setText(url);
				mImageLoader.displayImage(mGoogleFaviconApi + Utils.getBaseDomain(url), imageViewFavicon, mDisplayImageOptions);
			}

			ImageButton imageButtonAdd = (ImageButton) convertView.findViewById(R.id.search_feed_listview_item_add);
			// The fragment's onClick uses this position to move its cursor. Making the button
			// non-focusable lets the row itself still receive ListView item clicks.
			imageButtonAdd.setTag(cursor.getPosition());
			imageButtonAdd.setOnClickListener(mOnAddButtonClickListener);
			imageButtonAdd.setFocusable(false);

			// Show progress instead of the add button while the row is updating
			ProgressBar loading = (ProgressBar) convertView.findViewById(R.id.search_feed_listview_item_loading);
			// Any value above 0 means a subscribe task is running for this row.
			boolean isUpdating = (0 < cursor.getInt(cursor.getColumnIndex("is_updating")));
			if (isUpdating) {
				loading.setVisibility(View.VISIBLE);
				imageButtonAdd.setVisibility(View.GONE);

			} else {
				loading.setVisibility(View.GONE);
				imageButtonAdd.setVisibility(View.VISIBLE);
			}

			// Runs after the updating check, so subscribed rows hide both the button and the
			// progress bar whatever is_updating says.
			if (!cursor.isNull(cursor.getColumnIndex("subscription_url"))) {
				loading.setVisibility(View.GONE);
				imageButtonAdd.setVisibility(View.GONE);
			}

			View layout = convertView.findViewById(R.id.search_feed_listview_item_layout);
			// Every row uses the same unread-item selector from the theme.
			layout.setBackgroundResource(mTheme.getArticleListViewUnreadItemSelector());
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mLayoutInflater.inflate(R.layout.search_feed_listview_item, parent, false);
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

	/**
	 * Rows bound before this call keep a null listener. The fragment sets it before calling
	 * setAdapter.
	 */
	public void setOnAddButtonClickListener(View.OnClickListener onClickListener) {
		mOnAddButtonClickListener = onClickListener;
	}
}
