package com.ralrador.android.nativeapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.ralrador.android.common.business.model.CardCreationContext;

import java.util.LinkedList;
import java.util.List;

/**
 * Class of common global variables & functions
 */
public class NativeAppHelper  {
public static CardCreationContext cardContext = new CardCreationContext();
/**
 * Only activities added here are finished by exit and dropAllActivities.
 */
public static List<Activity> actStack = new LinkedList<Activity>();	/**< activity list for clean exit */
public static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Function exit, finishes all activities and exits the process
	 */		
	public static void exit() {
		for(Activity act : actStack) {
			act.finish();
		}
		// System.exit is posted to the main looper rather than called directly, so it runs only
		// after the current main-thread work returns.
		handler.post(new Runnable() {
			public void run() {
				System.exit(0);
			};
		});
	}
	
	/**
	 * Function dropAllActivities, finishes all activities
	 */		
	public static void dropAllActivities() {
		for(Activity act : actStack) {
			act.finish();
		}
	}	
	
	
	/**
	 * Function getVersionString, returns version string
	 */	
	public static String getVersionString(Context context) {
		// For example, name 1.2 and code 15 give "ver. 1.2-15". If the package lookup fails, both
		// parts are empty, giving "ver. -".
		return "ver. " + getAppVersionName(context) + "-" + getAppVersionCode(context);
	}


	/**
	 * Function - getAppVersionName - gets version name from AndroidManifest.XML file
	 * 
	 */	
	private static String getAppVersionName(Context context) {
		PackageManager pm = context.getPackageManager();
		String myPackage = context.getPackageName();
		// Stays empty when the package is not found.
		String versionName = "";
		try{
			PackageInfo pi = pm.getPackageInfo(myPackage, 0);
			versionName = pi.versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
				
		}

		return versionName;
	}
	/**
	 * Function - getAppVersionCode- gets version code from AndroidManifest.XML file
	 * 
	 */	
	private static String getAppVersionCode(Context context) {
		PackageManager pm = context.getPackageManager();
		String myPackage = context.getPackageName();
		String versionCode = "";
		try{
			PackageInfo pi = pm.getPackageInfo(myPackage, 0);
			// The integer version code is returned as text so it can be concatenated.
			versionCode = Integer.toString(pi.versionCode);
		}
		catch(PackageManager.NameNotFoundException e)
		{
				
		}
		return versionCode;
	}	
}
