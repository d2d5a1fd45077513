/*
 * On every broadcast it receives, asks PersonalProgramManager to reschedule, passing an empty
 * string and true.
 */
package com.melvovio.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.PersonalProgramManager;

public class TimezoneChangeReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		new PersonalProgramManager().reschedule(context, "", true);
	}
}
