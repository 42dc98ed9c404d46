/*
 * Category row in a menu list. When tapped, it picks the screen for the category by the category's
 * name and records the category and its first prototype in GlobalHelper for that screen.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.content.Intent;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.common.ui.interfaces.IClickableListCallback;
import com.ralrador.android.nativeapp.AlertListActivity;
import com.ralrador.android.nativeapp.CardCalendarTabActivity;
import com.ralrador.android.nativeapp.ProtoListActivity;

import java.util.ArrayList;
import java.util.List;

public class CategoryItem extends ClickableMenuListItem {
	
	private String mCatUid;
	
	public CategoryItem(IClickableListCallback pClickableListCallback,
			 			String catUid, String category, String count, 
			 			boolean isListProto) {
		super(pClickableListCallback);
		
		mCatUid = catUid;
		
		setTitle(category);
		setCount(count);

	}
	
	@Override
	public Intent nextIntent() {
		
		Class<?> nextClass = ProtoListActivity.class;
		
		Datagroup cat = null;
		// A lookup failure leaves cat null, which keeps the prototype list as the target.
		try {
			cat = GlobalHelper.getVaultClient().getAllDatagroupsMap().get(mCatUid);
		} catch (DvException ex) {
			
		}
        // Alerts go to the alert list only when notifications are enabled; otherwise they fall
        // back to the prototype list.
        if (cat != null && ConfigHelper.isNotificationEnabled() && cat.getName().equals("Alerts")) {
            nextClass = AlertListActivity.class;
        }
        
        // Appointments open the calendar tabs whatever the notification setting.
        if (cat != null && cat.getName().equals("Appointments")) {
            nextClass = CardCalendarTabActivity.class;
        }        
        
		Intent i = new Intent((Context) mClickableListCallback, nextClass);

    	GlobalHelper.categoryUid = mCatUid;
    	GlobalHelper.catName = getTitle();
    	
        List<Dataset> protos = null;
        try {
            // On failure the list is treated as empty, so prototypeUid keeps whatever value it
            // held before.
            protos = GlobalHelper.getVaultClient().getDatasets(GlobalHelper.userUid, mCatUid);
        } catch (DvException dve){
        	protos = new ArrayList<Dataset>();
        }
        // Only the first prototype is recorded.
        if (protos.size() > 0) {
        	GlobalHelper.prototypeUid = protos.get(0).getUid();
        }
        
        return i;
	}

}
