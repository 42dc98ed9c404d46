/*
 * Holds a list of schedule status options, the index of the chosen one and an alert flag as public
 * fields, which the view it builds reads.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.view.View;

import com.ralrador.android.client.model.ScheduleStatus;
import com.ralrador.android.nativeapp.ui.component.AlertStatusListView;

import java.util.Vector;

public class AlertStatusListItem extends BasicItem {

	public Vector<ScheduleStatus> mOptions;
	public int mStatusIdx;
	public boolean mMedAlert;

	public AlertStatusListItem(Vector<ScheduleStatus> options, int statusIdx, boolean medAlert) {
		this.mOptions = options;
		this.mStatusIdx = statusIdx;
		this.mMedAlert = medAlert;
	}

	@Override
	public View draw(Context context) {
		// A new view is built on every call; mView is not used to cache it here.
		return new AlertStatusListView(context, this);
	}

}
