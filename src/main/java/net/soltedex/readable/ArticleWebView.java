/*
 * WebView subclass that adds a horizontal scroll-limit check and a way to re-run scroll-change
 * handling without moving the view.
 */
package net.soltedex.readable;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ArticleWebView extends WebView {
	public ArticleWebView(Context context) {
		super(context);
	}
	public ArticleWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	/**
	 * スクロールできるか？
	 */
	public boolean canScrollHorizon(int direction) {
		int offset     = computeHorizontalScrollOffset();
		// Scrollable distance is the total width minus the visible width; a range of 1000 and an
		// extent of 400 give 600, so scrolling right stays possible while the offset is below 599.
		int range      = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
		if (range == 0) {
			return false;
		} else {
			if (direction < 0) {
				return offset > 0;
			} else {
				return offset < range-1;
			}
		}
	}
	public void applyAfterMoveFix()
	{
		onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
	}
}
