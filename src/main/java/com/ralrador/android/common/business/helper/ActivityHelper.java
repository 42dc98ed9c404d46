/*
 * Wraps one Activity to give it shared UI chores: starting and finishing activities, recoloring
 * text, setting background images and showing an error toast. The text-color and background
 * methods look up the view whose id is held in _layout, so that field must hold a ViewGroup id
 * before they are called. The error toast is built on first use and kept for later calls.
 */
package com.ralrador.android.common.business.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.OTAHelper;

public class ActivityHelper {

	/**
	 * Resource id of the activity's root view, read by setTextColor and setBackground; if it is
	 * zero or below, applyAnimation returns at once.
	 */
	public int _layout;
	private Activity _act;
	
	public ActivityHelper(Activity ac){
		this._act=ac;
	}
	
	public void applyAnimation(){
		if(this._layout <= 0 || GlobalHelper.hasAnimation)
			return;    
	}

	
	public void myStartActivity(Intent in, boolean finishSelf)
	{
		__myStartActivity(in, finishSelf); 
	}
	
	private void __myStartActivity(Intent in, boolean pFisnishSelf)
	{
		// exec the activity			
		if (pFisnishSelf)
		{
			_act.finish();				
		}
		
		startSubActivity(_act, in, pFisnishSelf);
	}	
	
	private static void startSubActivity(Activity act, Intent in, boolean finishSelf){
		act.startActivity(in);    
		if(finishSelf)
			act.finish();
	}
	
	public void myFinish()
	{
		// The activity is finished only when GlobalHelper.hasAnimation is false; with animation
		// on, this call does nothing.
		if (!GlobalHelper.hasAnimation)
		{			
			_act.finish();			
		}
	}
	
	

	public void setSlideForward(boolean isForward) {		
	}
	

	public void setTextColor() {
		 // The color is read from the OTA parameter, so all matching text on the background image
		 // takes the configured color.
		 int textColor = OTAHelper.getColorByPara("text.on.backgroundimage.color");
		 ViewGroup viewGroup = (ViewGroup)_act.findViewById(this._layout);
		 this.__setTextColor(viewGroup, textColor);
		 
	}
	
	void setTextColor(int textColor){
		ViewGroup viewGroup = (ViewGroup)_act.findViewById(this._layout);
		this.__setTextColor(viewGroup, textColor);
		 
	}
	
	 /**
	  * Walks the view tree depth-first, coloring leaf text views and recursing into nested groups.
	  */
	 private void __setTextColor(ViewGroup viewGroup, int textColor){
		 int count = viewGroup.getChildCount();
		 
		 for(int i = 0; i<count; i++){
			 View view = viewGroup.getChildAt(i);  
			
			if(view instanceof TextView){
				 // The simple-name check limits the change to classes whose name contains
				 // "TextView": a plain TextView matches, but a Button or EditText, though a
				 // TextView subclass, keeps its color and is not descended into.
				 if(view.getClass().getSimpleName().contains("TextView")){
					TextView tv = (TextView) view;
					tv.setTextColor(textColor);					
				}	
				
			}else if(view instanceof ViewGroup){
				this.__setTextColor( (ViewGroup)view, textColor);
			}
	
		 }		
	 }
	
	public void setBackground(String paraName) {
		// Rotation ROTATION_0 counts as portrait; any other value, e.g. ROTATION_90 on a turned
		// phone, passes true to pick the landscape image.
		int orient = this.getOrientation();
		UIHelper.setViewImage(_act, paraName, _layout, orient != Surface.ROTATION_0, GlobalHelper
				.getApplicationContext().getResources());
	}

	public void setBackground(int backgroundImagePort, int backgroundImageLand) {
		int orient = this.getOrientation();
		UIHelper.setViewImage(this._act, (orient == Surface.ROTATION_0 ? backgroundImagePort
				: backgroundImageLand), this._layout);
	}

	public void setHeaderBar(String paraName) {
		UIHelper.setViewImage(_act, paraName, GlobalHelper.getResourceIdByName("id", "title"), GlobalHelper
				.getApplicationContext().getResources());
	}

	/**
	 * Asks the window service for the default display and returns its rotation as one of the
	 * Surface.ROTATION_* constants.
	 */
	int getOrientation() {
		WindowManager m = (WindowManager) _act.getSystemService("window");
		Display d = m.getDefaultDisplay();
		return d.getOrientation();
	}


	/**
	 * Created on the first show_error call and reused afterwards, so the panel layout is inflated
	 * only once per helper.
	 */
	private Toast toast;

	public void show_error(String msg) {
		TextView tv;
		if (toast == null) {
			View view = this.inflateView(GlobalHelper.getResourceIdByName("layout", "error_message_panel"));
			ImageView iv = (ImageView) view.findViewById(GlobalHelper.getResourceIdByName("id", "image"));
			// When icons are disabled in config the image view is removed from the layout instead
			// of left empty.
			if (ConfigHelper.disable_icon()) {
				iv.setVisibility(View.GONE);
			} else {
				iv.setBackgroundDrawable(DrawableHelper.getErrorIcon(GlobalHelper.getApplicationContext().getResources()));
			}

			tv = (TextView) view.findViewById(GlobalHelper.getResourceIdByName("id", "error_message"));
			toast = new Toast(_act);
			toast.setView(view);

			toast.setDuration(Toast.LENGTH_LONG);
		} else {
			// On later calls only the message view is found again in the cached toast view and its
			// text replaced.
			tv = (TextView) toast.getView().findViewById(GlobalHelper.getResourceIdByName("id", "error_message"));
		}
		tv.setText(msg);
		toast.show();
	}

	View inflateView(int layout) {
		LayoutInflater inflater = (LayoutInflater) _act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the panel stands alone and can be handed to the toast as
		// its view.
		return inflater.inflate(layout, null, false);
	}

}
