/*
 * Hosts one content fragment in R.id.contentbox1, built by FormNavigator from the launch intent
 * when it carries a "clazz" extra, plus an ad fragment in R.id.ads that is re-placed on each
 * resume unless ads are hidden. Back presses, activity results and permission results are routed
 * to whichever fragment currently sits in contentbox1. Fragments on the back stack pass results to
 * one another through setPendingResult and onBackStackChanged, using a requestCode read from
 * fragment arguments. A static list records every live instance, added in onCreate and removed in
 * onDestroy.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.view.WindowManager;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.modules.launcher.AdLauncherFragment;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.InterestsComponent;

import java.util.ArrayList;

public class BaseActivity extends TCActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Back-stack depth that separates a push from a return; it starts at 0, so any entry on the
     * stack counts as a fragment waiting for a result.
     */
    private int backStackBaseCount;
    /**
     * Request code taken from the arguments of the fragment on top, later handed back with the
     * pending result when the stack returns to its base depth.
     */
    private int requestCode;

    /**
     * Result code saved by setPendingResult; -1 after delivery marks that nothing is pending.
     */
    private int pendingResultCode;
    private Intent pendingResultData;

    protected AdLauncherFragment launcherFragment;

    /**
     * The BaseActivity instances alive now, oldest first.
     */
    public static ArrayList<BaseActivity> activityStack = new ArrayList<BaseActivity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The soft-input mode is applied before super.onCreate and setContentView, so the window
        // is configured before any content is laid out.
        if (getIntent().hasExtra("adjustResize")) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        super.onCreate(savedInstanceState);
        activityStack.add(this);
        setContentView(R.layout.activity_base);

        ViewCompat.setImportantForAccessibility(getWindow().getDecorView(),
                ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);


        if (null == launcherFragment || launcherFragment.isHidden() || launcherFragment.isDetached())
            launcherFragment = AdLauncherFragment.newInstance();

        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(this);

        // Only an intent carrying "clazz" gets a content fragment; without it, contentbox1 stays
        // empty and the back, result and permission routing below finds no fragment there.
        if (getIntent().hasExtra("clazz")) {
            if (fm != null) {
                FragmentTransaction ft = fm.beginTransaction();
                if (ft != null) {
                    if (findViewById(R.id.contentbox1) != null) {
                        ft.replace(R.id.contentbox1, FormNavigator.createFragment(this, getIntent())).commit();
                    }
                }
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this as the application's current activity while resumed; onPause clears it
        // again.
        TCApplication.setActivity(this);
        if (getIntent().hasExtra("clazz")) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                FragmentTransaction ft = fm.beginTransaction();
                if (ft != null) {
                    // The ad fragment is replaced on every resume, and commitAllowingStateLoss
                    // lets the commit go through even if instance state was already saved.
                    if (!InterestsComponent.shouldHideAds()) {
                        if (null == launcherFragment || launcherFragment.isHidden() || launcherFragment.isDetached())
                            launcherFragment = AdLauncherFragment.newInstance();
                        ft.replace(R.id.ads, launcherFragment).commitAllowingStateLoss();

                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        TCApplication.clearActivity();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        Fragment currentFragment = (fm.findFragmentById(R.id.contentbox1));

        // The fragment consumes the back press only when handleBackPressed returns true; otherwise
        // the default behaviour pops the back stack or finishes the activity.
        if (!(currentFragment instanceof BaseFragment) || !Boolean.valueOf(((BaseFragment) currentFragment).handleBackPressed())) {
            super.onBackPressed();
        }
    }

    /**
     * Sets the activity result and also keeps a copy, so onBackStackChanged can deliver it to the
     * fragment revealed when the current one is popped.
     */
    public void setPendingResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        pendingResultCode = resultCode;
        pendingResultData = data;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.contentbox1); // NOT SAFE, maybe not the active fragment

        if (f != null) {   // make sure that the fragment is not null
            f.onActivityResult(requestCode, resultCode, data);
        }


        // Result codes 245 and 415 are passed up unchanged and this activity finishes, so a chain
        // of these activities started for result closes one after another.
        if (resultCode == 245) {
            setResult(245, data);
            finish();
        } else if (resultCode == 415) {
            setResult(415, data);
            finish();
        }

    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.contentbox1);

        // For example, fragment A pushes B whose arguments hold requestCode 7, so requestCode
        // becomes 7. B then calls setPendingResult(RESULT_OK, data) and pops, the count falls back
        // to 0, A receives onActivityResult(7, RESULT_OK, data), and requestCode is then reset
        // from A's arguments.
        if (getSupportFragmentManager().getBackStackEntryCount() > backStackBaseCount) {
            requestCode = currentFragment.getArguments().getInt("requestCode"); // store the requestcode for the fragment that waits for the result
        } else {
            // handle the result locally
            if (pendingResultCode != -1 || pendingResultData != null) {
                currentFragment.onActivityResult(requestCode, pendingResultCode, pendingResultData);
            }

            pendingResultCode = -1;
            pendingResultData = null;

            requestCode = currentFragment.getArguments().getInt("requestCode"); // store the requestcode for the fragment that waits for the result
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Permission results reach only the fragment in contentbox1, not any other fragment on the
        // back stack.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.contentbox1);
        if (currentFragment != null) {
            currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public AdLauncherFragment getLauncherFragment() {
        return launcherFragment;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing this instance keeps activityStack limited to live activities.
        activityStack.remove(this);
        launcherFragment = null;
    }
}
