/*
 * Stores two settings objects, a PushInfo and a CloudConfiguration, in two separate private
 * SharedPreferences files. Each object has a load method that builds it from stored keys and a
 * save method that writes the same keys back. Load and save must use the same key names, because a
 * key spelled differently on one side is always read as its default. The class keeps no state
 * beyond the two file names.
 */
package com.ralrador.android.client.datastorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrador.android.client.model.CloudConfiguration;
import com.ralrador.android.client.model.PushInfo;

public class StorageController {                        
    /**
     * Preference file names; renaming either leaves values saved under the old name unreachable.
     */
    private static String CloudConfigurationName = "CloudConfiguration";
    private static String PushInfoConfiguration = "PushInfoConfiguration";
    
    
    public static PushInfo loadPushInfoConfiguration(Context context) {
       PushInfo data = new PushInfo();
        
       SharedPreferences apnInfo = context.getSharedPreferences(PushInfoConfiguration,Context.MODE_PRIVATE);
       if(apnInfo != null)
       {
           // Missing keys give empty strings, so before any save this returns a PushInfo with an
           // empty nonce and token, not nulls.
           data.setAppPushNonce(apnInfo.getString("nonce", ""));
           data.setAppPushToken(apnInfo.getString("token", ""));
       }
       
       return data;
    }
    
    
    
    public static boolean savePushInfoConfiguration(PushInfo data, Context context) {
        SharedPreferences apnInfo = context.getSharedPreferences(PushInfoConfiguration,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = apnInfo.edit();
        
        edit.putString("nonce",data.getAppPushNonce());      
        edit.putString("token",data.getAppPushToken());
        
        // commit writes synchronously and returns false if the write fails, and callers learn of a
        // failure only through this result.
        return edit.commit();				
    }

    public static CloudConfiguration loadCloudConfiguration(Context context, String defaultSender) {
        CloudConfiguration data = new CloudConfiguration();
        
        SharedPreferences conf = context.getSharedPreferences(CloudConfigurationName,Context.MODE_PRIVATE);
        
        if(conf != null)
        {
			data.setRegistrationID(conf.getString("registrationID", ""));
			// Defaults for a configuration that was never saved: backOff 30000,
			// lastRegistrationChange 0, the caller's defaultSender, and both flags false.
			data.setBackOff(conf.getLong("backOff", 30000L));
			data.setLastRegistrationChange(conf.getLong("lastRegistrationChange", 0L));
			data.setC2DMSender(conf.getString("C2DMSender", defaultSender));
			data.setRegisteredWithBackend(conf.getBoolean("registeredWithBackend", false));
			data.setEnabled(conf.getBoolean("enabled", false));
        	
        }
        
        return data;
    }

    public static boolean saveCloudConfiguration(CloudConfiguration data, Context context) {
        
        SharedPreferences conf = context.getSharedPreferences(CloudConfigurationName,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = conf.edit();
               
        edit.putString("registrationID",data.getRegistrationID()); 
        edit.putLong("backOff", data.getBackOff());
        edit.putLong("lastRegistrationChange", data.getLastRegistrationChange());
        edit.putString("C2DMSender", data.getC2DMSender());
        edit.putBoolean("registeredWithBackend", data.isRegisteredWithBackend());
        edit.putBoolean("enabled", data.isEnabled());
                
        return edit.commit();
    }

}
