/*
 * Runs an inactivity lock. While enabled, each feedDog call restarts a three-minute timer on
 * NativeAppHelper.handler that opens PasswordActivity with the "has parent" extra.
 * checkForceDogBite opens that screen at once when more than three minutes have passed since the
 * last feed. All calls share the three static fields, and enableDog must run before feeds take
 * effect.
 */
package com.ralrador.android.common.business.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralrador.android.common.activities.PasswordActivity;
import com.ralrador.android.nativeapp.NativeAppHelper;

public class ScreenHelper {
	public static boolean isDogEnabled = false;
	public static long lastFeedTime = 0;
	public static Runnable dogBiteTimer;
	
	public static void enableDog()
	{
		ScreenHelper.isDogEnabled = true;
		ScreenHelper.lastFeedTime = 0;
	}
	public static void disableDog()
	{
		ScreenHelper.isDogEnabled = false;
		if(dogBiteTimer != null)
		{
			NativeAppHelper.handler.removeCallbacks(dogBiteTimer);
		}
		ScreenHelper.lastFeedTime = 0;
	}
	
	public static void feedDog(final Context context)
	{
		if(ScreenHelper.isDogEnabled)
		{
			// Cancel the previous timer so that only the deadline from the latest feed stays
			// pending.
			if(dogBiteTimer != null)
			{
				NativeAppHelper.handler.removeCallbacks(dogBiteTimer);
			}
			lastFeedTime = System.currentTimeMillis();
			dogBiteTimer = new Runnable() {
                public void run() {
                	Intent i = new Intent(context, PasswordActivity.class);
                	i.putExtra("has parent", true);
	            	context.startActivity(i);
                }
            };
            // 1000 * 60 * 3 is 180000 ms, the same three-minute limit that checkForceDogBite
            // compares against.
            NativeAppHelper.handler.postDelayed(dogBiteTimer, 1000 * 60 * 3);
		}
	}
	
	public static boolean checkForceDogBite(final Activity act)
	{
		boolean result = false;
		if(ScreenHelper.isDogEnabled)
		{
			// Zero means there has been no feed since enableDog or disableDog, so no elapsed time
			// is measured and false is returned.
			if( 0 != lastFeedTime)
			{
				long currentTime = System.currentTimeMillis();
				if(currentTime - lastFeedTime > 1000 * 60 * 3)
				{
					if(dogBiteTimer != null)
					{
						NativeAppHelper.handler.removeCallbacks(dogBiteTimer);
					}			
					NativeAppHelper.handler.post(new Runnable() {
		                public void run() { 
		                	Intent i = new Intent(act, PasswordActivity.class);
		                	i.putExtra("has parent", true);
			            	act.startActivity(i);
		                }
		            });
					result = true;
				}
			}
		}
		return result;
	}
}
