/*
 * Binds rows of an article cursor to grid cells that each show a thumbnail and a title. The
 * constructor sets up the image loader and one shared set of display options. newView inflates an
 * empty cell, and bindView fills it from the cursor's current row. For the thumbnail, bindView
 * loads the enclosure image when one is present, otherwise the image found in the content.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ArticleGridViewAdapter extends CursorAdapter {
	private LayoutInflater mLayoutInflater = null;
	private Context mContext;	
	private Theme mTheme;
	private static String mGoogleFaviconApi = "http://s2.googleusercontent.com/s2/favicons?alt=feed&domain=";
	
	private DisplayImageOptions options;
	private ImageLoader mImageLoader = ImageLoader.getInstance();

	/**
	 * Passing false to the superclass turns off automatic requery. The theme is parsed once here
	 * and kept for the adapter's lifetime.
	 */
	public ArticleGridViewAdapter(Context context, Cursor cursor) {
		super(context, cursor, false);
		
		mContext = context;
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		
		mTheme=new Theme();
		mTheme.parse(context);
		
		// The loader is a process-wide singleton, so this setting also applies to every other user
		// of it.
		mImageLoader.handleSlowNetwork(true);
	    
		// Images are downsampled by a power-of-two factor and decoded as RGB_565 at two bytes per
		// pixel. They are cached in memory and on disk, and the view is reset before each load.
		options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// instanceof is false for null, so nothing is bound when no cursor is given.
		if (cursor instanceof Cursor) {
			ImageView imageviewThumbnail=(ImageView)view.findViewById(R.id.article_gridview_item_thumbnail);
			// Clears any bitmap left over from the row this recycled cell showed before.
			imageviewThumbnail.setImageBitmap(null);
			
	        String contentImageHref = cursor.getString(cursor.getColumnIndex("content_image_href"));
	        String enclosureImageHref = cursor.getString(cursor.getColumnIndex("enclosure_image_href"));
	        // TextUtils.isEmpty treats null and "" alike, and the enclosure image wins when both
	        // links are set.
	        if(!TextUtils.isEmpty(enclosureImageHref)){
	        	imageviewThumbnail.setVisibility(View.VISIBLE);
	        	mImageLoader.displayImage(enclosureImageHref, imageviewThumbnail, options);
			}else if(!TextUtils.isEmpty(contentImageHref)){
	        	imageviewThumbnail.setVisibility(View.VISIBLE);
	        	mImageLoader.displayImage(contentImageHref, imageviewThumbnail, options);
			}
	        
			TextView textviewTitle = (TextView) view.findViewById(R.id.article_gridview_item_title);
			String title = cursor.getString(cursor.getColumnIndex("title"));
			// A null title clears the text view, which may hold a recycled row's title.
			if(title instanceof String){
				textviewTitle.setText(title);				
			}else{
				textviewTitle.setText("");
			}
		}	
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the grid adds the returned view itself.
		return mLayoutInflater.inflate(R.layout.article_gridview_item, parent, false);
	}
}
