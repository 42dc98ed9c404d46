package com.ralrador.android.client;

import android.content.Context;
import android.util.Log;

import com.ralrador.android.client.datastorage.StorageController;
import com.ralrador.android.client.model.CloudConfiguration;
import com.ralrador.android.client.model.PushInfo;

/**
 * Workflow to Register the app against server that hosts the Push service
 * 
 * 
 */
public class RegistrationWorkflow {
	private static final String TAG = "RegistrationWorkflow";

	private Context mContext;

	private final PushAvailabilityWorkflow mPushAvailabilityWorkflow;

	public RegistrationWorkflow(Context pContext) {
		mContext = pContext;
		mPushAvailabilityWorkflow = new PushAvailabilityWorkflow(pContext);
	}// ctor

	/**
	 * Returns null when push is disabled, when C2DM registration is still pending, or when the app
	 * is already registered with the backend. It returns a PushInfo only when registering with the
	 * backend now.
	 */
	public PushInfo proceedComplete() throws DvException {
		PushInfo pushInfo = null;

		if ( mPushAvailabilityWorkflow.isPushEnabled() ) { // push is enabled
			// this will throw an exception if some of the conditions is not
			// meet
			mPushAvailabilityWorkflow.validatePushSetup();

			// C2DM registration must exist before backend registration, because the backend step
			// stores its registration ID as the push token.
			if (!isRegisteredWithC2DM()) { // we do not have a valid
				// registration with c2dm
				Log.d( TAG, "trying to register with C2DM on Sync operation" );
				C2DMBaseService.refreshAppC2DMRegistrationState(mContext, true);
			} else if (isRegisteredWithBackend()) {
				Log.d( TAG, "No need to register on sync with backend as already registered");
			} else {// we have a valid registration on C2DM
				CloudConfiguration config = StorageController.loadCloudConfiguration( mContext, mContext.getString( GlobalHelper.getResourceIdByName( mContext.getPackageName(), "string", "c2dm_sender" ) ) );
				pushInfo = new PushInfo();
				pushInfo.setAppPushToken( config.getRegistrationID());
				// Only the token is set on this PushInfo.
				StorageController.savePushInfoConfiguration( pushInfo, mContext );
				LogHelper.addDebugLog("Register with backend as already registered");
			}
		} // push is disabled
		return pushInfo;
	}

	private boolean isRegisteredWithC2DM() {
		CloudConfiguration c2dm = StorageController.loadCloudConfiguration(
				mContext,
				mContext.getString( GlobalHelper.getResourceIdByName( mContext.getPackageName(), "string", "c2dm_sender" ) ) );

		// A null or empty registration ID counts as not registered.
		return ((c2dm.getRegistrationID() != null) && (c2dm
				.getRegistrationID().length() > 0));
	}

	/**
	 * Updates the local storage to flag that applicatin is registered with
	 * backend
	 */
	public void setRegisteredWithBackend() {
		// The backend flag is set only when a non-empty nonce is stored, because the HMAC key in
		// PushMessageWorkflow needs that nonce.
		PushInfo pushInfo = StorageController.loadPushInfoConfiguration(mContext);
		// test that the nonce is stored
		if ((pushInfo != null) && (pushInfo.getAppPushNonce() != null)
				&& (pushInfo.getAppPushNonce().length() > 0)) {
			CloudConfiguration config = StorageController.loadCloudConfiguration(
							mContext,
							mContext.getString( GlobalHelper.getResourceIdByName( mContext.getPackageName(), "string", "c2dm_sender" ) ));
			
			config.setRegisteredWithBackend(true);
			StorageController.saveCloudConfiguration(config, mContext);
		}// nonce is not stored
	}

	/**
	 * Updates the local storage to flag that application is no longer
	 * registered with backend
	 */
	public void unRegisterWithBackend() {
		CloudConfiguration config = StorageController.loadCloudConfiguration(
				mContext,
				mContext.getString( GlobalHelper.getResourceIdByName( mContext.getPackageName(), "string", "c2dm_sender" ) ));
		
		// Only the backend flag is cleared and the C2DM registration ID is kept, so the next
		// proceedComplete takes the backend-registration branch.
		config.setRegisteredWithBackend(false);
		StorageController.saveCloudConfiguration(config, mContext);

	}

	private boolean isRegisteredWithBackend() {
		CloudConfiguration config = StorageController.loadCloudConfiguration(
				mContext,
				mContext.getString(  GlobalHelper.getResourceIdByName( mContext.getPackageName(), "string", "c2dm_sender" ) ) );

		return config.isRegisteredWithBackend();
	}

}
