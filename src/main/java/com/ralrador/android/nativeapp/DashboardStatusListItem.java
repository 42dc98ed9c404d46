/*
 * Carries one card of a missed alert into the dashboard list: the schedule, the card's position in
 * its comma lists, its card and element uids, and the shared adapter and item list that
 * DashboardStatusListView uses to drop this row after a status is chosen. Each draw call builds a
 * new view.
 */
package com.ralrador.android.nativeapp;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.common.ui.interfaces.IListItem;

import java.util.List;

class DashboardStatusListItem implements IListItem {

	Schedule alert;
	int statusIdx;
	String cUid;
	String ceUid;
	BaseAdapter listAdapter;
	List<IListItem> list;

    public DashboardStatusListItem(Schedule alert, int statusIdx, String cUid, String ceUid, BaseAdapter listAdapter,
                                   List<IListItem> list){
        this.alert = alert;
        this.statusIdx = statusIdx;
	    this.cUid = cUid;
	    this.ceUid = ceUid;
	    this.listAdapter = listAdapter;
	    this.list = list;
    }

    @Override
    public View draw(Context ctx) {
        return new DashboardStatusListView(ctx, this);
    }
}
