/*
 * Refreshes schedule-based notifications and reports alert status through the vault schedule
 * manager. Both public methods return early when notifications are disabled, and both fill
 * GlobalHelper.userUid from the vault client when it is still null.
 */
package com.ralrador.android.common.business.helper;

import android.app.NotificationManager;
import android.content.Context;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.OTAHelper;
import com.ralrador.android.client.interfaces.IVaultScheduleObserver;
import com.ralrador.android.nativeapp.SchedulerService;

public class AlertHelper {
	
	public static void handleAlerts() {		
		
		// Reset before the enabled check, so the id is cleared even when notifications are off.
		GlobalHelper.notificationId = -1;	
	
		if (ConfigHelper.isNotificationEnabled() == false)
		{
			return;
		}// if
			
		// A DvException leaves userUid null, and the schedules are then handled with a null owner.
		if (GlobalHelper.userUid == null && GlobalHelper.getVaultClient() != null) {
			try {
				GlobalHelper.userUid = GlobalHelper.getVaultClient().getOwnerId();
			} catch (DvException e) {
				// ignore
			}
		}
		
		//clear all alerts		
		NotificationManager nMgr = (NotificationManager) GlobalHelper.getApplicationContext().getSystemService(	
				Context.NOTIFICATION_SERVICE);
		
		
		// Every notification from this app is cleared before schedules are handled again.
		nMgr.cancelAll();

		GlobalHelper.getVaultScheduleManager().handleSchedules(GlobalHelper.getVaultClient(),
				GlobalHelper.userUid,
				GlobalHelper.metaInfoDateFormat, 
				OTAHelper.getDefaultDateFormatText(GlobalHelper.getApplicationContext().getResources()), 
				
				new IVaultScheduleObserver() {
			
					// Wakes any thread waiting on the scheduler thread object; the synchronized
					// block is needed because notifyAll requires holding that monitor.
					public void scheduleChanged() {	
						if(SchedulerService.schedulerThread != null){
							synchronized (SchedulerService.schedulerThread) {
								SchedulerService.schedulerThread.notifyAll();	
							}		
							
						}					
							
					}// scheduleChanged
				});// handleSchedules
	
		
	}// handleAlerts()
		
	
	public static void reportAlertStatus(long time) {
		if (ConfigHelper.isNotificationEnabled() == false) {
			return;
		}// if (ConfigHelper.isNotificationEnabled() == false) 				

		if (GlobalHelper.userUid == null && GlobalHelper.getVaultClient() != null) {
			try {
				GlobalHelper.userUid = GlobalHelper.getVaultClient().getOwnerId();
			} catch (DvException e) {
				// ignore
			} 
		} 
		
		// The boolean result is ignored for now; only the report side effect matters.
		if (GlobalHelper.getVaultScheduleManager().reportScheduleStatus(time, GlobalHelper.getVaultClient())) {
			// nothing to do by now
		}//if 
	}// reportAlertStatus()
}
