/*
 * Concrete push service that processes incoming messages only while the stored cloud configuration
 * is enabled, and only logs registration errors.
 */
package com.ralrador.android.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrador.android.client.datastorage.StorageController;
import com.ralrador.android.client.model.CloudConfiguration;

public class C2DMService extends C2DMBaseService {
	public static final String MESSAGE_CONTENT ="com.ralrador.android.appnucleus.messagecontent";
	public static final String MESSAGE_TITLE ="com.ralrador.android.appnucleus.messagetitle";
	public static final String MESSAGE_ID ="com.ralrador.android.appnucleus.messageid";
	
	private static final String TAG = "C2DMService";
	
	public C2DMService() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("com.ralrador.android.client.service.C2DMService");
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		CloudConfiguration cloudConf = StorageController.
				loadCloudConfiguration(
						this,
						getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "c2dm_sender")));
        
		if( cloudConf.isEnabled() ){
	        // The key of the message extra is itself read from the c2dm_key string resource; an
	        // intent without that extra is only logged.
	        int resID_2 = GlobalHelper.getResourceIdByName(getPackageName(), "string", "c2dm_key");
	        String msg = intent.getExtras().getString(getResources().getString(resID_2));
	            
	        if( msg != null ){
	            Log.d(TAG, "on C2DM message = " + msg);
	            // Hands the whole intent, not just the extracted text, to PushMessageWorkflow
	            // along with the application context.
	            PushMessageWorkflow workflow = new PushMessageWorkflow(this.getApplicationContext(),intent);
	            workflow.processMessage();
	        } else {
	            Log.d(TAG, "on C2DM message, no message arrived ");
	        }
		}
	}
	
	@Override
	public void onError(Context context, String errorId) {
        // Only logs; retries and user notices for errors happen in the base class after this call.
        Log.e(TAG, "on C2DM error = " + errorId);
	}
}
