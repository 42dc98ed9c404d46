/*
 * Builds a three-tab calendar screen. The first tab is a month view, opened through a custom pick
 * action whose content URI points at a freshly rebuilt event database. The second tab is the event
 * list with SHOW_ALL set, and the third is the card editing list. The month tab is selected first.
 */
package com.ralrador.android.nativeapp;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.business.helper.CalendarEventDatabase;

public class CardCalendarTabActivity extends TabActivity
{
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The window feature must be requested before setContentView installs the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(GlobalHelper.getResourceIdByName(getPackageName(),"layout", "card_calendar_tab"));

        TabHost tabHost = getTabHost();

        // Month
        TabSpec monthTabSpec = tabHost.newTabSpec("Month")
        	.setIndicator(getString(GlobalHelper.getResourceIdByName(getPackageName(),"string", "CalendarTabMonth")), null)
        	.setContent(onCalendarAction());

        // List
        Intent intentList = new Intent().setClass(this, CardCalendarListActivity.class);
        // With SHOW_ALL set, the list tab shows every event instead of a single day.
        intentList.putExtra(CardCalendarListActivity.SHOW_ALL, true);
        TabSpec allTabSpec = tabHost.newTabSpec("List")
        	.setIndicator(getString(GlobalHelper.getResourceIdByName(getPackageName(),"string", "CalendarTabList")) , null)
        	.setContent(intentList);

        // Edit
        Intent intentEdit;
        intentEdit = new Intent().setClass(this, CardListActivity.class);
        TabSpec editTabSpec = tabHost.newTabSpec("Edit")
        	.setIndicator(getString(GlobalHelper.getResourceIdByName(getPackageName(),"string", "CalendarTabEdit")), null)
        	.setContent(intentEdit);

        tabHost.addTab(monthTabSpec);

        tabHost.addTab(allTabSpec);

        tabHost.addTab(editTabSpec);

        tabHost.setCurrentTab(0);
    }

	private Intent onCalendarAction()
	{
		CalendarEventDatabase database = new CalendarEventDatabase(this);
		// The event database is cleared and filled again each time this tab host is created. The
		// calendar id returned by populateEvents goes into the content URI given to the month
		// view.
		database.clearData();
		
		long calendar_id = database.populateEvents();
		database.close();
		
		Uri uri = EventContentProvider.constructUri(this, calendar_id);
		Intent intent = new Intent("com.ralrador.android.nativeapp.calendarpicker.activity.MonthActivity.ACTION_PICK", uri);
		return intent;
	}
}
