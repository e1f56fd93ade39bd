/*
 * Turns the user's stored theme and font-size choices into style resource ids, and reads colours
 * and drawable ids from whatever theme a context currently has. The static methods only pass
 * values to and from Settings and pick a style from those two ids. An instance is filled by one
 * parse call, which resolves each attribute against the context's theme and caches the result. The
 * getters then return those cached values, and give 0 or null if parse has never run. Colours are
 * kept both as ints and as text forms.
 */
package net.soltedex.readable;

import android.content.Context;
import android.util.TypedValue;

import net.soltedex.readable.settings.Settings;

public class Theme {

	// Attribute values
	private
	int mWindowBackgroundColor, mPopupBackgroundColor;
	/**
	 * Text forms of the two background colours, built in parse. The rgb form looks like "rgb(48,
	 * 48, 48)", and the hex form is what Utils.toHex returns for the same red, green and blue.
	 * Neither form keeps the alpha byte.
	 */
	private
	String mWindowBackgroundRgbColor, mWindowBackgroundHexColor,
		mPopupBackgroundRgbColor, mPopupBackgroundHexColor;
	private
	int mTextPrimaryColor;
	private
	String mTextPrimaryRgbColor, mTextPrimaryHexColor;
	private
	int mTextSecondaryColor;
	private
	String mTextSecondaryRgbColor, mTextSecondaryHexColor;
	/**
	 * The divider is a colour int. The selectors are drawable resource ids, not colours, and are
	 * passed to setBackgroundResource by callers such as the subscription adapter.
	 */
	private
	int mDividerColor, mArticleListViewReadItemSelector, mArticleListViewUnreadItemSelector,
		mSubscriptionListViewGroupItemSelector, mSubscriptionListViewChildItemSelector,
		mSubscriptionListViewSquareLayoutSelector;
	/**
	 * Drawable resource ids for icons, used with setImageResource.
	 */
	private
	int mDrawerIcon, mSubscriptionListViewAllItemsIcon, mSubscriptionListViewStarredIcon,
		mSubscriptionListViewExpandIcon, mSubscriptionListViewCollapseIcon, mSubscriptionListViewTagIcon,
		mArticleListViewStarredIcon, mArticleListViewStarredOnIcon,
		mSearchFeedListViewAddIcon;

	// Theme values
	public static final int THEME_DARK = 0, THEME_LIGHT = 1;

	// Font size values
	public static final int FONT_SIZE_SMALL = 0, FONT_SIZE_MEDIUM = 1, FONT_SIZE_LARGE = 2;

	// Get theme id
	public static int getTheme(Context context) {
		// Both ids are stored and read only through Settings; the class keeps no static copy, so
		// each call reads the current setting.
		return Settings.getTheme(context);
	}

	// Get font size id
	public static int getFontSize(Context context) {
		return Settings.getFontSize(context);
	}

	// Get theme resource id
	public static int getCurrentThemeResourceId(Context context) {
        // Any theme value other than THEME_LIGHT gives a dark style, and any font size other than
        // SMALL or LARGE gives medium. For example, theme 1 with size 2 gives the light large-font
        // style, and theme 0 with size 5 gives the dark medium one.
        int theme = Settings.getTheme(context);
        int font_size = Settings.getFontSize(context);
		if (theme == Theme.THEME_LIGHT) {
			return (font_size == Theme.FONT_SIZE_SMALL) ? R.style.Theme_Readable_Light_SmallFont :
			    (font_size == Theme.FONT_SIZE_LARGE) ? R.style.Theme_Readable_Light_LargeFont : R.style.Theme_Readable_Light_MediumFont;
		}
		else {
			return (font_size == Theme.FONT_SIZE_SMALL) ? R.style.Theme_Readable_Dark_SmallFont :
				(font_size == Theme.FONT_SIZE_LARGE) ? R.style.Theme_Readable_Dark_LargeFont : R.style.Theme_Readable_Dark_MediumlFont;
		}
	}

	// Get translucent theme resource id
	public static int getTranslucentThemeResourceId(Context context) {
        int theme = Settings.getTheme(context);
		// Font size plays no part here; the only choice is light versus anything else.
		return (theme == Theme.THEME_LIGHT) ? R.style.Theme_Readable_Translucent_Light : R.style.Theme_Readable_Translucent_Dark;
	}

	// Set theme id
	public static void setTheme(Context context, int theme) {
		// Only stores the value. Theme instances that have already been parsed keep their cached
		// colours and ids until parse runs again.
		Settings.setTheme(context, theme);
	}

	// Set font size id
	public static void setFontSize(Context context, int font_size_id) {
		Settings.setFontSize(context, font_size_id);
	}

	// Parse attribute values
	public void parse(Context context) {
		// One TypedValue is reused for every attribute. Passing true to resolveAttribute follows
		// references, so resourceId names the final colour or drawable resource.
		TypedValue typed_value = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.windowBackground, typed_value, true);
		// getColor looks up typed_value.resourceId as a colour resource, so this step needs the
		// theme's windowBackground to resolve to a colour resource.
		mWindowBackgroundColor = context.getResources().getColor(typed_value.resourceId);
		// Worked example: a colour of 0xFF303030 splits into red, green and blue of 48 each, which
		// gives "rgb(48, 48, 48)" and drops the alpha byte.
		String red = String.valueOf(android.graphics.Color.red(mWindowBackgroundColor));
		String green = String.valueOf(android.graphics.Color.green(mWindowBackgroundColor));
		String blue = String.valueOf(android.graphics.Color.blue(mWindowBackgroundColor));
		mWindowBackgroundRgbColor = "rgb(" + red + ", " + green + ", " + blue + ")";
		mWindowBackgroundHexColor = Utils.toHex(android.graphics.Color.red(mWindowBackgroundColor),
				android.graphics.Color.green(mWindowBackgroundColor), android.graphics.Color.blue(mWindowBackgroundColor));
		// The popup, primary text and secondary text colours follow the same three steps: resolve
		// the attribute, read the int, then build the rgb and hex strings from its channels.
		context.getTheme().resolveAttribute(R.attr.popup_background_color, typed_value, true);
		mPopupBackgroundColor = context.getResources().getColor(typed_value.resourceId);
		red = String.valueOf(android.graphics.Color.red(mPopupBackgroundColor));
		green = String.valueOf(android.graphics.Color.green(mPopupBackgroundColor));
		blue = String.valueOf(android.graphics.Color.blue(mPopupBackgroundColor));
		mPopupBackgroundRgbColor = "rgb(" + red + ", " + green + ", " + blue + ")";
		mPopupBackgroundHexColor = Utils.toHex(android.graphics.Color.red(mPopupBackgroundColor),
				android.graphics.Color.green(mPopupBackgroundColor), android.graphics.Color.blue(mPopupBackgroundColor));
		context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typed_value, true);
		mTextPrimaryColor = context.getResources().getColor(typed_value.resourceId);
		red = String.valueOf(android.graphics.Color.red(mTextPrimaryColor));
		green = String.valueOf(android.graphics.Color.green(mTextPrimaryColor));
		blue = String.valueOf(android.graphics.Color.blue(mTextPrimaryColor));
		mTextPrimaryRgbColor = "rgb(" + red + ", " + green + ", " + blue + ")";
		mTextPrimaryHexColor = Utils.toHex(android.graphics.Color.red(mTextPrimaryColor),
				android.graphics.Color.green(mTextPrimaryColor), android.graphics.Color.blue(mTextPrimaryColor));
		context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, typed_value, true);
		mTextSecondaryColor = context.getResources().getColor(typed_value.resourceId);
		red = String.valueOf(android.graphics.Color.red(mTextSecondaryColor));
		green = String.valueOf(android.graphics.Color.green(mTextSecondaryColor));
		blue = String.valueOf(android.graphics.Color.blue(mTextSecondaryColor));
		mTextSecondaryRgbColor = "rgb(" + red + ", " + green + ", " + blue + ")";
		mTextSecondaryHexColor = Utils.toHex(android.graphics.Color.red(mTextSecondaryColor),
				android.graphics.Color.green(mTextSecondaryColor), android.graphics.Color.blue(mTextSecondaryColor));
		// The divider is the last value read as a colour. The remaining attributes store
		// typed_value.resourceId directly, so those fields hold resource ids rather than loaded
		// drawables.
		context.getTheme().resolveAttribute(R.attr.divider_color, typed_value, true);
		mDividerColor = context.getResources().getColor(typed_value.resourceId);
		context.getTheme().resolveAttribute(R.attr.article_listview_read_item_selector, typed_value, true);
		mArticleListViewReadItemSelector = typed_value.resourceId;
		context.getTheme().resolveAttribute(R.attr.article_listview_unread_item_selector, typed_value, true);
		mArticleListViewUnreadItemSelector = typed_value.resourceId;
		context.getTheme().resolveAttribute(R.attr.subscription_listview_group_item_selector, typed_value, true);
		mSubscriptionListViewGroupItemSelector = typed_value.resourceId;
		context.getTheme().resolveAttribute(R.attr.subscription_listview_child_item_selector, typed_value, true);
		mSubscriptionListViewChildItemSelector = typed_value.resourceId;
		context.getTheme().resolveAttribute(R.attr.subscription_listview_square_layout_selector, typed_value, true);
		mSubscriptionListViewSquareLayoutSelector = typed_value.resourceId;
		// Icon ids follow. The order does not matter, because each call overwrites typed_value
		// before its field is set.
		context.getTheme().resolveAttribute(R.attr.drawer_icon, typed_value, true);
		mDrawerIcon = typed_value.resourceId;
		context.getTheme().resolveAttribute(R.attr.subscription_listview_all_items_icon, typed_value, true);
		mSubscriptionListViewAllItemsIcon = typed_value.resourceId;
		context.getTheme().resolveAttribute(R.attr.subscription_listview_starred_icon, typed_value, true);
		mSubscriptionListViewStarredIcon = typed_value.resourceId;
		context.getTheme().resolveAttribute(R.attr.subscription_listview_expand_icon, typed_value, true);
		mSubscriptionListViewExpandIcon = typed_value.resourceId;
		context.getTheme().resolveAttribute(R.attr.subscription_listview_collapse_icon, typed_value, true);
		mSubscriptionListViewCollapseIcon = typed_value.resourceId;
		context.getTheme().resolveAttribute(R.attr.subscription_listview_tag_icon, typed_value, true);
		mSubscriptionListViewTagIcon = typed_value.resourceId;
		context.getTheme().resolveAttribute(R.attr.search_feed_listview_add_icon, typed_value, true);
		mSearchFeedListViewAddIcon = typed_value.resourceId;
		context.getTheme().resolveAttribute(R.attr.article_listview_starred_icon, typed_value, true);
		mArticleListViewStarredIcon = typed_value.resourceId;
		context.getTheme().resolveAttribute(R.attr.article_listview_starred_on_icon, typed_value, true);
		mArticleListViewStarredOnIcon = typed_value.resourceId;
	}

	// Attribute value Getters
	public int getWindowBackgroundColor() {
		return mWindowBackgroundColor;
	}
	/**
	 * Until parse has run, the string getters return null and the int getters return 0, which as a
	 * resource id means no resource.
	 */
	public String getWindowBackgroundRgbColor() {
		return mWindowBackgroundRgbColor;
	}
	public String getWindowBackgroundHexColor() {
		return mWindowBackgroundHexColor;
	}
	public int getPopupBackgroundColor() {
		return mPopupBackgroundColor;
	}
	public String getPopupBackgroundRgbColor() {
		return mPopupBackgroundRgbColor;
	}
	public String getPopupBackgroundHexColor() {
		return mPopupBackgroundHexColor;
	}
	public int getTextPrimaryColor() {
		return mTextPrimaryColor;
	}
	public String getTextPrimaryRgbColor() {
		return mTextPrimaryRgbColor;
	}
	public String getTextPrimaryHexColor() {
		return mTextPrimaryHexColor;
	}
	public int getTextSecondaryColor() {
		return mTextSecondaryColor;
	}
	public String getTextSecondaryRgbColor() {
		return mTextSecondaryRgbColor;
	}
	public String getTextSecondaryHexColor() {
		return mTextSecondaryHexColor;
	}
	public int getDividerColor() {
		return mDividerColor;
	}
	/**
	 * The selector getters return drawable resource ids for setBackgroundResource; the
	 * subscription adapter applies its group, child and square selectors this way.
	 */
	public int getArticleListViewReadItemSelector() {
		return mArticleListViewReadItemSelector;
	}
	public int getArticleListViewUnreadItemSelector() {
		return mArticleListViewUnreadItemSelector;
	}
	public int getSubscriptionListViewGroupItemSelector() {
		return mSubscriptionListViewGroupItemSelector;
	}
	public int getSubscriptionListViewChildItemSelector() {
		return mSubscriptionListViewChildItemSelector;
	}
	public int getSubscriptionListViewSquareLayoutSelector() {
		return mSubscriptionListViewSquareLayoutSelector;
	}
	/**
	 * The icon getters likewise return drawable resource ids. For example,
	 * getSubscriptionListViewTagIcon feeds setImageResource for tag rows that have no children.
	 */
	public int getDrawerIcon() {
		return mDrawerIcon;
	}
	public int getSubscriptionListViewAllItemsIcon() {
		return mSubscriptionListViewAllItemsIcon;
	}
	public int getSubscriptionListViewStarredIcon() {
		return mSubscriptionListViewStarredIcon;
	}
	public int getSubscriptionListViewExpandIcon() {
		return mSubscriptionListViewExpandIcon;
	}
	public int getSubscriptionListViewCollapseIcon() {
		return mSubscriptionListViewCollapseIcon;
	}
	public int getSubscriptionListViewTagIcon() {
		return mSubscriptionListViewTagIcon;
	}
	public int getArticleListViewStarredIcon() {
		return mArticleListViewStarredIcon;
	}
	public int getArticleListViewStarredOnIcon() {
		return mArticleListViewStarredOnIcon;
	}
	/**
	 * Comes from the search_feed_listview_add_icon attribute. Like every getter here, it returns
	 * the value cached by the last parse and does not read the theme again.
	 */
	public int getSearchFeedListViewAddIcon() {
		return mSearchFeedListViewAddIcon;
	}

}
