/*
 * A LinearLayout that does not become pressed while its parent is pressed, so pressing a row does
 * not also highlight this child.
 */
package net.soltedex.readable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SquareLayoutForListView extends LinearLayout {

    public SquareLayoutForListView(Context context) {
        super(context);
    }

    public SquareLayoutForListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayoutForListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
    @Override
    public void setPressed(boolean pressed) {
        // setPressed(false) always passes through, so the child can still clear its pressed state.
        if(pressed && (getParent() instanceof View) && ((View)getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }
	
}
