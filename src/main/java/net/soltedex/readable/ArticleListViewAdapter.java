/*
 * Binds an article cursor to list rows that show an optional thumbnail, a star, the article's age,
 * the publisher and a title styled by read state. The constructor reads the theme and user id once
 * and builds the image options. bindView fills one row, reading some columns from the passed
 * cursor and others from the adapter's own mCursor field. The adapter also serves as the
 * image-loading listener, hiding thumbnails that fail to produce a usable bitmap. The star area
 * carries its row position as a tag and calls the listener given to setOnStarClickListener.
 */
package net.soltedex.readable;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DateFormat;
import java.util.Date;

import net.soltedex.readable.settings.Settings;

public class ArticleListViewAdapter extends CursorAdapter implements ImageLoadingListener {
	private LayoutInflater mLayoutInflater = null;
	private Context mContext;	
	private Theme mTheme;
	private static String mGoogleFaviconApi = "http://s2.googleusercontent.com/s2/favicons?alt=feed&domain=";
	/**
	 * One listener serves every row. It finds out which row was tapped from the integer position
	 * tag on the clicked view.
	 */
	private View.OnClickListener mOnStarClickListener;
	
	private DisplayImageOptions mDisplayImageOptions;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	
	private String mUserId;

	public ArticleListViewAdapter(Context context, Cursor cursor) {
		super(context, cursor, false);
		
		mContext = context;
		
		mTheme=new Theme();
		mTheme.parse(context);
		
		mUserId = Settings.getUserId(context);
		
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDisplayImageOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.build();
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (cursor instanceof Cursor) {
			// The setting is read on every bind, so rows bound after a change follow the new
			// layout. Simple list mode drops both the thumbnail and the summary.
			boolean isSimpleList = Settings.isLayoutSimpleList(context);
			
			ImageView imageViewThumbnail = (ImageView) view.findViewById(R.id.article_listview_item_thumbnail);
			imageViewThumbnail.setImageBitmap(null);

			if(!isSimpleList) {
		        // prefer the enclosure image, fall back to the image found in the content
		        String contentImageHref = cursor.getString(cursor.getColumnIndex("content_image_href"));
		        String enclosureImageHref = cursor.getString(cursor.getColumnIndex("enclosure_image_href"));
		        if(!TextUtils.isEmpty(enclosureImageHref)) {
		        	imageViewThumbnail.setVisibility(View.VISIBLE);
		        	// Passing this adapter as the listener lets onLoadingStarted and
		        	// onLoadingComplete decide the thumbnail's final visibility.
		        	mImageLoader.displayImage(enclosureImageHref, imageViewThumbnail, mDisplayImageOptions, this);
				} else if(!TextUtils.isEmpty(contentImageHref)){
		        	imageViewThumbnail.setVisibility(View.VISIBLE);
		        	mImageLoader.displayImage(contentImageHref, imageViewThumbnail, mDisplayImageOptions, this);
				} else{
					// Without any image, GONE collapses the thumbnail's space so the text takes
					// the full row.
					imageViewThumbnail.setVisibility(View.GONE);
				}
			} else {
				imageViewThumbnail.setVisibility(View.GONE);
			}			
			
			ImageView imageviewStar = (ImageView) view.findViewById(R.id.article_listview_item_star);
			imageviewStar.setImageBitmap(null);
			// Only the exact value 1 shows the starred icon; any other value shows the plain star.
			int isStarred = mCursor.getInt(mCursor.getColumnIndex("is_starred"));
			if(isStarred == 1){
				imageviewStar.setImageResource(mTheme.getArticleListViewStarredOnIcon());
			}else{
				imageviewStar.setImageResource(mTheme.getArticleListViewStarredIcon());
			}
			
			// The column is read as text, parsed as a long and subtracted from currentTimeMillis,
			// so it is handled as milliseconds. A null value becomes the text "null", and
			// parseLong then throws NumberFormatException.
			long pubdate = Long.parseLong(new StringBuilder().append(mCursor.getString(mCursor.getColumnIndex("timestamp_usec"))).toString());
			long current = System.currentTimeMillis();
			// Each difference is truncated by integer division. For example, 90 minutes gives
			// diff_minutes 90 and diff_hours 1.
			int diff_hours = (int) ((current - pubdate)/DateUtils.HOUR_IN_MILLIS);
			int diff_minutes = (int) ((current - pubdate)/DateUtils.MINUTE_IN_MILLIS);
			int diff_seconds = (int) ((current - pubdate)/DateUtils.SECOND_IN_MILLIS);
			
			String date;
			// Ages under a minute, and timestamps in the future (whose differences are negative),
			// show the one-minute string.
			if (diff_seconds < 60) {
				date = mContext.getString(R.string.one_min);
			}
			else {
				// For example, an age of 45 minutes gives "45" followed by the minutes-ago string,
				// and an age of 5 hours gives "5" followed by the hours-ago string. An age of 24
				// hours or more uses the locale's default date format.
				if (diff_minutes < 60) {
					date = new StringBuilder().append(String.valueOf(diff_minutes)).append(mContext.getString(R.string.minutes_ago)).toString();
				}
				else {
					if (diff_hours < 24) {
						date = new StringBuilder().append(String.valueOf(diff_hours)).append(mContext.getString(R.string.hours_ago)).toString();
					}	
					else {
						DateFormat format = DateFormat.getDateInstance();
						// The same column is parsed a second time to build the absolute date.
						date = format.format(new Date(Long.parseLong(new StringBuilder().append(mCursor.getString(mCursor.getColumnIndex("timestamp_usec"))).toString())));
					}
				}
			}
			
			
			TextView textviewDate = (TextView) view.findViewById(R.id.article_listview_item_date);
			textviewDate.setText(date);
			
			String publisher = cursor.getString(cursor.getColumnIndex("original_subscription_title"));
			if (TextUtils.isEmpty(publisher)) {
				publisher = context.getString(R.string.no_title);
			}
			// Singular for one hour or one minute; the leading space keeps "11 hours" as it is.
			String buf = " " + date;
			buf = buf.replace(" 1 hours ago", " 1 hour ago");
			buf = buf.replace(" 1 minutes ago", " 1 minute ago");
			// substring(1) drops the space added above, leaving the date text unchanged apart from
			// the singular fix.
			textviewDate.setText(buf.substring(1));
			
			TextView textviewPublisher = (TextView) view.findViewById(R.id.article_listview_item_publisher);			
		    textviewPublisher.setText(publisher);
		    
			
			RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.article_listview_item_layout);
						
			TextView textviewTitle = (TextView) view.findViewById(R.id.article_listview_item_title);
			String title = cursor.getString(cursor.getColumnIndex("title"));			
			// Any is_read value above zero counts as read.
			boolean isRead = (mCursor.getInt(mCursor.getColumnIndex("is_read")) > 0) ? true : false;
									
			// In simple list mode this stays empty, so the title-only markup below is chosen. A
			// null summary from the cursor takes the same path.
			String strippedSummaryContent = "";
			if(!isSimpleList) {
				strippedSummaryContent = cursor.getString(cursor.getColumnIndex("stripped_summary_content"));
			}
			
			// Read rows draw the title and summary unbolded in the secondary colour. Unread rows
			// bold the title in the primary colour and keep the summary in the secondary colour.
			if (isRead) {				
				if(TextUtils.isEmpty(strippedSummaryContent)){
					textviewTitle.setText(Html.fromHtml(new StringBuilder()
				            .append("<font color=\"")
				            .append(mTheme.getTextSecondaryHexColor())
				            .append("\">")
				        	.append(title)
			        		.append("</font>")
			        		.toString()));
				}else{
					textviewTitle.setText(Html.fromHtml(new StringBuilder()
				            .append("<font color=\"")
				            .append(mTheme.getTextSecondaryHexColor())
				            .append("\">")
				        	.append(title)
				        	.append("<small> - ")
				        	.append(strippedSummaryContent)
				        	.append("</small>")
				        	.append("</font>")
			        		.toString()));
				}

				textviewPublisher.setTextColor(mTheme.getTextSecondaryColor());
				textviewDate.setTextColor(mTheme.getTextSecondaryColor());
				
			    // The background selector is set on every bind because recycled rows would
			    // otherwise keep the previous row's read styling.
			    layout.setBackgroundResource(mTheme.getArticleListViewReadItemSelector());
			}else{
				if(TextUtils.isEmpty(strippedSummaryContent)){
					textviewTitle.setText(Html.fromHtml(new StringBuilder()
							.append("<b>")
				            .append("<font color=\"")
				            .append(mTheme.getTextPrimaryHexColor())
				            .append("\">")
				        	.append(title)
				        	.append("</font>")
				        	.append("</b>")
				        	.toString()));	
				}else{
					textviewTitle.setText(Html.fromHtml(new StringBuilder()
				            .append("<b>")
				            .append("<font color=\"")
				            .append(mTheme.getTextPrimaryHexColor())
				            .append("\">")
				        	.append(title)
				        	.append("</font>")
				        	.append("</b>")
				        	.append("<font color=\"")
				            .append(mTheme.getTextSecondaryHexColor())
				            .append("\">")
				        	.append("<small> - ")
				        	.append(strippedSummaryContent)
				        	.append("</small>")
				        	.append("</font>")				        	
			        		.toString()));
				}

				textviewPublisher.setTextColor(mTheme.getTextSecondaryColor());
				textviewDate.setTextColor(mTheme.getTextSecondaryColor());
				
			    layout.setBackgroundResource(mTheme.getArticleListViewUnreadItemSelector());
			}
			
			SquareLayoutForListView squareLayoutForListView=(SquareLayoutForListView)view.findViewById(R.id.article_listview_item_square_layout);
			// The area is clickable but not focusable, so the list row can still receive item
			// clicks while this area handles star taps.
			squareLayoutForListView.setClickable(true);
			squareLayoutForListView.setFocusable(false);
			squareLayoutForListView.setFocusableInTouchMode(false);
			
			// The position is stored boxed as an Integer, letting the shared listener find the
			// tapped row in the cursor.
			squareLayoutForListView.setTag(cursor.getPosition());
			squareLayoutForListView.setOnClickListener(mOnStarClickListener);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mLayoutInflater.inflate(R.layout.article_listview_item, parent, false);
	}
	@Override
	public void onLoadingStarted(String imageUri, View view) {
		// The view is made visible when loading starts, undoing any GONE set by an earlier bind of
		// this recycled row.
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {		
		// A null bitmap, or one narrower than 10 pixels, hides the thumbnail. For example, a 1x1
		// image is hidden, while a 10-pixel-wide image stays visible.
		if ( loadedImage instanceof Bitmap ){
		    if ( loadedImage.getWidth() < 10){
		    	view.setVisibility(View.GONE);				    		
		    }
		}else
		{
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		
	}
	
	/**
	 * Rows bound before this call keep the old listener, or none, until they are bound again.
	 */
	public void setOnStarClickListener(View.OnClickListener onStarClickListener){
		mOnStarClickListener=onStarClickListener;
	}
}
