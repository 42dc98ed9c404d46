/*
 * Runs push-message registration and delivery in a background IntentService. runIntentInService
 * takes a partial wake lock and starts C2DMService with the incoming intent. onHandleIntent then
 * reloads the stored CloudConfiguration, sends registration results to handleRegistration,
 * messages to the subclass's onMessage and retry intents to register, and releases the lock in a
 * finally block. The static helpers send register or unregister requests and read or clear the
 * registration id. That id is kept in the same stored configuration, which each step loads and
 * saves through StorageController.
 */
package com.ralrador.android.client;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.ralrador.android.client.datastorage.StorageController;
import com.ralrador.android.client.model.CloudConfiguration;

/**
 * Subclasses supply onMessage and onError; onRegistered does nothing and onUnregistered notifies
 * the backend, and both can be overridden.
 */
public abstract class C2DMBaseService extends IntentService {

    private static final String TAG = "C2DMBaseService";

    /**
     * Action of an intent that carries a registration result; onHandleIntent passes it to
     * handleRegistration.
     */
    public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
    /**
     * Action of the retry alarm set after SERVICE_NOT_AVAILABLE; when it reaches onHandleIntent,
     * register is called again with the stored sender.
     */
    private static final String C2DM_RETRY = "com.google.android.c2dm.intent.RETRY";
    private static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";

    // Extra for C2DM registration
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    // Error from C2DM registration
    public static final String EXTRA_ERROR = "error";

    // C2DM unregistration done
    public static final String EXTRA_UNREGISTERED = "unregistered";

    /**
     * No Google account available for the registration.
     */
    public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";

    /**
     * Error codes that may arrive in the error extra; handleRegistration acts on
     * SERVICE_NOT_AVAILABLE and ACCOUNT_MISSING through matching string literals, and any other
     * code only reaches onError.
     */
    public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";

    public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";

    public static final String ERR_INVALID_SENDER = "INVALID_SENDER";

    public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";

    public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";

    /** Registration service unavailable; a retry is scheduled. */
    public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    public final static String C2DM_SERVICE = ".service.C2DMService";

    /**
     *  Extra carrying the application's pending intent
     */
    private static final String EXTRA_APPLICATION_PENDING_INTENT = "app";

    private static final String WAKELOCK_KEY = "C2DM_LIB";

    private static final String EXTRA_SENDER = "sender";

    /**
     * Static, so the lock that runIntentInService creates in the caller is the same one
     * onHandleIntent releases in the service; it is created once and then reused.
     */
    private static android.os.PowerManager.WakeLock mWakeLock;

    /**
     * Sender id read from the stored configuration for each intent and used when a retry registers
     * again.
     */
    private String senderId;


    public C2DMBaseService(String id) {
        super(id);
    }

    /**
     * Called when a C2DM message is received
     *
     * @param context
     *            app context
     * @param intent
     *            contains the message data as key/value pairs.
     */
    protected abstract void onMessage(Context context, Intent intent);

    /**
     * Called on any error during C2DM device registration process with the
     * error code as the parameter.
     *
     * @param context
     *            app context
     * @param errorId
     *            error code from the backend
     */
    public abstract void onError(Context context, String errorId);

    /**
     * Called when successfully registered with C2DM and a registration id
     * was received. Can be overridden by subclass.
     *
     * @param context
     *            The application context
     * @param registrationId
     *            The registration id returned by C2DM
     */
    public void onRegistered(Context context, String registrationId) {
    }

    /**
     * Called if a successfully unregistered from C2DM backend
     *
     * @param context
     *            The application context
     */
    public void onUnregistered(Context context) {
        // By default, unregistration is passed on to the backend through RegistrationWorkflow; an
        // override replaces this unless it calls super.
        RegistrationWorkflow workflow = new RegistrationWorkflow(context);
        workflow.unRegisterWithBackend();
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        try {
            // Loads the stored configuration, passing the c2dm_sender resource string with the
            // request, before any action is handled.
            CloudConfiguration cloudConf = StorageController.
                    loadCloudConfiguration(
                            this,
                            getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "c2dm_sender")));

            senderId = cloudConf.getC2DMSender();
            {
                Log.d(TAG,"C2DMBaseReceiver onHadleIntent");
                Log.d(TAG,intent.getAction());
                // Actions other than the three checked here are ignored, and the lock is still
                // released.
                if (intent.getAction().equals(REGISTRATION_CALLBACK_INTENT)) {
                    Log.d(TAG,"REGISTRATION_CALLBACK_INTENT");

                    handleRegistration(this, intent);
                } else if (intent.getAction().equals(C2DM_INTENT)) {
                    Log.d(TAG,"C2DM_INTENT");

                    onMessage(this, intent);
                } else if (intent.getAction().equals(C2DM_RETRY)) {
                    Log.d(TAG,"C2DM_RETRY");
                    register(this, senderId);
                }
            }
        } finally {
            // Release the power lock, so phone can get back to sleep. The lock
            // is reference counted by default, so multiple messages are ok.

            // If onMessage() needs to spawn a thread or do something else, it
            // should use it's own lock.
            mWakeLock.release();
        }
    }

    /**
     * Starts the push service for the given intent while holding a wake lock
     * that is released once the intent has been handled.
     */
    public static void runIntentInService(Context context, Intent intent) {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    WAKELOCK_KEY);
        }
        mWakeLock.acquire();

        String receiver = "com.ralrador.android.client.service.C2DMService";

        Log.d(TAG, "prepare service " + receiver);
        intent.setClassName(context, receiver);
        intent.setClass(context, C2DMService.class);
        context.startService(intent);
        Log.d(TAG, "Starting service " + receiver);
    }


    /**
     * Checks the unregistered extra first, then the error extra, and treats an intent with neither
     * as a successful registration.
     */
    private void handleRegistration(final Context context, Intent intent) {
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        String removed = intent.getStringExtra(EXTRA_UNREGISTERED);
        CloudConfiguration cloudConf = StorageController.
                loadCloudConfiguration(
                        this,
                        getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "c2dm_sender")));
        // Unregistration clears the stored id and records the time of the change before
        // onUnregistered runs.
        if (removed != null) {
            // Remember we are unregistered
            clearRegistrationId(context);
            onUnregistered(context);
            return;
        } else if (error != null) {
            clearRegistrationId(context);
            // Reloads after clearRegistrationId, which saved its own copy; saving the earlier copy
            // below would bring back the old registration id.
            cloudConf = StorageController.
                    loadCloudConfiguration(
                            this,
                            getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "c2dm_sender")));
            // we are not registered, can try again
            onError(context, error);
            if ("SERVICE_NOT_AVAILABLE".equalsIgnoreCase(error)) {
                Log.d(TAG, "SERVICE_NOT_AVAILABLE");
                // The stored backoff, in milliseconds since it is added to elapsedRealtime, sets
                // this delay and is then doubled for the next failure: 30000 now, 60000 next,
                // 120000 after that.
                long backoff = cloudConf.getBackOff();
                Intent i = new Intent(C2DM_RETRY);
                PendingIntent p = PendingIntent.getBroadcast(context, 0, i, 0);
                AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                // ELAPSED_REALTIME alarms do not wake the device; the retry is delivered once it
                // is awake.
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, p);
                backoff *= 0x00000002;
                cloudConf.setBackOff(backoff);
                StorageController.saveCloudConfiguration(
                        cloudConf,
                        this);
                return;
            } else if ( "ACCOUNT_MISSING".equalsIgnoreCase(error) ){
                Log.v(TAG,"ACCOUNT_MISSING on C2DM registration");
                // Only ACCOUNT_MISSING is shown to the user, as a short toast with the
                // NoGoogleAccountMessage string; other errors end after onError.
                Toast.makeText(context,
                        getResources().getString(
                                GlobalHelper.getResourceIdByName(
                                        getPackageName(),
                                        "string",
                                        "NoGoogleAccountMessage")),
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Registration was successful.
        try {
            Log.d(TAG, "onRegistered RegistrationId = " + registrationId);
            onRegistered(context, registrationId);
            cloudConf.setRegistrationID(registrationId);
            // Stores the new id but marks it as not yet registered with the backend.
            cloudConf.setRegisteredWithBackend(false);
            StorageController.saveCloudConfiguration(
                    cloudConf,
                    getApplicationContext());
        } catch (Exception ex) {
            // Failures in onRegistered or in saving are logged and not rethrown, so onHandleIntent
            // still goes on to release the lock.
            Log.e(TAG, "Registration error ", ex);
        }

    }


    /**
     * Called to update registration with the C2DM servers.
     */
    public static void refreshAppC2DMRegistrationState(final Context pContext, boolean isEnabled) {
        Log.d(TAG, "refreshAppC2DMRegistrationState");
        // When enabled, registers only if no id is stored and the configured sender is non-empty;
        // when disabled, sends an unregister request whether or not an id is stored.
        if (isEnabled) {
            if (!isRegisteredWithC2DM(pContext)) {
                CloudConfiguration cloudConf = StorageController.
                        loadCloudConfiguration(
                                pContext,
                                pContext.getString(
                                        GlobalHelper.getResourceIdByName(pContext.getPackageName(),
                                                "string", "c2dm_sender")));
                if (cloudConf.getC2DMSender().length() > 0) {
                    Log.d(TAG, "senderid = " + cloudConf.getC2DMSender());
                    register(pContext, cloudConf.getC2DMSender());
                }
            }
        } else {
            unregister(pContext);
        }
    }

    private static void register(Context pContext, String senderId) {
        Log.d(TAG, "REQUEST_REGISTRATION_INTENT");
        Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
        // Attaches a broadcast PendingIntent under the app extra along with the sender id, then
        // starts the registration service through startService.
        registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
                PendingIntent
                        .getBroadcast(pContext, 0, new Intent(), 0));
        registrationIntent.putExtra(EXTRA_SENDER, senderId);
        pContext.startService(registrationIntent);
    }

    private static void unregister(Context pContext) {
        Intent regIntent = new Intent(REQUEST_UNREGISTRATION_INTENT);
        regIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
                PendingIntent
                        .getBroadcast(pContext, 0, new Intent(), 0));
        pContext.startService(regIntent);
    }

    private static void clearRegistrationId(Context context) {
        CloudConfiguration cloudConf = StorageController.
                loadCloudConfiguration(
                        context,
                        context.getString(GlobalHelper.getResourceIdByName(context.getPackageName(), "string", "c2dm_sender")));
        cloudConf.setLastRegistrationChange(System.currentTimeMillis());
        // An empty id, not null, marks the unregistered state; isRegisteredWithC2DM treats both
        // empty and null as unregistered.
        cloudConf.setRegistrationID("");
        StorageController.saveCloudConfiguration(
                cloudConf,
                context
        );
    }

    private static boolean isRegisteredWithC2DM(Context pContext) {
        CloudConfiguration cloudConf = StorageController.
                loadCloudConfiguration(
                        pContext,
                        pContext.getString(GlobalHelper.getResourceIdByName(pContext.getPackageName(), "string", "c2dm_sender")));

        if (cloudConf.getRegistrationID() == null || cloudConf.getRegistrationID().length() < 1) {
            return false;
        }

        return true;
    }


}
