/*
 * Builds the signed-in user's dashboard: a logo, a header and one horizontal row of text for
 * upcoming schedule alerts, then a header and one status row per card of each missed alert. The
 * user uid comes from GlobalHelper, and the screen is only set up when the vault knows that user.
 * Both onResume and regaining window focus go through redraw, which rebuilds the list only when
 * isWdbChanged reports a change. Missed-alert rows get the shared item list and adapter so that
 * each can remove itself once the user picks a status.
 */
package com.ralrador.android.nativeapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.UtilityHelper;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.client.model.ScheduleStatus;
import com.ralrador.android.client.model.User;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.ui.interfaces.IListItem;
import com.ralrador.android.nativeapp.presenter.item.HorizontalListItem;
import com.ralrador.android.nativeapp.presenter.item.ImageListItem;
import com.ralrador.android.nativeapp.presenter.item.TextListItem;
import com.ralrador.android.nativeapp.ui.component.xListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DashboardActivity extends WalletListActivity {

    /**
     * Copied from GlobalHelper.userUid in onCreate; DepListActivity writes that same global when
     * another account is chosen.
     */
    private String mUserUid;
    /**
     * Null when the uid is not in the vault's user map or the map could not be read; onCreate then
     * skips layout, title and action bar setup.
     */
    private User mUser;
    /**
     * Replaced with a new list on every makeList; each DashboardStatusListItem keeps a reference
     * to it and removes itself from it.
     */
    private List<IListItem> mItemList;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        ListView list_view = getListView();
        list_view.setSelector(DrawableHelper.getListSelector(getResources()));
        registerForContextMenu(list_view);
        mUserUid = GlobalHelper.userUid;

        Map<String, User> allUserMap;
        // A DvException is treated as "no users", which leaves mUser null rather than failing
        // onCreate.
        try {
            allUserMap = GlobalHelper.getVaultClient().getAllUserMap();
        } catch (DvException e) {
            allUserMap = new HashMap<String, User>();
        }
        mUser = allUserMap.get(mUserUid);

        if(null != mUser) {
            ((LinearLayout)findViewById(GlobalHelper.getResourceIdByName( getPackageName(),"id", "list_title"))).setVisibility(View.GONE);
            setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "list_layout"));
            setTitle(getString(GlobalHelper.getResourceIdByName(getPackageName(),"string", "TodayCmd")));
            createActionBar();
            // GlobalHelper.dashboadShown is set only on the path where the user was found.
            GlobalHelper.dashboadShown = true;
        }
    }

    @Override
    public void createCommonMenu(Menu menu) {
        super.createCommonMenu(menu);
        // Drops the item with id 4 from the menu the superclass builds.
        menu.removeItem(4);
    }

    @Override
    protected void onResume() {
        super.onResume();
        redraw();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus){
        // Only gaining focus triggers a rebuild; losing it does nothing.
        if(hasWindowFocus) {
            redraw();
        }
    }

    private void redraw() {
        VaultClient vault_api = GlobalHelper.getVaultClient();
        // Without a vault client there is no data source, so the current list is left as it is.
        if (vault_api == null) {
            return;
        }
        // Skipping makeList when nothing changed avoids rebuilding the whole list on every resume
        // and focus change.
        if (isWdbChanged()) {
           makeList();
        }
    }

    @Override
    public void createActionBar() {
        super.createActionBar();
        ImageButton ibl = (ImageButton) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_left_icon"));
        // The left icon view may be absent from the layout; then no image or listener is set.
        if (null != ibl) {
            ibl.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_main"));
            // The same drawable id is kept in the inherited mLeftActionImageId field as well as
            // shown on the button.
            mLeftActionImageId = GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_main");
            ibl.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // super.onClick runs for every click; only the left action-bar icon also opens
        // MainMenuActivity.
        if (v.getId() == GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_left_icon")) {
            myStartActivity(new Intent(this, MainMenuActivity.class), false);
        }
    }

    void makeList() {
	    List<Schedule> upcomingAlertList;
	    // With no next schedule the upcoming list stays empty, so only the logo, headers and
	    // missed rows appear.
	    Schedule nextAlert = GlobalHelper.getVaultScheduleManager().getNextSchedule(true);
	    if(null == nextAlert) {
		    upcomingAlertList = new ArrayList<Schedule>();
	    }
	    else {
		    // The query starts one millisecond before the next alert's time, so the window is
		    // anchored on that alert.
		    upcomingAlertList = GlobalHelper.getVaultScheduleManager().getUpcomingSchedules(nextAlert.getTime() - 1,
		                                                                                    true);
	    }
	    // Missed alerts are measured against the current time at the moment the list is built.
	    List<Schedule> pendingAlertList = GlobalHelper.getVaultScheduleManager().getMissedSchedules(System.currentTimeMillis(), true);

	    SimpleDateFormat dateTimeFormat = null;

	    mItemList = new ArrayList<IListItem>();

	    // Application logo
	    ImageListItem logoItem = new ImageListItem(GlobalHelper.getResourceIdByName(getPackageName(),"drawable", "logo"));
	    mItemList.add(logoItem);

	    // Upcoming alerts, starting from the next scheduled alert; could be Medication, Appointment or
	    // Refill alerts
	    TextListItem upcomingAlertHeaderItem = new TextListItem(getString(GlobalHelper.getResourceIdByName(getPackageName(),
			    "string", "LabelUpcomingAlerts")), ColorHelper.getTextColor());
	    mItemList.add(upcomingAlertHeaderItem);

        List<String> upcomingTextList = new ArrayList<String>();
	    for (Schedule alert : upcomingAlertList) {
		    // Card uids and element uids are parallel comma lists: "c1,c2" with "e1,e2" yields two
		    // text entries, pairing c1 with e1 and c2 with e2, so the element list needs at least
		    // as many entries as the card list.
		    String[] cUidList = alert.getCardUID().split(",");
		    String[] ceUidList = alert.getCardElementUID().split(",");

		    for (int i = 0; i < cUidList.length; i++) {
			    Card card = null;
			    // A card that cannot be read is skipped silently, so an alert can yield fewer
			    // entries than it has uids.
			    try {
				    card = GlobalHelper.getVaultClient().getDocument(cUidList[i]);
			    } catch (DvException e) {
				}
			    if (card != null) {
                    Map<String, Dataset> allProtos;
                    try {
                        // The dataset map is fetched again for each card; on DvException it is
                        // empty and the display name line is left out.
                        allProtos =  GlobalHelper.getVaultClient().getAllDatasetsMap();
                    } catch (DvException e) {
                        allProtos = new HashMap<String, Dataset>();
                    }
	                Dataset proto = allProtos.get(card.getPrototypeUid());
				    CardElement elm = card.getCardElement(ceUidList[i]);
				    List<ScheduleStatus> options = new ArrayList<ScheduleStatus>();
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
				    // The format is chosen from the first resolved card element and then reused
				    // for every later upcoming entry.
				    if (dateTimeFormat == null) {
					    dateTimeFormat = UtilityHelper.getDateFormatByProtoUid(elm.getPrototypeElementUid());
				    }
                    Date date = new Date(alert.getTime());
				    // Each entry is the formatted time and a newline, then the dataset display
				    // name if found, then optionally a newline and the referenced card's nickname.
				    String statusText = dateTimeFormat.format(date) + "\n";
				    if (proto != null){
					    statusText += proto.getDisplayName();
				    }
	                // Only the first element named "Reference" is used; the loop stops there even
	                // when that card cannot be loaded.
	                for(CardElement eachCardElement : card.getAllElements()) {
		                if(eachCardElement.getName().equals( "Reference" )){
			                Card c = null;
			                try {
				                c = GlobalHelper.getVaultClient().getDocument(eachCardElement.getValue());
			                } catch (DvException e) {
			                }
			                if(c != null){
				                statusText += "\n" + c.getNickname();
			                }
			                break;
		                }
	                }
				    upcomingTextList.add(statusText);
			    }
		    }

	    }

        BaseAdapter listAdapter;

	    // All upcoming entries share one HorizontalListItem, placed between the two headers.
	    HorizontalListItem upcomingAlertListItem = new HorizontalListItem(upcomingTextList);
        mItemList.add(upcomingAlertListItem);

	    TextListItem pendingHeaderItem = new TextListItem(getString(GlobalHelper.getResourceIdByName(getPackageName(),
			    "string", "LabelMessageFeed")), ColorHelper.getTextColor());
	    mItemList.add(pendingHeaderItem);

        // Each missed row receives this adapter so it can call notifyDataSetChanged after removing
        // itself from mItemList.
        listAdapter = new xListAdapter<IListItem>(DashboardActivity.this, mItemList);
        // Go through the pending list backwards
        int size = pendingAlertList.size();
        // Walking the missed list from its end shows its last schedule first; for example, missed
        // [A, B, C] produce rows for C, then B, then A.
        for (int i = size-1; i >= 0; i--) {
            Schedule alert = pendingAlertList.get(i);
            String[] cUidList = alert.getCardUID().split(",");
            String[] ceUidList = alert.getCardElementUID().split(",");

            for (int j = 0; j < cUidList.length; j++) {
                // j is the card's position inside the alert's comma lists, used later to read and
                // write that card's entry in the status list.
                DashboardStatusListItem item = new DashboardStatusListItem(alert, j, cUidList[j], ceUidList[j],
                                                                           listAdapter, mItemList);
                mItemList.add(item);}
        }

	    setListAdapter(listAdapter);
    }

}
