/*
 * Lets the user switch push messaging on or off. onCreate loads the cloud configuration keyed by
 * the c2dm_sender string and shows its enabled flag in a check box. The done icon reloads that
 * configuration, writes the check box state into it, saves it and closes the screen, so a change
 * is stored only through done.
 */
package com.ralrador.android.nativeapp;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.datastorage.StorageController;
import com.ralrador.android.client.model.CloudConfiguration;
import com.ralrador.android.common.activities.WalletActivity;
import com.ralrador.android.common.business.helper.ColorHelper;

public class SettingsActivity extends WalletActivity implements View.OnClickListener 
{
	private CheckBox mPushEnable;
		
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(GlobalHelper.getResourceIdByName(this.getPackageName(), "layout", "settings"));
		
		mPushEnable = ((CheckBox)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "enable_push")));
		mPushEnable.setTextColor(ColorHelper.getTextColor());
		
		setLayout(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "msg_content_layout"));
		setTitle(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SettingsCmd"));
		createActionBar();
	
		CloudConfiguration configuration = StorageController.loadCloudConfiguration(
				this
				, getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "c2dm_sender")));
		// The check box starts from the stored enabled flag.
		mPushEnable.setChecked(configuration.isEnabled());
	}
	
	@Override
	public void createActionBar()
	{
		super.createActionBar();
		
		ImageButton ibr = (ImageButton)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_right_icon"));
		
		if(null != ibr)
		{
			ibr.setImageResource(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_done"));
			ibr.setOnClickListener(this);						
		}
	}

	public void onClick(View v) 
	{
		super.onClick(v);
		
		if(v.getId() == GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_right_icon"))
		{
			// The configuration is loaded again here, so only its enabled flag is changed before
			// it is saved back.
			CloudConfiguration configuration = StorageController.loadCloudConfiguration(
					this
					, getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "c2dm_sender")));
			configuration.setEnabled(mPushEnable.isChecked());
			StorageController.saveCloudConfiguration(configuration, this);		
			myFinish();
		}
	}
}
