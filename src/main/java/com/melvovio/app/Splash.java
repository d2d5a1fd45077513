/*
 * Shows a splash image, asks for location permission, and waits for "<package>.update" broadcasts
 * from UpdateService to decide the next screen. A broadcast that arrives while the permission
 * dialog is open is stored, then replayed from onRequestPermissionsResult. Depending on its
 * extras, a broadcast either sets the updating flag, starts proceedToNext, or opens Login.
 * proceedToNext may show an event-specific image for 3 s, then posts to a main-thread Handler that
 * opens the events or shows the "unable to connect" view. Without a network, cached data leads to
 * proceedToNext after 3 s, and no cached data shows that view straight away.
 */
package com.melvovio.app;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.service.UpdateService;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AppUtils;
import com.melvovio.app.utils.EventLaunchHelper;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.image.ImageLoader;
import com.melvovio.app.utils.locale.Localization;

public class Splash extends TCActivity {

    private final int permissionRequestCode = 244;

    private BroadcastReceiver updateReceiver;
    /**
     * Last broadcast received, kept so it can be replayed once the permission answer arrives.
     */
    private Intent pendingIntent;
    private boolean waitingForPermission;
    private boolean gotBroadcast;
    /**
     * Becomes true from an "updatingEvent" broadcast or from proceedToNext itself; while it is
     * true, proceedToNext does nothing.
     */
    private boolean updating = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reloads the image so tablets switch between their landscape and portrait drawables.
        updateSplashImage();
        super.onConfigurationChanged(newConfig);
    }

    public void updateSplashImage() {
        ImageView imgView = (ImageView
                ) findViewById(R.id.splash);
        if (AppUtils.isTablet(getApplicationContext())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                imgView.setImageResource(R.drawable.splash_tablet_landscape);
            } else {
                imgView.setImageResource(R.drawable.splash_tablet_portrait);
            }
        } else {
            imgView.setImageResource(R.drawable.splash);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before updateSplashImage, which looks up R.id.splash.
        setContentView(R.layout.splash);

        updateSplashImage();

        super.onCreate(savedInstanceState);

        ViewStyler.apply((Activity) this);

        Localization.applyTextById(findViewById(R.id.loading_bar), R.id.splashloading, "general_alert_message_loading");
        Localization.applyTextById(findViewById(R.id.unable), R.id.unable_to_connect_label, "splash_label_unable_to_connect");

        // If either location permission is missing, both are requested, and broadcast handling is
        // deferred until the answer comes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    permissionRequestCode
            );
            waitingForPermission = true;
        }

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The intent is stored even while waiting, so the replay later sees the latest
                // broadcast.
                pendingIntent = intent;
                gotBroadcast = true;


                if (!waitingForPermission) {

                    // A broadcast carrying "updatingEvent" only updates the flag; any other
                    // broadcast either continues with proceedToNext ("startnext") or opens Login,
                    // copying the "loginintent" and "isPincode" flags.
                    boolean tmp = intent.getBooleanExtra("updatingEvent", false);
                    if (intent.hasExtra("updatingEvent")) {
                        updating = tmp;
                    } else {
                        if (intent.getBooleanExtra("startnext", false)) {
                            proceedToNext();
                        } else {
                            Intent i = Login.createIntent(Splash.this);
                            i.putExtra("homebutton", intent.getBooleanExtra("loginintent", false));
                            i.putExtra("isPincode", intent.getBooleanExtra("isPincode", false));
                            startActivity(i);
                            finish();
                        }
                    }
                }

            }
        };
        // The action is the package name plus ".update", matching the broadcasts handled above.
        registerReceiver(updateReceiver, new IntentFilter(getPackageName() + ".update"));

        startUpdateOrLoad();
    }

    @Override
    protected void onDestroy() {
        if (updateReceiver != null) {
            // Unregistering throws IllegalArgumentException if the receiver is no longer
            // registered; it is only printed, so onDestroy still completes.
            try {
                unregisterReceiver(updateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    private void startUpdateOrLoad() {
        // With no events, or an app row without "apptypeid", data must be downloaded, so being
        // offline shows the "unable to connect" view. With cached data, being offline instead
        // waits 3 s and continues with what is stored.
        int events = DatabaseHelper.countRows("events");
        DataRow app = DatabaseHelper.queryFirst("app", "id", AppConfig.appId);
        if (events == 0 || !app.has("apptypeid")) {

            if (AppUtils.isOnline(getApplicationContext())) {
                startService(new Intent(Splash.this, UpdateService.class));
            } else {
                findViewById(R.id.unable).setVisibility(View.VISIBLE);
            }

        } else {
            if (AppUtils.isOnline(getApplicationContext())) {
                startService(new Intent(Splash.this, UpdateService.class));
            } else {
                delayThread.start();
            }
        }

    }

    /**
     * Waits 3 s on a background thread before proceedToNext, used only on the offline path with
     * cached data.
     */
    Thread delayThread = new Thread() {
        public void run() {
            try {
                Thread.sleep(3000);
                proceedToNext();
            } catch (InterruptedException e) {
            }
        }
    };

    /**
     * Created during construction on the main thread, so handleMessage runs there and can touch
     * views and start activities.
     */
    private Handler nextHandler = new Handler() {

        public void handleMessage(Message m) {
            try {
                DataRow app = DatabaseHelper.queryFirst("app", "id", AppConfig.appId);
                // Events open only once the app row has an "apptypeid"; otherwise the "unable to
                // connect" view appears.
                if (app.has("apptypeid")) {
                    EventLaunchHelper.openEvents(Splash.this, getIntent());
                } else {
                    findViewById(R.id.unable).setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void proceedToNext() {
        if (!updating) {
            DataRow ev = DatabaseHelper.queryFirst("eventappearance", "controlname", "splashscreeniPhone5");
            // With exactly one event whose "splashscreeniPhone5" appearance has a value, that
            // image replaces the splash and is shown for 3 s before continuing; otherwise the
            // Handler is signalled at once.
            if (DatabaseHelper.countRows("events") == 1 && ev.has("value")) {

                // Setting the flag here stops a second broadcast from starting another delay while
                // the image is on screen.
                updating = true;

                ImageView imgView = (ImageView
                        ) findViewById(R.id.splash);
                ImageLoader imageLoader = new ImageLoader(Splash.this);
                imageLoader.displayImage(ev.get("value"), imgView);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        nextHandler.sendEmptyMessage(0);
                    }
                }).start();

            } else {
                new Thread(new Runnable() {
                    public void run() {
                        nextHandler.sendEmptyMessage(0);
                    }
                }).start();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case permissionRequestCode: {
                // The result is handled the same whether or not permission was granted: waiting
                // ends, and any stored broadcast is replayed.
                waitingForPermission = false;
                if (gotBroadcast) {
                    updateReceiver.onReceive(this, pendingIntent);
                }
                break;
            }
            default:
                break;
        }

    }

}
