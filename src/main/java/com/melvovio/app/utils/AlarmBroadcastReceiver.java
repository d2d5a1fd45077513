/*
 * Receives a broadcast and, only when its "package" extra equals this app's package name, reads
 * the nested intent, title, message, icon and id extras and passes them to
 * NotificationScheduler.schedule.
 */
package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		String id;
		String title;
		String content;

		try{
				
			if (intent.hasExtra("package")){
			
				String pack = "";
				try{
					pack = intent.getStringExtra("package");
				}catch (Exception e) {
				}
				if (pack.equals(context.getPackageName())){
				
					Intent in = intent.getParcelableExtra("intent");
					title = intent.getStringExtra("title");
					content = intent.getStringExtra("message");
					int icon = intent.getIntExtra("icon", 0);
					id = intent.getStringExtra("id");
					// Integer.parseInt throws on a null or non-numeric id, and a null "package"
					// extra makes the equals check throw; the outer catch drops the broadcast
					// either way.
					NotificationScheduler.schedule(context.getApplicationContext(), Integer.parseInt(id), title, content, in, icon);
				}
			}
		}catch (Exception e) {
		}
	}
}
