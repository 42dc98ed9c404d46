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
		Object lock = GlobalHelper.getVaultScheduleManager().reportStatusTime;
		// Here the time is stored while holding the current monitor, so its waiters are notified.
		synchronized (lock) {
			GlobalHelper.getVaultScheduleManager().reportStatusTime = currTime;
			lock.notifyAll();
		}
		AlertHelper.reportAlertStatus(currTime);
	}
}
