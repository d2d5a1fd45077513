package com.melvovio.app;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's part of Activity.navigateUpTo, which Robolectric leaves out: the nearest screen below of the up
 * intent's class (standard launch mode) finishes with every screen above it, and the up intent starts a new one.
 */
@Implements(android.app.Activity.class)
public class UpNavigation extends ShadowActivity {
    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        List<BaseActivity> stack = BaseActivity.activityStack;
        int parent = stack.lastIndexOf(realActivity) - 1;
        while (parent >= 0 && !stack.get(parent).getClass().getName().equals(upIntent.getComponent().getClassName())) {
            parent--;
        }
        if (parent < 0) {
            return false;
        }
        for (BaseActivity above : new ArrayList<>(stack.subList(parent, stack.size()))) {
            above.finish();
        }
        realActivity.startActivity(upIntent);
        return true;
    }
}
