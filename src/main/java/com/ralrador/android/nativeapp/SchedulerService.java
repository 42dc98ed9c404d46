/*
 * Runs a background thread that posts status-bar notifications for schedules read from a
 * VaultScheduleManager. onCreate creates the manager and starts the single shared SchedulerThread,
 * but only when notifications are enabled. onStartCommand wakes that thread by notifying on it,
 * and onDestroy sets its stop flag, wakes and interrupts it, and clears the static reference. Each
 * pass of the loop posts a notification for every schedule due within the next 30 seconds and
 * marks it shown. It then waits on the thread object until the next schedule's time, at least 500
 * ms, or for 60 seconds when none is pending.
 */
package com.ralrador.android.nativeapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;

import com.ralrador.android.client.C2DMBaseService;
import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.VaultScheduleManager;
import com.ralrador.android.client.model.Schedule;

import java.util.List;

public class SchedulerService extends Service
{
	/**
	 * Static, so one thread outlives a single service instance; onCreate starts a new one only
	 * while this is null, and onDestroy resets it to null.
	 */
	public static SchedulerThread schedulerThread = null;
	/**
	 * Assigned in onCreate before the thread is started, and used by the loop to read schedules
	 * and save their shown state.
	 */
	private VaultScheduleManager mVaultAlert;
	private String mClassName = this.getClass().getSimpleName();

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind; the service only runs through start requests.
		return null;
	}

	@Override
	public void onCreate()
	{
		Log.d(mClassName, "SchedulerService Created");

		// Runs before the notification check, so the registration is refreshed even when
		// notifications are disabled.
		C2DMBaseService.refreshAppC2DMRegistrationState(this, true);

		if (ConfigHelper.isNotificationEnabled(this)) 
		{
			try 
			{
				mVaultAlert = new VaultScheduleManager(this);
				if (schedulerThread == null)
				{
					schedulerThread = new SchedulerThread();
					schedulerThread.start();
				}
			} 
			catch (Exception ae) 
			{
				// A failure while building the manager or starting the thread is only logged, and
				// the service keeps running without a scheduler.
				Log.e(mClassName, "onCreat()", ae);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		GlobalHelper.serviceSchedulerRunning = true;
		Log.d(mClassName, "SchedulerService -- onStartCommand()");
		if (ConfigHelper.isNotificationEnabled() && schedulerThread != null) {
			// notifyAll must hold the thread's monitor; waking the thread makes it recheck missed
			// and next schedules now instead of after its pending wait.
			synchronized (schedulerThread) {
				schedulerThread.notifyAll();
			}
		}
		

		/*We want this service to continue running until it is explicitly
         * stopped, so return sticky.*/
		return START_STICKY;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(mClassName, "SchedulerService -- onStart()");
		GlobalHelper.serviceSchedulerRunning = true;
	}

	/**
	 * The extra name is built from the package name, so it is specific to each package; it carries
	 * the notification id to AlertActivity.
	 */
	public static String getExtraMsgId(Context context)
	{
		return context.getPackageName() + ".msgId"; 
	}

	private void addNotification(Schedule schedule)
	{
		// getting the notification service
		final NotificationManager mgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(this, AlertActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.setAction(Intent.ACTION_VIEW);
		notificationIntent.addCategory("android.intent.category.LAUNCHER");
		notificationIntent.putExtra(getExtraMsgId(this.getApplicationContext()), schedule.getNotificationId());

		// The notification id is the request code, so each schedule gets its own PendingIntent and
		// does not reuse another schedule's extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, schedule.getNotificationId(), notificationIntent, 0);

		// getting basic notification properties
		int icon = GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "icon_notification"); 
		String msgAlert;

		// Type 5 uses the description as the ticker text; every other type shows the fixed text
		// "Alert".
		if (schedule.getType()==5) { 
			msgAlert = schedule.getDescription(); 
		} else { 
			msgAlert = "Alert"; 
		}

		long when = schedule.getTime();
		final Notification notification = new Notification(icon, msgAlert, when);
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_SOUND;
		
		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		// Vibration is added only when the system's notification vibrate setting is on.
		if (audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION) == AudioManager.VIBRATE_SETTING_ON) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		
		notification.setLatestEventInfo (
				this, 
				getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "LabelAlert")),
				schedule.getDescription(), 
				pendingIntent);

		// Posting with an id already shown replaces that notification.
		mgr.notify(schedule.getNotificationId(), notification);
	}

	public class SchedulerThread extends Thread
	{
		/**
		 * Set by onDestroy under the thread's monitor; the loop checks it once per pass.
		 */
		private boolean stop = false;

		@Override
		public void run() 
		{
			String className = this.getClass().getSimpleName();
			Log.d(className, "Thread started.");

			while(stop == false) 
			{
				try 
				{
					// launch trigger
					List<Schedule> schedules = null;
					// 30*1000 is 30 000 ms, so a schedule due 20 seconds from now fires in this
					// pass along with any overdue ones.
					schedules = mVaultAlert.getMissedSchedules(System.currentTimeMillis() + 30*1000);
					for (Schedule eachSchedule : schedules) 
					{
						addNotification(eachSchedule);
						// The schedule is recorded as shown only after its notification has been
						// posted.
						eachSchedule.setShown(1);
						mVaultAlert.updateScheduleShown(eachSchedule);
					}

					// get next schedule
					Schedule nextSchedule = null;
					nextSchedule = mVaultAlert.getNextSchedule(false);
					if (nextSchedule!=null) 
					{
						// The result is negative for an overdue schedule, e.g. due 2 s ago gives
						// -2000, which the lower bound below raises to 500.
						long waitTime = nextSchedule.getTime() - System.currentTimeMillis();
						Log.d(className, "Next event: " + nextSchedule.getNotificationId() + ", " + waitTime/1000.0 + "seconds later.");
						synchronized(schedulerThread) 
						{
							// wait at least half a second before checking again
							if (waitTime < 500)
							{
								waitTime = 500;
							}
							// wait releases the monitor, so onStartCommand or onDestroy can wake
							// the thread before the timeout.
							schedulerThread.wait(waitTime);
						}
					}
					else
					{
						synchronized(schedulerThread)
						{
							// With no pending schedule, the loop polls again after 60 000 ms.
							schedulerThread.wait(60 * 1000);
						}
					}
				} 
				catch (Exception e) 
				{
					// This also catches the InterruptedException raised when onDestroy interrupts
					// a wait; the loop then sees stop and exits.
					Log.e(className, "run", e);

					try 
					{
						// The one-second pause keeps a repeating error from spinning the loop.
						this.sleep(1000);
					} 
					catch (InterruptedException e1) 
					{
					}
				}
			}
		}
	}

	@Override
	public void onDestroy()
	{
		Log.v(mClassName, "SchedulerService Destroyed");
		GlobalHelper.serviceSchedulerRunning = false;
		// A local copy is taken because the static field is cleared below.
		SchedulerThread thread = schedulerThread;
		if (thread != null)
		{
			synchronized (thread)
			{
				// Setting stop and notifying under the same lock wakes a waiting thread, and the
				// interrupt below also ends a sleep in the error path.
				thread.stop = true;
				thread.notifyAll();
			}
			thread.interrupt();
			schedulerThread = null;
		}
	}
}
