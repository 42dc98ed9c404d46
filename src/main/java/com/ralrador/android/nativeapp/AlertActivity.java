package com.ralrador.android.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.client.model.ScheduleStatus;
import com.ralrador.android.common.activities.PasswordActivity;
import com.ralrador.android.containerapp.HTMLActivity;

import java.util.Vector;

/**
 * Opened from a schedule notification. It either runs a type 5 alert as script in the top
 * HTMLActivity, opens AlertDetailActivity, or shows a choice popup.
 */
public class AlertActivity extends Activity {
	private static final String TAG = "AlertActivity";
	public static String RUN_FROM_HTML_NOTIFICATION = "RUN_FROM_HTML_NOTIFICATION";

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Must come first, before any GlobalHelper state is read.
		GlobalHelper.setApplicationContext(getApplicationContext());

		// Must run before the test below, because it is what sets GlobalHelper.notificationId from
		// the intent.
		checkNotification();

		if (GlobalHelper.notificationId == -1) {
			// if it can not find a notificationId from intent
			// store, then start wallet.
			restartWallet(false);
		}
		else {
		    // Without a schedule manager the alert cannot be looked up, so the wallet is restarted
		    // with the HTML notification flag.
		    if (GlobalHelper.getVaultScheduleManager() == null) {
                restartWallet(true);
            } else {
            	Schedule alert =
						GlobalHelper.getVaultScheduleManager().getScheduleByNotificationId(GlobalHelper.notificationId);

				int size = NativeAppHelper.actStack.size();
                // Type 5 alerts are run by the top activity, and only when it is an HTMLActivity.
                // With an empty stack the wallet is restarted instead.
                if (alert != null && alert.getType() == 5) {
                    if (size > 0) {
                        Activity previousActivity = NativeAppHelper.actStack.get(size - 1);
                        if (previousActivity instanceof HTMLActivity) {
                            // Only run local notification in HTMLActivity context, otherwise it would run in
							// out of context state.
                            ((HTMLActivity)previousActivity).runLocalNotificationJS(alert);
                            finish();
                        }
                        else {
                            restartWallet(true);
                        }
                    }
                    else {
                        restartWallet(true);
                    }
				}
				else {
					boolean isForegroundApp = true;
					if (size > 0) {
                        Activity previousActivity = NativeAppHelper.actStack.get(size - 1);
                        // The detail screen opens directly only after the first password step, and
                        // only when the top activity is not the password screen. The alert is
                        // handed over through GlobalHelper.alert.
                        if (alert != null && !GlobalHelper.password_is_first_time && !(previousActivity instanceof PasswordActivity)) {
                            GlobalHelper.initVaultAlert();
                            GlobalHelper.notificationId = -1;

							Intent alertAct = new Intent(previousActivity, AlertDetailActivity.class);
                            GlobalHelper.alert = alert;
							finish();
							startActivity(alertAct);

							isForegroundApp = false;
                        }
                    }

					// if the alert detail activity was not started,
					// create an alert popup window instead.
					if (isForegroundApp) {
						showDialog(10);
					}
				}
            }
		}
	}
	
	private void restartWallet(boolean runHTMLFromNotification) {
		Intent walletAct = new Intent(this, Wallet.class);

		if (runHTMLFromNotification) {
		    walletAct.putExtra(RUN_FROM_HTML_NOTIFICATION, true);
        }

		finish();
		startActivity(walletAct);
	}

	private void checkNotification() {
		Intent intent = getIntent();
		// The extra key comes from SchedulerService. A missing extra or -1 leaves notificationId
		// unchanged; otherwise the notification is cancelled.
		if (intent.hasExtra(SchedulerService.getExtraMsgId(getApplicationContext()))) {
			int msgId = intent.getIntExtra(SchedulerService.getExtraMsgId(getApplicationContext()), -1);
			Log.v(TAG, "Read msgId: " + msgId);
			if (msgId != -1) {
				NotificationManager nMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				nMgr.cancel(msgId);
	
				GlobalHelper.notificationId = msgId;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 10: {
			// When no schedule matches the id, the dialog shows an empty title and no items.
			String[] listItems = new String[]{};
			String titleText = "";
			
			// Find Schedule object to display.
			final Vector<ScheduleStatus> statuses =
					new Vector<ScheduleStatus>();

			// Determine which Schedule is displayed based on
            // global.notificationId.
            if (null == GlobalHelper.getApplicationContext()) {
            	GlobalHelper.initLocal(getApplicationContext());
            }
            
            GlobalHelper.initVaultAlert();
            final Schedule alert =
					GlobalHelper.getVaultScheduleManager().getScheduleByNotificationId(GlobalHelper.notificationId);                        
            if (null != alert) {
            	titleText = alert.getDescription();
            	
            	// Construct an array of display values to be acceptable by
            	// dialog setItems method.
            	GlobalHelper.getVaultScheduleManager().splitOptions(alert.getOptions(),
						statuses);	            	
            	Resources resource = getApplicationContext().getResources();
            	// The two fixed options are always appended last, with values 998 and 999. onClick
            	// depends on this order: Remind Me Later sits at size - 2 and View Alert at size -
            	// 1.
            	statuses.add(new ScheduleStatus(
            			resource.getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "LabelRemindMeLater")), "998", ""));
            	statuses.add(new ScheduleStatus(
            			resource.getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "LabelViewAlert")), "999", ""));            	
            	
            	listItems = retrieveStrArray(statuses);
            }

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_alert"))
					.setTitle(titleText).setItems(listItems, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Log.v(TAG, "Selected: " + id);

							dialog.dismiss();
							
							// If the Activity getting selected is View Alert, Remind Me Later, or last element of
							// macro type, need to determine react based on the type of options for
							// this Schedule object.
							alert.setShown(1);

							// Index of the Remind Me Later option.
							int lastElementIndex = statuses.size() - 2;
							
							// Indices below Remind Me Later are the options from splitOptions, in
							// the same order.
							if (id < lastElementIndex) {
								// A status below 99998 takes the chosen value directly. Otherwise
								// the status becomes 99999 and every list entry takes the chosen
								// value.
								if (alert.getStatus() < 99998) { // Normal type. Simply set the status to user selection
									alert.setStatus(Integer.parseInt(statuses.get(id).getValue())); // id starts from 0)
								}
								else {// Macro type. Set status to all yes, then update status list
									alert.setStatus(99999);
									alert.setStatusList(updateAllStatus(alert.getStatusList(), statuses.get(id).getValue()));
								}
								
								GlobalHelper.getVaultScheduleManager().updateSchedule(alert);
								
								GlobalHelper.notificationId = -1; // reset NotificationId to ignore other onResume calls
								
								finish();
							}
							else if (id == lastElementIndex) { // Remind Me Later option
								alert.setShown(0);
								
								// Rounds down to a whole minute, then adds 15 minutes. For
								// example, 12:07:42 becomes 12:07:00, then 12:22:00.
								long currentTime = 
										System.currentTimeMillis() / 60000L * 60000L;
								
								alert.setTime(currentTime + 900000L); // re-alert in 15 minutes
								
								GlobalHelper.getVaultScheduleManager().updateSchedule(alert);
								
								GlobalHelper.notificationId = -1; // reset NotificationId to ignore other onResume calls
								
								//release the lock to wake up service thread
								SchedulerService.SchedulerThread thread = SchedulerService.schedulerThread;
								if (thread != null) {
									synchronized (thread) {
										thread.notifyAll();
									}
								}
								
								finish();
							}
							else { // Open Alert. Finish itself
								int size = NativeAppHelper.actStack.size();
							
								// To evaluate which activity we should start 
								// based on the application status.
								Class<?> activityToOpen = Wallet.class;
								// The top activity is reopened only when the stack holds more than
								// one entry; otherwise Wallet opens.
								if (size > 1) {
									activityToOpen =
											NativeAppHelper.actStack.get(size - 1).getClass();
								}

	                        	Intent intent = new Intent(
	                        			AlertActivity.this, activityToOpen);

	                        	// bring an existing instance of the activity to front
	                        	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								finish();
	                        	startActivity(intent);
							}
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Cancelling clears the id without changing the schedule.
							GlobalHelper.notificationId = -1;
							finish();
						}
						
					});
			dialog = builder.create();
			break;
		} // end of DID_APP_ALERT
		}

		return dialog;
	} // end of onCreateDialog

	/**
	 * Every entry takes the same value, so "1,0,2" with "1" gives "1,1,1". A null list returns
	 * null.
	 */
	private String updateAllStatus(String statusList, String value) {
		String newStatusList = "";
		
		// Set every entry of the macro status list to the selected value.
		if (statusList == null)
			newStatusList = null;
		else {
			String tmp[] = statusList.split(",");				
			
			for (int i=0; i<tmp.length; i++) {
				if (newStatusList.length() > 0) 
					newStatusList += ",";
				
				newStatusList += value;
			}
		}
		
		return newStatusList;
	} // end of updateAllStatus
	
	/**
	 * Returns the names in list order. A null vector gives an empty array.
	 */
	private String[] retrieveStrArray(Vector<ScheduleStatus> scheduleStatus) {
		Vector<String> strArray = new Vector<String>();
		if (scheduleStatus != null)	{
			int size = scheduleStatus.size();
			for (int i = 0; i < size; i++) {
				ScheduleStatus kvp = scheduleStatus.get(i);
				strArray.add(kvp.getName());
			}
		}
		
		return strArray.toArray(new String[] {});
	}
} // end of AlertActivity
