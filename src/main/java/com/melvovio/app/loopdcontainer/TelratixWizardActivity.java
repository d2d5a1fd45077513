/*
 * Runs a two-page onboarding pager. Page 0 asks for location permissions and page 1 opens
 * TelratixAccessCodeActivity and closes this screen. A row of marker images, one per page, sits in
 * the "pager" layout: setupPager builds it, and onPageSelected marks the current page active. A
 * granted permission result moves the pager to page 1. next(View) also steps forward, and on the
 * last page it opens events through EventLaunchHelper instead.
 */
package com.melvovio.app.loopdcontainer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.EventLaunchHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.loopdcontainer.TelratixContainerButton;

public class TelratixWizardActivity extends TCActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private WizardPagerAdapter adapter;
    /**
     * onRequestPermissionsResult matches against this code to recognise the location request made
     * on page 0.
     */
    private int locationPermissionRequestCode = 1;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so the layout already exists while the
        // base class's onCreate runs.
        setContentView(R.layout.layout_telratix_wizard);
        super.onCreate(savedInstanceState);
        initViews();
    }

    public void initViews() {
        setupPager();
    }

    public void setupPager() {
        viewPager = (ViewPager) findViewById(R.id.viewerpager);
        adapter = new WizardPagerAdapter();
        viewPager.setAdapter(adapter);
        // This activity receives the page changes and uses them to switch the active marker.
        viewPager.setOnPageChangeListener(this);

        LinearLayout ll = (LinearLayout) findViewById(R.id.pager);
        // Clearing first keeps markers from piling up if setupPager runs again.
        ll.removeAllViews();
        // A pager with one page gets no markers; with the current count of 2, two markers are
        // added.
        if (adapter.getCount() > 1) {
            for(int i = 0; i < adapter.getCount(); i++) {
                ImageView iv = new ImageView(TelratixWizardActivity.this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // LayoutParams margins are in pixels, so the gap does not scale with screen
                // density.
                lp.leftMargin = 2;
                lp.rightMargin = 2;
                iv.setLayoutParams(lp);
                // The first marker starts active because a new pager shows item 0.
                iv.setBackgroundDrawable(getResources().getDrawable(i == 0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
                ll.addView(iv);
            }
        }
    }

    /**
     * The View parameter lets this serve as a click handler; it is not read.
     */
    public void next(View v) {
        // With 2 pages the last index is 1; there, events open with this activity's own intent,
        // and otherwise the pager moves one page forward.
        if (viewPager.getCurrentItem() == adapter.getCount()-1) {
            EventLaunchHelper.openEvents(this, getIntent());
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty if the request is cancelled. Only the first entry, coarse
        // location (listed first in the request), is checked. A denial leaves the pager on page 0.
        if (requestCode == locationPermissionRequestCode && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            viewPager.setCurrentItem(1, true);
        }
    }

    @Override public void onPageScrollStateChanged(int state) {}

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * The loop casts every child to ImageView, which holds because setupPager adds only
     * ImageViews. With no markers the loop does nothing.
     */
    @Override public void onPageSelected(int index) {
        LinearLayout ll = (LinearLayout) findViewById(R.id.pager);

        int total = ll.getChildCount();
        for(int i = 0; i < total; i++) {
            ((ImageView)ll.getChildAt(i)).setBackgroundDrawable(getResources().getDrawable(i == index ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
        }
    }

    /**
     * An inner class, so its button handlers can use the activity's pager, request code and
     * startActivity.
     */
    public class WizardPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Fixed at 2. A different count also needs matching branches in instantiateItem; the
            // markers follow getCount on their own.
            return 2;
        }

        @Override public Object instantiateItem(ViewGroup container, final int position) {
            ViewPager pager = (ViewPager) container;
            // Inflated without a parent; the view is added to the pager further down.
            final View view = View.inflate(getApplicationContext(), R.layout.telratix_container_wizard_screen, null);

            TelratixContainerButton button = view.findViewById(R.id.button);
            TextView label = view.findViewById(R.id.label);
            ImageView image = view.findViewById(R.id.image);

            if(position == 0) {
                 Localization.applyTextById(view, R.id.label, "wizard_label_allow_location");
                 Localization.applyButtonText(button, "wizard_action_allow_location");
                 image.setImageResource(R.drawable.telratix_wizard_location);
                 button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // If either location permission is missing, both are requested. If both
                        // are already granted, the pager skips straight to page 1.
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(TelratixWizardActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, locationPermissionRequestCode);
                        } else {
                            viewPager.setCurrentItem(1, true);
                        }
                    }
                });
            } else if (position == 1) {
                 Localization.applyTextById(view, R.id.label, "wizard_label_ready");
                 Localization.applyButtonText(button, "wizard_action_ready");
                 image.setImageResource(R.drawable.telratix_wizard_go);
                 button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // finish removes the wizard, so going back from the access code screen
                        // does not return here.
                        startActivity(new Intent(getApplicationContext(), TelratixAccessCodeActivity.class));
                        finish();
                    }
                });
            }

            // The pager receives the view and also gets it back as the page's key object, which
            // isViewFromObject compares by identity.
            pager.addView(view);
            return view;
        }

        @Override public boolean isViewFromObject(View view, Object object) { return view == ((View) object); }

        /**
         * Returning null means the adapter keeps no state of its own across recreation.
         */
        @Override public Parcelable saveState() { return null; }
    }
}
