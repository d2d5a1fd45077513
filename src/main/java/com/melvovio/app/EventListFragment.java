/*
 * List fragment that, on creation, starts background preloading for its activity and stores the
 * "typeid" argument as the current "eventid". When that id is not null it also asks the device
 * settings screen to show permissions for the event, and once the view exists it styles the whole
 * activity.
 */
package com.melvovio.app;

import android.os.Bundle;
import android.view.View;

import com.melvovio.app.modules.devicesettings.DeviceSettingsFragment;
import com.melvovio.app.modules.inbox.DataPreloader;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.ViewStyler;

/**
 * List fragment that stores the opened event and preloads its data.
 *
 */
public class EventListFragment extends BaseListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TCActivity tcActivity = (TCActivity) getActivity();
        ViewStyler.applyStyle(tcActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a separate thread so preloading does not block creation; getActivity()
                // is read when the thread runs.
                DataPreloader.preload(getActivity());
            }
        });
        thread.start();
        Bundle arg = getArguments();
        // Arguments must be set; a null bundle throws here.
        String id = arg.getString("typeid");
        // Stored even when null, which clears any earlier event id.
        ModuleLoader.storeValue("eventid",id);
        if (id != null) {
            DeviceSettingsFragment.showPermissionsScreen(getActivity(), id);
        }
    }
}
