package net.soltedex.readable;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The article pager. A page wider than the screen scrolls sideways first; the pager turns the page
 * only once the web view has reached its edge.
 */
public class ArticleViewPager extends ViewPager {
	public ArticleViewPager(Context context) {
		super(context);
	}
	public ArticleViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	/**
	 * ViewPager asks this for each view under the finger. A drag by dx pixels scrolls the content
	 * the other way, hence the -dx.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (checkV && v instanceof ArticleWebView) {
			return ((ArticleWebView) v).canScrollHorizon(-dx);
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
