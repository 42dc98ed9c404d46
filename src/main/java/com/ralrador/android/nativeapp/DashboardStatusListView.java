/*
 * Shows one missed-alert row: the card's time, dataset name and referenced card nickname, plus
 * radio buttons for the status options that match the card's nickname. The checked button comes
 * from the schedule's own status or, for multi-card schedules, from this card's entry in the comma
 * status list. A click writes the chosen option index back into the schedule, plays the shrink
 * animation and 400 ms later saves the schedule, cancels its notification, removes the row from
 * the shared list and starts an UpdateStatusThread.
 */
package com.ralrador.android.nativeapp;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.UtilityHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.ScheduleStatus;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.thread.UpdateStatusThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DashboardStatusListView extends LinearLayout implements View.OnClickListener{
    /**
     * Four button slots from the alert_status layout; option i is shown in slot i, and slots
     * without an option are hidden.
     */
    private int[] radioButtons = {
            GlobalHelper.getResourceIdByName("id", "status_option1"),
            GlobalHelper.getResourceIdByName("id", "status_option2"),
            GlobalHelper.getResourceIdByName("id", "status_option3"),
            GlobalHelper.getResourceIdByName("id", "status_option4")
    };
    DashboardStatusListItem statusItem;
    /**
     * Static, so it is set once from the element of the first card any view resolves and is then
     * shared by every later view.
     */
    private static SimpleDateFormat dateTimeFormat = null;
    Animation anim = null;

    public DashboardStatusListView(Context context, DashboardStatusListItem statusItem) {
        super(context);
        this.statusItem = statusItem;

        anim = AnimationUtils.loadAnimation(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "anim", "shrink"));

        // The layout is inflated into this view, so the findViewById calls below search its
        // children.
        inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "alert_status"), this);

        TextView tv = (TextView)findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "status"));
	    tv.setTextColor(ColorHelper. getTextHighColor());

		Card card = null;
        try {
            card = GlobalHelper.getVaultClient().getDocument(statusItem.cUid);
        } catch (DvException e) {
        }

        // When the card cannot be loaded, the row keeps the inflated layout without text or button
        // setup.
        if (card != null) {
            Map<String, Dataset> allProtos;
            try {
                allProtos =  GlobalHelper.getVaultClient().getAllDatasetsMap();
            } catch (DvException e) {
                allProtos = new HashMap<String, Dataset>();
            }
	        Dataset proto = allProtos.get(card.getPrototypeUid());
            CardElement elm = card.getCardElement(statusItem.ceUid);
            List<ScheduleStatus> options = new ArrayList<ScheduleStatus>();
            // The nickname picks which status list splitOptions fills into options; any other
            // nickname leaves options empty and hides all four buttons.
            if (card.getNickname().equals("MedAlert"))
            {
                GlobalHelper.getVaultScheduleManager().splitOptions(GlobalHelper.getVaultScheduleManager().getMedicationStatusList(
                        GlobalHelper.getVaultClient()), options);
            }
            else if (card.getNickname().equals("ApptAlert"))
            {
                GlobalHelper.getVaultScheduleManager().splitOptions(GlobalHelper.getVaultScheduleManager().getAppointmentStatusList(
                        GlobalHelper.getVaultClient()), options);
            }
            else if (card.getNickname().equals("RefillAlert"))
            {
                GlobalHelper.getVaultScheduleManager().splitOptions(GlobalHelper.getVaultScheduleManager().getRefillStatusList(
                        GlobalHelper.getVaultClient()), options);
            }
            if (dateTimeFormat == null) {
                dateTimeFormat = UtilityHelper.getDateFormatByProtoUid(elm.getPrototypeElementUid());
            }
            Date date = new Date(statusItem.alert.getTime());
            String statusText = dateTimeFormat.format(date) + "\n";
            if (proto != null){
                statusText += proto.getDisplayName();
            }
	        for(CardElement ce : card.getAllElements()) {
		        if(ce.getName().equals( "Reference" )){
			        Card c = null;
			        try {
				        c = GlobalHelper.getVaultClient().getDocument(ce.getValue());
			        } catch (DvException e) {
			        }
			        if(c != null){
				        statusText += "\n" + c.getNickname();
			        }
			        break;
		        }
	        }
            tv.setText(statusText);
	        int idx = 0;
	        if (statusItem.alert != null) {
		        // A status of 99998 or more marks a per-card status list; for example, status list
		        // "2,0,3" with statusIdx 2 gives idx 3. A missing or unparsable entry leaves idx
		        // at 0.
		        if(statusItem.alert.getStatus()>= 99998) {
			        String[] statusArray = statusItem.alert.getStatusList().split(",");
			        if(statusItem.statusIdx<statusArray.length) {
				        try {
					        idx = Integer.parseInt(statusArray[statusItem.statusIdx]);
				        }
				        catch(NumberFormatException e){
					            Log.e(getClass().getSimpleName(), "Constructor", e);
				        }

			        }
		        }
		        else {
			        idx = statusItem.alert.getStatus();
		        }
	        }
            int size = options.size();
            for(int i=0; i<size; i++) {
                RadioButton rb = (RadioButton)findViewById(radioButtons[i]);
                int id = i;
                // The button's id is replaced by its option index, which onClick reads back
                // through v.getId() as the new status.
                rb.setId(id);
                rb.setOnClickListener(this);
                rb.setText(options.get(i).getName());
	            rb.setTextColor(ColorHelper. getTextHighColor());
                if(i==idx){
	                rb.setChecked(true);
                }
                // Option 0 never gets a visible button, even when it is the checked one.
                if(i==0){
                    rb.setVisibility(View.GONE);
                }
            }
            for(int j=size; j<4; j++){
                RadioButton rb = (RadioButton)findViewById(radioButtons[j]);
                rb.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
	    // A comma in the status list means the schedule covers several cards, so only this card's
	    // entry is replaced and the status becomes 99999; otherwise the option index becomes the
	    // status itself.
	    if(statusItem.alert.getStatusList().indexOf(',')!=-1) {
		    statusItem.alert.setStatus(99999);
		    statusItem.alert.setStatusList(updateStatusAtIndex(statusItem.alert.getStatusList(), vid, statusItem.statusIdx));
		    Log.v(getClass().getSimpleName(), "Status updated: " + statusItem.alert.getStatusList());
	    }
	    else {
		    statusItem.alert.setStatus(vid);
	    }

	    startAnimation(anim);
	    // Waiting 400 ms before saving and removing the row gives the shrink animation started
	    // just above time to play.
	    mHandler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
			    GlobalHelper.getVaultScheduleManager().updateScheduleStatus(statusItem.alert);

			    NotificationManager nMgr = (NotificationManager)GlobalHelper.getApplicationContext().getSystemService(
					    Context.NOTIFICATION_SERVICE);
			    nMgr.cancel(statusItem.alert.getNotificationId());

			    // The contains check keeps a repeated click from removing the row again or
			    // notifying the adapter for a row already gone.
			    if(statusItem.list.contains(statusItem)){
				    statusItem.list.remove(statusItem);
				    statusItem.listAdapter.notifyDataSetChanged();
			    }

				new UpdateStatusThread().start();
		    }
	    }, 400L);
    }

	/**
	 * Created along with the view, so the delayed runnable runs on the looper of the thread that
	 * builds the view.
	 */
	private Handler mHandler = new Handler();

    /**
     * Replaces the entry at statusIdx and rejoins with commas; for example, "2,0,3" with newStatus
     * 1 at index 1 gives "2,1,3". A null list gives null, and an index past the end gives an empty
     * string.
     */
    private String updateStatusAtIndex(String statusList, int newStatus, int statusIdx) {
        String result = "";    // For given index, replace given value and create a new string

        if (statusList == null) {
            result = null;
        }
        else {
            String[] statusArray = statusList.split(",");
	        if (statusIdx < statusArray.length) {
		        statusArray[statusIdx] = String.valueOf(newStatus);

		        for (String status : statusArray) {
			        if (result.length() > 0) {
				        result += ",";
			        }
			        result += status;
		        }
	        }
        }
        return result;
    }
}
