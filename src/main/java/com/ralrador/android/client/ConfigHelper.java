/*
 * Answers feature and UI switches for the client. Each has* method passes a per-feature Bool
 * holder and a configuration key to getBool. getBool prefers the value from the OTA configuration
 * item and falls back to a bundled string resource when the item is absent or marked to use the
 * default. These methods reevaluate on every call. The remaining flags read string resources
 * directly. The Boolean-typed ones are cached in static fields after the first read, with null
 * meaning "not read yet", so a resource change is not seen until the process restarts.
 */
package com.ralrador.android.client;

import android.content.Context;

import com.ralrador.android.client.model.OtaConfigItem;

public class ConfigHelper {

    /**
     * getBool writes its latest result into the holder's value. The has* methods still return the
     * freshly computed result, not a stored one.
     */
    static Bool enableGuest = new Bool();

    static Bool enableImport = new Bool();

    static Bool enableExport = new Bool();

    static Bool enableAutoSync = new Bool();

    static Bool enableDep = new Bool();

    static Bool disable_icon = new Bool();

    static Bool enableOtp = new Bool();

    static Bool enableDashboard = new Bool();

    /**
     * Null means the resource has not been read yet. After the first call it stays fixed.
     */
    static Boolean showMenuKeyPrompt = null;

    /**
     * Both isNotificationEnabled overloads share this cache, so whichever overload runs first
     * decides the value for both.
     */
    static Boolean enableNotification = null;
    
    static Boolean simpleAbout = null;

    static public boolean hasGuest() {
    	return getBool(enableGuest, "show.guest.users.boolean");	
    }
    
    static public boolean hasImport() {
    	return getBool(enableImport, "show.import.boolean");	
    }
    
    static public boolean hasExport() {
    	return getBool(enableImport, "show.export.boolean");	   	
    }
    
    static public boolean hasOtp() {
    	return getBool(enableOtp, "show.otp.boolean");	   	
    }
    
    static public boolean hasAutoSync() {
    	return getBool(enableAutoSync, "enable.auto.sync.boolean");	   	
    }
    
    static public boolean hasDep() {
    	return getBool(enableDep, "show.dependents.boolean");	   	
    }
    
    static public boolean hasDashboard() {
    	return getBool(enableDashboard, "show.dashboard.boolean");	   	
    }
    
    /**
     * Returns false on every call. It consults neither the disable_icon holder nor any
     * configuration.
     */
    static public boolean disable_icon() {
    	return false;
    }
    
    /**
     * Not cached: the string resource is read on each call. Because equalsIgnoreCase is used,
     * "TRUE" also counts as true.
     */
    public static boolean isTestFastSync() {
    	return  GlobalHelper.getApplicationContext().getResources().getString(GlobalHelper.getResourceIdByName("string", "test_fast_sync")).equalsIgnoreCase("true");
    }
    
    public static boolean isTopLevelCard() {
    	return  GlobalHelper.getApplicationContext().getResources().getString(GlobalHelper.getResourceIdByName("string", "test_top_level_card")).equalsIgnoreCase("true");
    }
    
    public static boolean isShowMenuKeyPrompt() {
        if(showMenuKeyPrompt == null) {
        	try {
                // A compareToIgnoreCase result of 0 means a case-insensitive match with "true".
                showMenuKeyPrompt = "true".compareToIgnoreCase(GlobalHelper.getApplicationContext().getResources().getString(GlobalHelper.getResourceIdByName("string", "show_menu_key_prompt"))) == 0;
        	} catch (Exception e) {
        		// Any failure, such as a Resources.NotFoundException for an unknown id, is cached
        		// as false and is not retried.
        		showMenuKeyPrompt = false;
        	}
        }
    	return showMenuKeyPrompt;
    }
    
    /**
     * Looks the resource up in the package of the given context rather than the application's.
     * After the first call, the cached value is returned whatever context is passed.
     */
    public static boolean isNotificationEnabled(Context ctx) {
        // There is no try/catch here, unlike isShowMenuKeyPrompt. A lookup exception propagates
        // and leaves the cache null, so the next call tries the lookup again.
        if(enableNotification == null)
            enableNotification = "true".compareToIgnoreCase(
            		ctx.getResources().getString(GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string", "enable_notification"))) == 0;
    	return enableNotification;
    }
    
    public static boolean isNotificationEnabled() {
        if(enableNotification == null)
            enableNotification = "true".compareToIgnoreCase(
                    GlobalHelper.getApplicationContext().getResources().getString(GlobalHelper.getResourceIdByName("string", "enable_notification"))) == 0;
        return enableNotification;
    }

    /**
     * Read once and cached, like showMenuKeyPrompt, but without a fallback on failure.
     */
    public static boolean isSimpleAbout() {
        if (simpleAbout == null) {
            simpleAbout = "true".compareToIgnoreCase(
                    GlobalHelper.getApplicationContext().getResources().getString(GlobalHelper.getResourceIdByName("string", "simple_about"))) == 0;
        }
        return simpleAbout;
    }

    // uses the OTA configuration item unless it says to use the default,
    // in which case the bundled string resource decides
    static private boolean getBool(Bool bool, String paraName) {
    	boolean v = false;
    	OtaConfigItem item = GlobalHelper.getConfiguration().getOtaConfigItem(paraName);
    	
    	// The OTA value is used only when an item exists and is not flagged to use the default.
    	// Otherwise control goes to the resource branch.
    	if (item!=null && !item.isUseDefault()) {
    		String s = item.getValue();
    		// A null OTA value gives false, and the match is case-sensitive. For example, an OTA
    		// value of "TRUE" yields false here, while the same text in a resource yields true at
    		// the later check.
    		if (s!=null) v = s.equals("true");
        	bool.value = v;     	    	
    	} else {
    		// Starts as "true", so a key not matched by the chain below evaluates as enabled.
    		String s = "true";
    		if ("show.guest.users.boolean".equals(paraName)) 
    			s = GlobalHelper.getApplicationContext().getResources().getString(GlobalHelper.getResourceIdByName("string", "has_guest"));
    		else if ("show.import.boolean".equals(paraName)) 
    			s = GlobalHelper.getApplicationContext().getResources().getString(GlobalHelper.getResourceIdByName("string", "has_import"));
    		else if ("show.export.boolean".equals(paraName)) 
    			s = GlobalHelper.getApplicationContext().getResources().getString(GlobalHelper.getResourceIdByName("string", "has_export"));
    		else if ("enable.auto.sync.boolean".equals(paraName)) 
    			s = GlobalHelper.getApplicationContext().getResources().getString(GlobalHelper.getResourceIdByName("string", "is_auto_sync"));
    		else if ("show.dependents.boolean".equals(paraName)) 
    			s = GlobalHelper.getApplicationContext().getResources().getString(GlobalHelper.getResourceIdByName("string", "has_dependents"));    		
    		else if ("show.otp.boolean".equals(paraName)) 
    			s = GlobalHelper.getApplicationContext().getResources().getString(GlobalHelper.getResourceIdByName("string", "has_otp"));  
    		else if ("show.dashboard.boolean".equals(paraName)) 
    			s = GlobalHelper.getApplicationContext().getResources().getString(GlobalHelper.getResourceIdByName("string", "has_dashboard")); 
    		
        	bool.value = ("true".compareToIgnoreCase(s) == 0);
    	}
    	
    	// Returns the value just written into the holder, which is the result of this evaluation.
    	return (bool.value);
    }
    
    static class Bool {
    	boolean ready;
    	boolean value;
    }
}
