package com.ralrador.android.nativeapp.calendarpicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.business.helper.CalendarEventDatabase;
import com.ralrador.android.nativeapp.CardCalendarListActivity;
import com.ralrador.android.nativeapp.calendarpicker.contract.CalendarPickerConstants;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Month picker: the days of a month in a grid, each with the number of events that the intent's
 * provider uri (EventContentProvider) holds for it; prev/next change the month. A picked day goes
 * back to the caller as CalendarPickerConstants' epoch extra. Embedded in the calendar tabs, where
 * nobody waits for a result, it opens that day's appointment list instead.
 */
public class MonthActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String KEY_MONTH = "month";
	/** Six weeks, enough for any month. */
	private static final int DAYS_SHOWN = 42;

	private Calendar mMonth;	// midnight of the first day of the month shown
	private final long[] mDays = new long[DAYS_SHOWN + 1];	// local midnights of the cells, then the end
	private final int[] mCounts = new int[DAYS_SHOWN];
	private TextView mTitle;
	private DayAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(res("layout", "months_view"));

		mMonth = Calendar.getInstance();
		if (savedInstanceState != null) {
			mMonth.setTimeInMillis(savedInstanceState.getLong(KEY_MONTH));
		}
		mMonth.set(Calendar.DAY_OF_MONTH, 1);
		mMonth.set(Calendar.HOUR_OF_DAY, 0);
		mMonth.set(Calendar.MINUTE, 0);
		mMonth.set(Calendar.SECOND, 0);
		mMonth.set(Calendar.MILLISECOND, 0);

		mTitle = (TextView) findViewById(res("id", "month_title"));

		LinearLayout header = (LinearLayout) findViewById(res("id", "weekdays_header"));
		String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
		for (int i = 0; i < 7; i++) {
			TextView name = new TextView(this);
			name.setText(weekdays[(mMonth.getFirstDayOfWeek() - 1 + i) % 7 + 1]);
			name.setGravity(Gravity.CENTER);
			name.setTextColor(getResources().getColor(res("color", "weekday_highlight")));
			header.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}

		GridView grid = (GridView) findViewById(res("id", "full_month"));
		mAdapter = new DayAdapter();
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(this);

		findViewById(res("id", "prev")).setOnClickListener(this);
		findViewById(res("id", "next")).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Counted again on each return: the events are refilled whenever a calendar is opened.
		showMonth();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(KEY_MONTH, mMonth.getTimeInMillis());
	}

	@Override
	public void onClick(View v) {
		mMonth.add(Calendar.MONTH, v.getId() == res("id", "prev") ? -1 : 1);
		showMonth();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		long epoch = mDays[position];
		if (getParent() == null) {
			Intent result = new Intent();
			result.putExtra(CalendarPickerConstants.CalendarDatePicker.IntentExtras.INTENT_EXTRA_EPOCH, epoch);
			setResult(RESULT_OK, result);
			finish();
		} else {
			Intent intent = new Intent(this, CardCalendarListActivity.class);
			intent.putExtra(CardCalendarListActivity.SHOW_DATE, epoch);
			startActivity(intent);
		}
	}

	private void showMonth() {
		mTitle.setText(new SimpleDateFormat("MMMM yyyy").format(mMonth.getTime()));

		// The grid starts on the first day of the week that holds the 1st.
		Calendar day = (Calendar) mMonth.clone();
		day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7));
		for (int i = 0; i <= DAYS_SHOWN; i++) {
			mDays[i] = day.getTimeInMillis();
			day.add(Calendar.DAY_OF_MONTH, 1);
		}

		Arrays.fill(mCounts, 0);
		Cursor c = getContentResolver().query(getIntent().getData(),
				new String[] { CalendarEventDatabase.COLUMN_DTSTART },
				CalendarEventDatabase.COLUMN_DTSTART + " >= ? AND " + CalendarEventDatabase.COLUMN_DTSTART + " < ?",
				new String[] { String.valueOf(mDays[0]), String.valueOf(mDays[DAYS_SHOWN]) }, null);
		try {
			while (c.moveToNext()) {
				long start = c.getLong(0);
				int i = 0;
				while (start >= mDays[i + 1]) {
					i++;
				}
				mCounts[i]++;
			}
		} finally {
			c.close();
		}
		mAdapter.notifyDataSetChanged();
	}

	private int res(String className, String name) {
		return GlobalHelper.getResourceIdByName(getPackageName(), className, name);
	}

	/** One cell per day: its number, and under it the count of its events if it has any. */
	private class DayAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return DAYS_SHOWN;
		}

		@Override
		public Object getItem(int position) {
			return mDays[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView cell = convertView != null ? (TextView) convertView : new TextView(MonthActivity.this);
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(mDays[position]);
			String text = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
			if (mCounts[position] > 0) {
				text += "\n(" + mCounts[position] + ")";
			}
			cell.setText(text);
			cell.setGravity(Gravity.CENTER);
			cell.setLines(2);
			cell.setTextColor(getResources().getColor(res("color", "days")));

			long now = System.currentTimeMillis();
			String background;
			if (day.get(Calendar.MONTH) != mMonth.get(Calendar.MONTH)) {
				background = day.get(Calendar.MONTH) % 2 == 0 ? "calendar_date_background_passive_even" : "calendar_date_background_passive_odd";
			} else if (mCounts[position] > 0) {
				background = "calendar_date_background_with_count";
			} else if (now >= mDays[position] && now < mDays[position + 1]) {
				background = "calendar_date_background_active_selected";
			} else {
				background = "calendar_date_background_active";
			}
			cell.setBackgroundColor(getResources().getColor(res("color", background)));
			return cell;
		}
	}
}
