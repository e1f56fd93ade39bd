/*
 * Feeds an expandable subscription list from database cursors. The group cursor supplies the
 * top-level rows, and for each group getChildrenCursor queries its child subscriptions by the
 * group's id, the authority and the user id. Binding reads the id, url, title, type, unread_count
 * and html_url columns, stores a Subscription in the row's tag, and styles the row with colours
 * and drawables from a Theme parsed once in the constructor. Group rows pick their icon by type:
 * feeds get a favicon from the image loader, tags with children get a toggle square that fires the
 * listener given to setOnFaviconClickListener, and types 1 and 2 get theme icons.
 */
package net.soltedex.readable;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.soltedex.readable.settings.Settings;
import net.soltedex.readable.subscription.Subscription;
import net.soltedex.readable.subscription.SubscriptionDatabase;

public class SubscriptionListViewAdapter extends CursorTreeAdapter {

	/**
	 * Favicon service prefix; each bind appends the domain that Utils.getBaseDomain derives from
	 * the row's html_url or url.
	 */
	private static final String mGoogleFaviconApiUrl = "http://s2.googleusercontent.com/s2/favicons?alt=feed&domain=";

	private Context mContext;
	private Theme mTheme;
	private LayoutInflater mLayoutInflater;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayImageOptions;
	private String mUserId;
	/**
	 * Read by bindGroupView at bind time, so rows bound before setOnFaviconClickListener runs keep
	 * whatever value was current then.
	 */
	private View.OnClickListener mOnFaviconClickListener;

	public SubscriptionListViewAdapter(Cursor cursor, Context context) {
		// The false argument turns off automatic requery by the base adapter. The theme and user
		// id below are read once here, so later changes to either are not seen by this instance.
		super(cursor, context, false);
		mContext = context;
		mTheme = new Theme();
		mTheme.parse(context);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = ImageLoader.getInstance();
		mUserId = Settings.getUserId(context);
		// resetViewBeforeLoading clears a recycled ImageView before its new image arrives, and the
		// caches keep favicons in memory and on disc. RGB_565 stores 2 bytes per pixel instead of
		// 4 and has no alpha channel.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		// The instanceof test is false only for a null cursor, so a null cursor leaves the view
		// unbound.
		if (cursor instanceof Cursor) {
			// set child subscription object
			String id = cursor.getString(cursor.getColumnIndex("id"));
			String url = cursor.getString(cursor.getColumnIndex("url"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
	    	int type = cursor.getInt(cursor.getColumnIndex("type"));
	    	// Only type, id, url and title are filled; the other six constructor arguments are
	    	// null, so code that reads this tag cannot rely on them.
	    	view.setTag(new Subscription(type, id, url, title, null, null, null, null, null, null));
			// set title
			TextView title_textview = (TextView) view.findViewById(R.id.child_subscription_listview_item_title);
			title_textview.setText(title);
			title_textview.setTextColor(mTheme.getTextPrimaryColor());
			// set unread count
			TextView unread_count_textview = (TextView) view.findViewById(R.id.child_subscription_listview_item_unread_count);
	        // An empty or missing count shows "-", "0" shows nothing, and any other value is shown
	        // as is, so "12" shows 12. Unlike the group row, this view stays visible in all three
	        // cases.
	        String unread_count = cursor.getString(cursor.getColumnIndex("unread_count"));
	        if (TextUtils.isEmpty(unread_count)) {
	        	unread_count_textview.setText("-");
	        }
	        else if (unread_count.equals("0")) {
	        	unread_count_textview.setText("");
	        }
	        else {
	        	unread_count_textview.setText(unread_count);
	        }
	        unread_count_textview.setTextColor(mTheme.getTextPrimaryColor());
			// set favicon
	        ImageView favicon_view = (ImageView) view.findViewById(R.id.child_subscription_listview_item_favicon);
	        // Cleared first so a recycled row shows no stale favicon. If both html_url and url are
	        // empty, no image is loaded and the view keeps its previous visibility.
	        favicon_view.setImageBitmap(null);
	        String html_url = cursor.getString(cursor.getColumnIndex("html_url"));
	        // use html_url if exist
			if (!TextUtils.isEmpty(html_url)) {
				favicon_view.setVisibility(View.VISIBLE);
				mImageLoader.displayImage(mGoogleFaviconApiUrl + Utils.getBaseDomain(html_url), favicon_view, mDisplayImageOptions);
			}
			// use url if html_url is empty
			else if (!TextUtils.isEmpty(url)) {
				favicon_view.setVisibility(View.VISIBLE);
				mImageLoader.displayImage(mGoogleFaviconApiUrl + Utils.getBaseDomain(url), favicon_view, mDisplayImageOptions);
			}
			// set selector
	        LinearLayout list_item_layout = (LinearLayout) view.findViewById(R.id.child_subscription_listview_item_layout);
	        // Reapplied on every bind so a recycled row always carries this adapter's theme
	        // selector.
	        list_item_layout.setBackgroundResource(mTheme.getSubscriptionListViewChildItemSelector());
		}
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		if (cursor instanceof Cursor) {
			// set group subscription object
			String id = cursor.getString(cursor.getColumnIndex("id"));
			String url = cursor.getString(cursor.getColumnIndex("url"));
	    	// Type picks the title source: types 1 and 2 ignore the title column and use string
	    	// resources, and every other type uses the column.
	    	int type = cursor.getInt(cursor.getColumnIndex("type"));
	    	String title;
	    	// type 1: reading list, type 2: starred
	    	if (type == 1) {
	    		title = context.getString(R.string.subscription_reading_list_name);
	    	}
	    	else if (type == 2) {
	    		title = context.getString(R.string.subscription_starred_name);
	    	}
	    	else {
	    		title = cursor.getString(cursor.getColumnIndex("title"));
	    	}
	    	view.setTag(new Subscription(type, id, url, title, null, null, null, null, null, null));
			// set title
			TextView title_textview = (TextView) view.findViewById(R.id.group_subscription_listview_item_title);
			title_textview.setText(title);
			title_textview.setTextColor(mTheme.getTextPrimaryColor());
			// set unread count
			TextView unread_count_textview = (TextView) view.findViewById(R.id.group_subscription_listview_item_unread_count);
	        // Visibility is set in every branch because a recycled row may arrive GONE. For
	        // example, "0" hides the view, an empty value shows "-", and "5" shows 5.
	        String unread_count = cursor.getString(cursor.getColumnIndex("unread_count"));
	        if (TextUtils.isEmpty(unread_count)) {
		        unread_count_textview.setVisibility(View.VISIBLE);
	        	unread_count_textview.setText("-");
	        }
	        else if (unread_count.equals("0")) {
		        unread_count_textview.setVisibility(View.GONE);
	        	unread_count_textview.setText("");
	        }
	        else {
		        unread_count_textview.setVisibility(View.VISIBLE);
	        	unread_count_textview.setText(unread_count);
	        }
	        unread_count_textview.setTextColor(mTheme.getTextPrimaryColor());
			// set favicon with click event
	        ImageView favicon_view = (ImageView) view.findViewById(R.id.group_subscription_listview_item_favicon);
	        favicon_view.setImageBitmap(null);
	        // The group's cursor position. A tag square with children stores it as its tag, so the
	        // click listener can get the tapped group from the view it receives.
	        int position = cursor.getPosition();
	        String html_url = cursor.getString(cursor.getColumnIndex("html_url"));
	        SquareLayoutForListView square_layout = (SquareLayoutForListView) view.findViewById(R.id.group_subscription_listview_item_square_layout);
	        // type 9: feed subscription
	        if (type == 9) {
	        	// A recycled tag row may have left its expander set on the square.
	        	square_layout.setOnClickListener(null);
	        	square_layout.setClickable(false);
	        	// The transparent background removes any tag selector left on a recycled row.
	        	square_layout.setBackgroundResource(android.R.color.transparent);
		        // use html_url if exist
				if (!TextUtils.isEmpty(html_url)) {
			        square_layout.setClickable(false);
			        favicon_view.setVisibility(View.VISIBLE);
					mImageLoader.displayImage(mGoogleFaviconApiUrl + Utils.getBaseDomain(html_url), favicon_view, mDisplayImageOptions);
				}
				// use url if html_url is empty
				else if (!TextUtils.isEmpty(url)) {
			        square_layout.setClickable(false);
			        favicon_view.setVisibility(View.VISIBLE);
					mImageLoader.displayImage(mGoogleFaviconApiUrl + Utils.getBaseDomain(url), favicon_view, mDisplayImageOptions);
				}
	        }
	        // type 3: tag
	        else if (type == 3) {
	        	// getChildrenCount asks the base adapter, which gets the group's children through
	        	// getChildrenCursor when it does not already hold them. A tag with no children
	        	// shows the plain tag icon and no toggle.
	        	if (getChildrenCount(cursor.getPosition()) > 0) {
		        	if (isExpanded) {
		        		favicon_view.setImageResource(mTheme.getSubscriptionListViewExpandIcon());
		        	}
		        	else {
		        		favicon_view.setImageResource(mTheme.getSubscriptionListViewCollapseIcon());
		        	}
		        	// Clickable but not focusable, so the square takes taps while the row itself
		        	// can still receive list item clicks.
		        	square_layout.setClickable(true);
			        square_layout.setFocusable(false);
			        square_layout.setFocusableInTouchMode(false);
		        	square_layout.setTag(position);
		        	square_layout.setBackgroundResource(mTheme.getSubscriptionListViewSquareLayoutSelector());
		        	square_layout.setOnClickListener(mOnFaviconClickListener);
	        	}
	        	else {
		        	favicon_view.setImageResource(mTheme.getSubscriptionListViewTagIcon());
			        square_layout.setClickable(false);
			        square_layout.setFocusable(false);
			        square_layout.setFocusableInTouchMode(false);
		        	square_layout.setBackgroundResource(android.R.color.transparent);
		        	square_layout.setOnClickListener(null);
	        	}
	        }
	        else {
			    // Types 1 and 2 get their own icons. Any other type that is not 3 or 9 shows no
			    // image, because the favicon was cleared above.
			    if (type == 1) {
	                favicon_view.setImageResource(mTheme.getSubscriptionListViewAllItemsIcon());
	            }
			    else if (type == 2) {
	                favicon_view.setImageResource(mTheme.getSubscriptionListViewStarredIcon());
	            }
		        square_layout.setClickable(false);
		        square_layout.setFocusable(false);
		        square_layout.setFocusableInTouchMode(false);
	        	square_layout.setBackgroundResource(android.R.color.transparent);
	        	square_layout.setOnClickListener(null);
	        }
	        // Kept unfocusable for the same reason as the square, so the whole row stays clickable
	        // as a list item.
	        favicon_view.setFocusable(false);
			// set selector
	        LinearLayout list_item_layout = (LinearLayout) view.findViewById(R.id.group_subscription_listview_item_layout);
	        list_item_layout.setBackgroundResource(mTheme.getSubscriptionListViewGroupItemSelector());
		}
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// The authority is read from Settings on every call, while the user id was cached at
		// construction. The group's id column selects which child subscriptions are returned.
		String authority = Settings.getAuthority(mContext);
		String groupSubscriptionId = groupCursor.getString(groupCursor.getColumnIndex("id"));
		return SubscriptionDatabase.getChildSubscriptions(mContext, groupSubscriptionId, authority, mUserId);
	}

	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		// attachToRoot is false because the list view adds the returned row itself. Passing the
		// parent still lets the layout params of the XML root apply.
		return mLayoutInflater.inflate(R.layout.subscription_listview_child_item, parent, false);
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		return mLayoutInflater.inflate(R.layout.subscription_listview_group_item, parent, false);
	}

	/**
	 * The base adapter's collapse handling would release the group's children cursor. Overriding
	 * it with an empty body keeps child cursors open after a group collapses.
	 */
	@Override
	public void onGroupCollapsed(final int groupPosition) {
	}

	@Override
	public void onGroupExpanded(final int groupPosition) {
	}

	/**
	 * Must be set before group rows are bound, or followed by a rebind, for tag squares to use it.
	 * A null listener leaves tag squares clickable with no action.
	 */
	public void setOnFaviconClickListener(View.OnClickListener onClickListener) {
		mOnFaviconClickListener = onClickListener;
	}

}
