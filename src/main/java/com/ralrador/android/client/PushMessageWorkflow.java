package com.ralrador.android.client;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.ralrador.android.appnucleussdk.R;
import com.ralrador.android.client.datastorage.StorageController;
import com.ralrador.android.client.model.PushInfo;
import com.ralrador.android.client.model.PushMessage;

import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

/**
 * Execute workflow to process the incoming message and applies the action to be
 * taken on it.
 * 
 * 
 */
public class PushMessageWorkflow {
	private static final String TAG = "PushMessageWorkflow";
	public static final String SYNC = "SYNC";
	/**
	 * The Android context.
	 */
	private Context mContext;

	/**
	 * The Android intent.
	 */
	private Intent mIntent;

	/**
	 * Public constructor with android context and Intent
	 * 
	 * @param pContext
	 *            the Android context
	 * @param pIntent
	 *            the Push intent
	 */
	public PushMessageWorkflow(Context pContext, Intent pIntent) {
		mContext = pContext;
		mIntent = pIntent;
	}

	/**
	 * Main method for process the push message.
	 */
	public void processMessage() {
		// 1. retrieve the message from intent
		String data = mIntent.getExtras().getString(mContext.getString( GlobalHelper.getResourceIdByName( mContext.getPackageName(), "string", "c2dm_key" )));
		// 2. reconstruct the PushMessage
		PushMessage pushMessage = parseMessage(data);
		// 3. Validates the message
		if (pushMessage.isValid()) {
			// 4. Validates the HMAC
			if (verifyMac(pushMessage)) {
				Log.d(TAG, "HMAC is correct");
				// 5. Do whatever the message command requires
				executeCommand(pushMessage);
			} else {
				// A message whose HMAC does not match is dropped without further action.
				Log.d(TAG, "HMAC is invalid");
				// if HMAC is not ok the message is ignored
			}
		} else {
			Log.d(TAG, "PushMessage is invalid");
			// if message is invalid is ignored
		}
	}

	/**
	 * Executes a different command depending on the push command and parameters
	 * 
	 * @param pushMessage
	 *            the pushmessage used to build command
	 */
	private void executeCommand(PushMessage pushMessage) {
		// Commands are compared as exact digit strings, so "01" or " 1" falls through to the
		// unsupported branch.
		if (pushMessage.getCommand().equalsIgnoreCase("1")) {
			executeSyncCommand(pushMessage);
		}
		else if (pushMessage.getCommand().equalsIgnoreCase("10")) {
			// Commands 10 and 11 behave the same but use different notification ids.
			executeUrgentMessageCommand(pushMessage);
		}
		else if (pushMessage.getCommand().equalsIgnoreCase("11")) {
			executeUrgentMessageCommand(pushMessage);
		} else if( pushMessage.getCommand().equalsIgnoreCase("4") ) {
			executeDeleteCommand();
		} else {
			Log.d(TAG, "Push Command is not supported: " + pushMessage.getCommand());

			// command not supported.
		}

	}

	/**
	 * Executes the urgent message command
	 * 
	 * @param pushMessage
	 *            the PushMessage to be executed, using its title and message
	 */
	private void executeUrgentMessageCommand(PushMessage pushMessage) {
		showToastOnMainThread(pushMessage);
		Notification n = buildUrgentNotification(pushMessage);
		showNotification(n, pushMessage);

	}

	/**
	 * Executes a sync command, this action needs to check if the
	 * application is running or not. In order to display the correct messages
	 * 
	 * @param pushMessage
	 *            the Push message to display
	 */
	private void executeSyncCommand(PushMessage pushMessage) {
		// When the app is in the foreground, a sync message only shows a toast; otherwise it posts
		// a notification.
		if (appIsRunning()) {
			showToastOnMainThread(pushMessage);
		} else {
			Notification n = buildCommonNotification(pushMessage);
			showNotification(n, pushMessage);
		}

	}

	/**
	 * Helper method to display the notification
	 * 
	 * @param pPushMessage
	 */
	private void showNotification(Notification pNotification, PushMessage pPushMessage) {

		// Sets an ID for the notification
		int mNotificationId = Integer.parseInt(pPushMessage.getCommand());
		// Gets an instance of the NotificationManager service
		NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotifyMgr.notify(mNotificationId, pNotification);

	}

	private Notification buildUrgentNotification(PushMessage pPushMessage) {
		Notification n = buildCommonNotification(pPushMessage);
		// Use sound and lights option
		n.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		// Based on ringer mode settings, also vibrate when the phone is in vibrate mode
		AudioManager audio = (AudioManager) mContext.getSystemService( Context.AUDIO_SERVICE );
		// Sound and lights are always requested; vibration is added only when the ringer is in
		// vibrate mode.
		if ( audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ) {
			n.defaults = n.defaults | Notification.DEFAULT_VIBRATE;
		}
		// A tap shows the message on UrgentMessageActivity, which also clears the notification.
		Intent show = new Intent().setClassName(mContext, "com.ralrador.android.nativeapp.UrgentMessageActivity")
				.putExtra(C2DMService.MESSAGE_ID, Integer.parseInt(pPushMessage.getCommand()))
				.putExtra(C2DMService.MESSAGE_TITLE, pPushMessage.getTitle())
				.putExtra(C2DMService.MESSAGE_CONTENT, pPushMessage.getMessage())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		n.contentIntent = PendingIntent.getActivity(mContext, Integer.parseInt(pPushMessage.getCommand()), show, PendingIntent.FLAG_UPDATE_CURRENT);

		return n;
	}

	private Notification buildCommonNotification(PushMessage pPushMessage) {
		String title = pPushMessage.getTitle();
		String message = pPushMessage.getMessage();

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
				.setSmallIcon( R.drawable.notification_icon )
				.setContentTitle( title )
				.setContentText( message );

		return mBuilder.build();
	}

	/**
	 * Helper method to display a toast on main UI thread
	 * 
	 * @param pPushMessage
	 *            the Pushmessage used to display a toast.
	 */
	private void showToastOnMainThread(final PushMessage pPushMessage) {
		// A Toast needs a Looper thread, so it is posted to the main looper and does not depend on
		// the caller's thread.
		Handler mainHandler = new Handler(Looper.getMainLooper());

		// 1. Show toast on the main Thread
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				CharSequence text = pPushMessage.getMessage();
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(mContext, text, duration);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

			}
		});
	}

	/**
	 * Helper method to validate if the app is running
	 * 
	 * @return true, if the app is running in foreground, false otherwise.
	 */
	private boolean appIsRunning() {
		// test if app is running
		ActivityManager am = (ActivityManager) mContext.getSystemService("activity");
		// Only the top task is inspected; an empty list means the app is not in the foreground.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (taskInfo == null || taskInfo.isEmpty()) {
			return false;
		}
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		// now check the package name.
		String foregroundProcess = componentInfo.getPackageName();
		String appPackageName = mContext.getPackageName();
		return foregroundProcess.equalsIgnoreCase(appPackageName);
	}

	/**
	 * Stores are deleted and the backend flag is cleared before the process kill is posted. The
	 * kill then runs only after this call has returned.
	 */
	private void executeDeleteCommand() {
		// 1. Delete the token and wallet stores
		VaultClient.deleteTokenStore( mContext );
		VaultClient.deleteWalletStore( mContext );

		// 2. Flag the app as no longer registered with the backend.
		RegistrationWorkflow rw = new RegistrationWorkflow(mContext);
		rw.unRegisterWithBackend(); 

		// 3. Close the Application.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post( new Runnable() {
			@Override
			public void run() {
				// close app on the main thread
				android.os.Process.killProcess( android.os.Process.myPid() );
			}
		});
	}

	// ////////
	// methods on this private section are used to validate and parse the
	// content of the incoming c2dm message.
	// ////////

	/**
	 * Method to parse the string message received in the C2DM.
	 * 
	 * @param pCompleteMessage
	 *            the message taken from intent.
	 * @return PushMessage an structured message.
	 */
	private PushMessage parseMessage(String pCompleteMessage) {
		// message = command|title|message|parameter|hmac
		PushMessage pushMessage = new PushMessage();
		// The message starts as invalid, so null, empty or single-part input is rejected before
		// the HMAC is checked.
		pushMessage.setValid(false);
		if ((pCompleteMessage == null) || (pCompleteMessage.length() == 0)) {
			return pushMessage;
		}
		// now split the content
		String[] pipePrefixArray = pCompleteMessage.split("\\|");

		// Fields are assigned by how many pipe-separated parts arrive: five or more means
		// command|title|message|parameter|hmac, and parts beyond the fifth are ignored. Four means
		// there is no parameter, three means command|title|hmac, and two means command|hmac.
		// String.split drops trailing empty parts, so "1|t|m||" gives only three parts.
		if (pipePrefixArray.length > 4) {
			pushMessage.setCommand(pipePrefixArray[0]);
			// The message is at index 2 even though it is set before the title; the index, not the
			// call order, follows the wire layout.
			pushMessage.setMessage(pipePrefixArray[2]);
			pushMessage.setTitle(pipePrefixArray[1]);
			pushMessage.setParameter(pipePrefixArray[3]);
			pushMessage.setHMAC(pipePrefixArray[4]);
			pushMessage.setValid(true);
		} else if (pipePrefixArray.length == 4) {
			pushMessage.setCommand(pipePrefixArray[0]);
			pushMessage.setTitle(pipePrefixArray[1]);
			pushMessage.setMessage(pipePrefixArray[2]);
			pushMessage.setHMAC(pipePrefixArray[3]);
			pushMessage.setValid(true);
		} else if( pipePrefixArray.length == 3 ) {
			pushMessage.setCommand(pipePrefixArray[0]);
			pushMessage.setTitle(pipePrefixArray[1]);
			pushMessage.setHMAC(pipePrefixArray[2]);
			pushMessage.setValid(true);
		
		} else if( pipePrefixArray.length == 2) {
			// delete push notification will have this pattern
			pushMessage.setCommand(pipePrefixArray[0]);
			pushMessage.setHMAC(pipePrefixArray[1]);
			pushMessage.setValid(true);

		}

		return pushMessage;
	}

	/**
	 * Helper method to verify if the incoming HMAC is correct.
	 * 
	 * @param pPushMessage
	 *            the push message to be verified
	 * @return true if HMAC is valid, false otherwise or if no push info is stored.
	 */
	private boolean verifyMac(PushMessage pPushMessage) {
		// without stored push info the HMAC cannot be checked and the message is rejected
		boolean valid = false;
		// message to build the HMAC use command | title | message | parameter
		LogHelper.addDebugLog("command="+pPushMessage.getCommand()+" ;message="+pPushMessage.getMessage()+" ;hmac="+pPushMessage.getHMAC());
		// Without stored push info, or without its token or nonce, no key can be built and valid
		// stays false.
		PushInfo pushInfo = StorageController.loadPushInfoConfiguration(mContext);
		if ((pushInfo != null) && (pushInfo.getAppPushNonce() != null) && (pushInfo.getAppPushToken() != null)) {
			try {
			    byte[] tokenBytes;
                tokenBytes = pushInfo.getAppPushToken().getBytes("US-ASCII");
                byte[] nonceBytes = Base64.decode(pushInfo.getAppPushNonce().getBytes("US-ASCII"));
			    // The HMAC key is the ASCII token bytes followed by the Base64-decoded nonce
			    // bytes. For example, a 10-byte token and a 16-byte nonce give a 26-byte key.
			    byte[] byteKey = new byte[tokenBytes.length + nonceBytes.length];
		        for (int i = 0; i < tokenBytes.length; i++) {
		            byteKey[i] = tokenBytes[i];
		        }
		        for (int i = 0; i < nonceBytes.length; i++) {
		            byteKey[tokenBytes.length + i] = nonceBytes[i];
		        }   
		        
		        // instantiate mac
		    	Mac mac = Mac.getInstance("HmacSHA1");
		    	SecretKeySpec secret = new SecretKeySpec(byteKey,mac.getAlgorithm());
		    	mac.init(secret);
		    	// get the message bits
		    	String message = buildMessageForValidation(pPushMessage);
		    	// The signed text is ASCII, and HmacSHA1 yields 20 bytes, which Base64-encode to
		    	// 28 characters.
		    	byte[] digest = mac.doFinal(message.getBytes("US-ASCII"));
		    	String digestString = new String(Base64.encode(digest));
		    	
		    	// The received field must equal the Base64 digest, compared with equalsIgnoreCase.
		    	valid = pPushMessage.getHMAC().equalsIgnoreCase(digestString);
			} catch (Exception e) {
				LogHelper.addErrorLog("HMAC validation",e);
				valid = false;
			}
		} else {
			LogHelper.addDebugLog("Database is not able to find pushinfo to validate HMAC");
		}
		return valid;
	}

	/**
	 * Helper method to build the expected message for HMAC validation.
	 * 
	 * @param pPushMessage
	 *            the pushmessage received
	 * @return String the message from command, title, message and parameter
	 */
	private String buildMessageForValidation(PushMessage pPushMessage) {
		// The signed text is command|title|message|parameter in this order with "|" separators. It
		// must match the sender byte for byte, or every HMAC fails.
		StringBuilder message = new StringBuilder(pPushMessage.getCommand());
		message.append("|");
		message.append(pPushMessage.getTitle());
		message.append("|");
		message.append(pPushMessage.getMessage());
		message.append("|");
		message.append(pPushMessage.getParameter());

		return message.toString();
	}

}
