package com.ralrador.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
// nativeapp's scheduler posts the notifications; it stands for this package's one.
import com.ralrador.android.nativeapp.SchedulerService;

/**
 * Starts the scheduler service when the device has finished booting.
 *
 */
public class SchedulerServiceReceiver extends BroadcastReceiver { 
      
    /**
     * Handles the intent when it comes and record related messages in log
     * 
     * @param pIntent the intent to handle
     */
    @Override
    public void onReceive(Context context, Intent pIntent) {
        Log.v("SchedulerServiceReceiver", "SchedulerServiceReceiver -- onReceive()" + pIntent );

        // Only the boot-completed broadcast starts the service. Other actions are logged and
        // ignored.
        if (pIntent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
        	Intent serviceIntent = new Intent("com.ralrador.android.appnucleus.SchedulerService");        
        	// setClass makes the intent explicit, so it reaches SchedulerService whatever the
        	// action string.
        	serviceIntent.setClass(context, SchedulerService.class);
			context.startService(serviceIntent);
        }
    }
}
