package com.ralrador.android.common.business.thread;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.business.helper.AlertHelper;

/**
 * This class updates the time the status was reported at.
 * 
 *
 */
public class UpdateStatusThread extends Thread {

	
	public UpdateStatusThread() {
	}


	/**
	 * Records a new status report time and passes the same time to the alert status.
	 */
	public void run() {
		
		long currTime = System.currentTimeMillis();
		
		//track time so that we can know which status updates to ignore when signaling the client
		//is up to date
		GlobalHelper.getVaultScheduleManager().reportStatusTime = currTime;
		// Here the time is stored before locking, so waiters on the new value are notified.
		synchronized (GlobalHelper.getVaultScheduleManager().reportStatusTime) {
			GlobalHelper.getVaultScheduleManager().reportStatusTime.notifyAll();
		}
		AlertHelper.reportAlertStatus(currTime);
	}
}
