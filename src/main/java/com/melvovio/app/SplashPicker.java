package com.melvovio.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.loopdcontainer.TelratixAccessCodeActivity;
import com.melvovio.app.loopdcontainer.TelratixWizardActivity;
import com.melvovio.app.utils.DeepLinkRouter;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.database.DatabaseHelper;

public class SplashPicker extends Activity {

    @Override
    protected void onResume() {
        super.onResume();

        FormNavigator.NavigationTarget target = null;

        Intent intent = getIntent();
        if (null != intent) {
            Uri data = intent.getData();

            if (null != data) {
                String uriStr = data.toString();
                if (uriStr.startsWith("loopdevents://")) {
                    target = DeepLinkRouter.resolveDeepLink(this, uriStr);
                }
            }
        }

        if (null == target) {
            startTargetActivity(this, intent.getExtras());
        }
        else if (null == target.intent.getComponent()) {
            // a screen inside a module: the home screen opens it with FormNavigator, as a linktomodule
            intent.putExtra("linktomodule", intent.getData().toString());
            startTargetActivity(this, intent.getExtras());
        }
        else {
            // A target with an explicit component is started as-is, without the start screen.
            startActivity(target.intent);
        }

        // Finishing removes the picker from the back stack whichever route was taken.
        finish();
    }

    public static String fromRestart = "from_restart";

    public static void startTargetActivity(Activity activity, Bundle extras) {
        if (null == activity) {
            return;
        }
        Intent loginIntent;

        // In the loopdapp build, stored events or either granted location permission lead to the
        // access-code screen, and otherwise to the wizard; other builds always go to Splash.
        if (activity.getResources().getBoolean(R.bool.loopdapp)) {
            // choose the start screen depending on the stored events and the location permissions
            if (DatabaseHelper.countRows("events") > 0 ||
                    (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            ||
                            ContextCompat.checkSelfPermission(activity,
                                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                loginIntent = new Intent(activity, TelratixAccessCodeActivity.class);
            } else {
                loginIntent = new Intent(activity, TelratixWizardActivity.class);
            }
        } else {
            loginIntent = new Intent(activity, Splash.class);
        }

        Intent activityIntent = activity.getIntent();
        if (null != activityIntent) {
            // Extras passed in take precedence over the activity's own; neither is copied when the
            // activity has no intent.
            if (extras != null) {
                loginIntent.putExtras(extras);
            }
            else if (null != activityIntent.getExtras()) {
                loginIntent.putExtras(activityIntent.getExtras());
            }
        }

        activity.startActivity(loginIntent);
    }

}
