package net.soltedex.readable;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages to the left stay opaque, and the page on the right fades in as it slides over. Example:
 * position 0.25 gives alpha 0.75.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
    	if (position < -1) { // page is way left off the screen; at -1 it is pointing directly to the page 1 to the left
        	view.setAlpha(0);
        } else if (position <= 0) { // currently viewing left 1/2 of current page.  at 0 viewing entire current page. at -.5 viewing exaclty 1/2 of current page and 1/2 of left page
        	view.setAlpha(1);
        } else if (position <= 1) { // currently viewing right 1/2 of current page. at 1 viewing entire current page.
        	view.setAlpha(1 - position); //Right page fade
        } else { // is way off the screen to the right; at 1 it is pointing directly to the page 1 to the right
            view.setAlpha(0);
        }
    }
}
