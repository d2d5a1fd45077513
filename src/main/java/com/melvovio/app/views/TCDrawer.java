/*
 * DrawerLayout that treats its second child as the drawer and, while that drawer is locked open,
 * lets touches to the right of it pass through.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TCDrawer extends DrawerLayout {

    public TCDrawer(Context context) {
        super(context);
    }

    public TCDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TCDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View drawer = getChildAt(1);
        // getRawX is in screen coordinates, so with a drawer 300 pixels wide a touch at x 400 is
        // not intercepted and reaches the content.
        if(getDrawerLockMode(drawer)==LOCK_MODE_LOCKED_OPEN && ev.getRawX() > drawer.getWidth())
            return false;
        return super.onInterceptTouchEvent(ev);
    }

}
