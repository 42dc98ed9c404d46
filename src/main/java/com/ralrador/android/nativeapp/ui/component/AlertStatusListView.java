/*
 * Shows up to four radio options for one status slot of the global alert and writes the chosen
 * option back into that alert. The constructor reads which option is checked, either from the
 * alert's single status or, for statuses of 99998 and above, from the comma-separated status list
 * at this item's slot. Each button's id encodes both the slot and the option, so onClick can
 * recover the option from the tapped view alone. GlobalHelper.alert and GlobalHelper.futureAlert
 * are static state shared with the rest of the app.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.nativeapp.presenter.item.AlertStatusListItem;

public class AlertStatusListView extends LinearLayout implements View.OnClickListener {

	/**
	 * This is the multiplier in the id encoding. It keeps slot and option apart only while the
	 * option index stays below 100.
	 */
	private static final int FACTOR = 100;
	private AlertStatusListItem mStatusItem;
	/**
	 * There are only four buttons, so statusItem.mOptions must hold at most four entries or the
	 * loop below runs past this array.
	 */
	private int[] mRadioButtons = { GlobalHelper.getResourceIdByName("id", "status_option1"),
			GlobalHelper.getResourceIdByName("id", "status_option2"), GlobalHelper.getResourceIdByName("id", "status_option3"),
			GlobalHelper.getResourceIdByName("id", "status_option4") };

	public AlertStatusListView(Context context, AlertStatusListItem statusItem) {
		super(context);
		mStatusItem = statusItem;

		inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "alert_status"), this);

		TextView tv = (TextView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "status"));

		tv.setTextColor(ColorHelper.getTextHighColor());

		int idx = 0;
		if (GlobalHelper.alert != null) {
			// statuses at or above 99998 are kept per entry in the status list
			if (GlobalHelper.alert.getStatus() >= 99998) {
				// For example, with the list "1,0,2" and mStatusIdx 1, idx is 0. A missing or
				// non-numeric entry also leaves idx at 0, so the first option is checked.
				String[] statusArray = GlobalHelper.alert.getStatusList().split(",");
				if (statusItem.mStatusIdx < statusArray.length) {
					try {
						idx = Integer.parseInt(statusArray[statusItem.mStatusIdx]);
					} catch (NumberFormatException e) {
						Log.e(getClass().getSimpleName(), "Constructor", e);
					}
				}

			} else {
				idx = GlobalHelper.alert.getStatus();
			}
		}

		int size = statusItem.mOptions.size();
		for (int i = 0; i < size; i++) {
			RadioButton rb = (RadioButton) findViewById(mRadioButtons[i]);
			// The id is (slot + 1) * 100 + option, so slot 2 with option 3 gives 303. After setId,
			// the layout id no longer finds this button.
			int id = ((statusItem.mStatusIdx + 1) * FACTOR + i);
			rb.setId(id);
			rb.setOnClickListener(this);

			rb.setText(statusItem.mOptions.get(i).getName());
			rb.setTextColor(ColorHelper.getTextColor());

			if (i == idx) {
				rb.setChecked(true);
			}

			// Future alerts are not editable
			if (GlobalHelper.futureAlert) {
				if (i == idx) {
					rb.setEnabled(false);
				} else {
					rb.setEnabled(false);
				}
			}
		}

		// These buttons are the ones no option uses, and they keep their layout ids.
		for (int i = size; i < 4; i++) {
			findViewById(mRadioButtons[i]).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();

		// This inverts the encoding, so 303 % (100 * 3) gives 3. Ids built by this view always
		// leave a remainder below FACTOR.
		vid = (vid % (FACTOR * (mStatusItem.mStatusIdx + 1)));

		if (vid < FACTOR && GlobalHelper.alert != null) {
			if (mStatusItem.mMedAlert) {
				// A medication alert is switched to 99999, the per-slot list mode, and its list
				// entry is replaced before the alert goes to the schedule manager. The manager
				// therefore receives the new values.
				GlobalHelper.alert.setStatus(99999);
				GlobalHelper.alert.setStatusList(updateStatusAtIndex(GlobalHelper.alert.getStatusList(), vid, mStatusItem.mStatusIdx));
				GlobalHelper.initVaultAlert();
				GlobalHelper.getVaultScheduleManager().updateScheduleStatus(GlobalHelper.alert);
				Log.v(getClass().getSimpleName(), "Status updated: " + GlobalHelper.alert.getStatusList());
			} else {
				// Other alerts store the option index itself as the single status, and nothing
				// else is called.
				GlobalHelper.alert.setStatus(vid);
			}
		}
	}

	/**
	 * Replaces the entry at statusIdx in a comma-separated list, e.g. "1,0,2" with index 1 and
	 * status 3 gives "1,3,2". A null list stays null, and an index past the end leaves the list
	 * as it is.
	 */
	private String updateStatusAtIndex(String statusList, int newStatus, int statusIdx) {
		String result = "";

		if (statusList == null) {
			result = null;
		} else {
			String[] statusArray = statusList.split(",");

			if (statusIdx < statusArray.length) {
				statusArray[statusIdx] = String.valueOf(newStatus);
				// The entries are rejoined with commas between them. Note that String.split drops
				// trailing empty entries, so "1,," becomes just "1".
				for (String status : statusArray) {
					if (result.length() > 0) {
						result += ",";
					}
					result += status;
				}
			} else {
				result = statusList;
			}
		}
		return result;
	}
}
