/*
 * Runs as a sticky Android service that, when created, completes the registration workflow and, if
 * notifications are enabled, starts one scheduler thread shared through a static field. The thread
 * loops: it takes schedules due within the next 30 seconds, passes each to addNotification and
 * marks it shown. It then waits on its own monitor until the next schedule is due, or for a minute
 * when none is pending. onStartCommand ends that wait early with notifyAll, and onDestroy sets the
 * stop flag and wakes the thread so the loop ends.
 */
package com.ralrador.android.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ralrador.android.client.model.Schedule;

import java.util.List;

/**
 * Schedules notifications
 *
 */
public class SchedulerService extends Service { 
    
    /**
     * The name of this class in SchedulerService
     */
    private String mClassName = this.getClass().getSimpleName();
    
    /**
     * The scheduler thread
     */
    public static SchedulerThread schedulerThread = null;

    /**
     * Assigned in onCreate, only when notifications are enabled and before the thread starts; the
     * thread reads and updates schedules through it.
     */
    private VaultScheduleManager mVaultAlert;
  
    /**
     * Message ID for action
     */
    public static final String EXTRA_MSG_ID = "com.ralrador.android.appnucleus.msgId";
  
    /**
     * Completes registration and starts the scheduler thread
     */
    @Override
    public void onCreate() {
        Log.d(mClassName, "SchedulerService Created");
        RegistrationWorkflow registrationWorkflow = new RegistrationWorkflow(this.getApplicationContext());
		try {
			registrationWorkflow.proceedComplete();
		} catch (DvException e) {
			// ignored
		}
        
        if (ConfigHelper.isNotificationEnabled(this)){
            try{
            	//Start scheduler thread
                mVaultAlert = new VaultScheduleManager(this);
                // The static field keeps one thread across service instances, so a thread already
                // running is reused rather than started again.
                if(schedulerThread == null){
                    schedulerThread = new SchedulerThread();
                    schedulerThread.start();
                }
            }
            catch(Exception e){
            	Log.e(mClassName, "onCreat()", e);
            }
        }

    }

    /**
     * Handles all commands came immediately after hooking the service
     * 
     * @param intent Shows the intent for scheduler service to start
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	GlobalHelper.serviceSchedulerRunning = true;
        Log.d(mClassName, "SchedulerService -- onStartCommand()");
        if (ConfigHelper.isNotificationEnabled() && schedulerThread != null){
            synchronized(schedulerThread){
               schedulerThread.notifyAll();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) { 
        Log.d(mClassName, "SchedulerService -- onStart()");
        GlobalHelper.serviceSchedulerRunning = true;
    }
      
    /**
     * Destroys the service
     * 
     */
    @Override
    public void onDestroy() { 
        Log.v(mClassName, "SchedulerService Destroyed"); 
        GlobalHelper.serviceSchedulerRunning = false;
        if (schedulerThread != null) {
            synchronized(schedulerThread){
                // The flag is set under the monitor before notifyAll so the woken loop sees it;
                // clearing the static field afterwards lets a later onCreate start a new thread.
                schedulerThread.stop = true;
                schedulerThread.notifyAll();
            }
            schedulerThread = null;
        }
    }
    
    /**
     * Binding is not supported
     */
    @Override
    public IBinder onBind(Intent intent) { 
    	return null;
    }

    private void addNotification(Schedule reminder) { 
	}

	/**
     * Thread for scheduler service
     * 
     */
    public class SchedulerThread extends Thread{
        private boolean stop = false; 
        @Override
        public void run(){
            String className = this.getClass().getSimpleName();
            Log.d(className, "Thread started.");
            while (!stop){
                try{
                    // Now plus 30,000 ms, so schedules due in the next 30 seconds are handled in
                    // this pass along with those already past.
                    List<Schedule> scheduleList = mVaultAlert.getMissedSchedules(System.currentTimeMillis() + 1000l * 30l);
                    for (Schedule eachSchedule: scheduleList){
	                    addNotification(eachSchedule);
	                    eachSchedule.setShown(1);
                        mVaultAlert.updateScheduleShown(eachSchedule);
                    }
                    Schedule be = mVaultAlert.getNextSchedule(false);
                    if(be != null){
                            long _timeDiff = be.getTime() - System.currentTimeMillis();
                            Log.d(className, "Next event: " + be.getNotificationId() + ", " + ((double)_timeDiff/1000d) + "seconds later.");
                            synchronized(schedulerThread){
                                // Waits until the next schedule's time, but at least 500 ms: a
                                // schedule 200 ms away or already past gives a 500 ms wait, and
                                // one 10 s away gives a 10,000 ms wait. A notifyAll from
                                // onStartCommand or onDestroy ends the wait early.
                                wait(_timeDiff < 500l ? 500l: _timeDiff);
                            }
                    }
                    else{
                        synchronized(schedulerThread){
                            wait(1000l * 60l);
                        }
                    }
                }
                catch(Exception e){
                    // After any failure the loop logs it and pauses one second before the next
                    // pass, instead of retrying at once.
                    Log.e(className, "run", e);
                    try{
                        sleep(1000l);
                    }
                    catch(InterruptedException ie){
                    }
                }
            }
        }
    }

}
