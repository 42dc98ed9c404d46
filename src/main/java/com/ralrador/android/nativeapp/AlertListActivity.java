/*
 * Lists a user's schedules one week at a time. makeList loads the grouped schedules, drops type 2
 * schedules whose time is still ahead, buckets the rest under a "week,week-year" key and shows the
 * current week. redraw runs makeList on resume and on gaining focus when isWdbChanged reports a
 * change. The header buttons move mPeriodCursor by seven days and refill the same item list from
 * the buckets without reloading. Tapping an item stores a copy of its schedule in
 * GlobalHelper.alert and opens AlertDetailActivity, which reads it from there.
 */
package com.ralrador.android.nativeapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.nativeapp.presenter.item.ScheduleItem;
import com.ralrador.android.nativeapp.ui.component.xListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * AlertList Activity used for listing schedules week by week
 *
 */
public class AlertListActivity extends WalletListActivity implements View.OnClickListener {
    /**
     * Items of the week on screen; this is the list passed to the adapter in makeList, and onClick
     * refills it in place.
     */
    private List<ScheduleItem> mItemList;
    private List<Card> mCardsList;
    private String mUserUid, mCategoryUid;
    private ImageButton mLeftButton, mRightButton;
    /**
     * Bundle key under which onSaveInstanceState stores mCurrentPosition and onCreate reads it
     * back.
     */
    private static final String KEY_CUR_POS = "current pos";

    long mDBLastModified = 0;
    private int mCurrentPosition;
    /**
     * Used for both ends of the week range in the header, giving "MMM dd, yyyy - MMM dd, yyyy".
     */
    private SimpleDateFormat mFormatter = new SimpleDateFormat("MMM dd, yyyy");
    /**
     * Any instant inside the week on screen; makeList sets it to now and onClick steps it.
     */
    private Date mPeriodCursor;
    /**
     * Week keys in the order first met while bucketing; makeList uses it to tell whether a bucket
     * exists yet.
     */
    private List<String> mPeriodList = new LinkedList<String>();
    /**
     * Keys are "WEEK_OF_YEAR,week year": days at the end of the year that Calendar counts as week
     * 1 take the next year, as that week's days in January do.
     */
    private Map<String, List<ScheduleItem>> mMonthScheduleListMap = new HashMap<String, List<ScheduleItem>>();

    /*
     * Activity onCreate
     */
    @Override
    protected void onCreate(Bundle icicle) {
        init_view(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "alert_list"));
        super.onCreate(icicle);

        // icicle is null on a first launch, so mCurrentPosition keeps its default of 0.
        if (icicle != null) {
            mCurrentPosition = icicle.getInt(KEY_CUR_POS);
        }

        // set context menu for listview and then register it
        ListView list_view = getListView();

        list_view.setTextFilterEnabled(true);
        list_view.setSelector(DrawableHelper.getListSelector(getResources()));
        registerForContextMenu(list_view);

        mUserUid = GlobalHelper.userUid;

        mCategoryUid = GlobalHelper.categoryUid;
        Map<String,Datagroup> catMap;

        try {
            catMap = GlobalHelper.getVaultClient().getAllDatagroupsMap();
        } catch (com.ralrador.android.client.DvException e) {
            catMap = new HashMap<String,Datagroup>();
        }

        Datagroup cat = catMap.get(mCategoryUid);
        String title = "";

        // The title falls back to the datagroup's name when its display name is empty, and stays
        // empty when the datagroup is not found.
        if (cat != null) {
            if (cat.getDisplayName().length() > 0)
                title = cat.getDisplayName();
            else
                title = cat.getName();
        }

        mLeftButton = (ImageButton) findViewById(
                GlobalHelper.getResourceIdByName(getPackageName(), "id", "alert_list_title_left_icon"));
        mLeftButton.setOnClickListener(this);

        mRightButton = (ImageButton) findViewById(
                GlobalHelper.getResourceIdByName(getPackageName(), "id", "alert_list_title_right_icon"));
        mRightButton.setOnClickListener(this);

        setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "alert_list_layout"));
        setTitle(title);

    }

    @Override
    protected void onResume() {
        super.onResume();

        redraw();
    }

    public void onClick(View v) {
        super.onClick(v);
        Calendar cal = Calendar.getInstance();
        cal.setTime(mPeriodCursor);
        // one week in milliseconds
        int pUnit = 604800000;
        if (v.getId() == GlobalHelper.getResourceIdByName(getPackageName(), "id", "alert_list_title_left_icon")) {
            // A click on any other view leaves the cursor where it is but still refreshes the list
            // and the header.
            cal.setTimeInMillis(cal.getTimeInMillis() - pUnit);
        } else if (v.getId() == GlobalHelper.getResourceIdByName(getPackageName(), "id",
                "alert_list_title_right_icon")) {
            cal.setTimeInMillis(cal.getTimeInMillis() + pUnit);
        }
        mPeriodCursor = cal.getTime();
        // The key must be built exactly as in makeList or the lookup misses; a week with no
        // schedules shows an empty list.
        String curPeriod = cal.get(Calendar.WEEK_OF_YEAR) + "," + cal.getWeekYear();
        mItemList.clear();
        if (mMonthScheduleListMap.containsKey(curPeriod)) {
            List<ScheduleItem> aList = mMonthScheduleListMap.get(curPeriod);
            mItemList.addAll(aList);
        }
        // The adapter is null until makeList has run.
        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        TextView tv = (TextView) findViewById(
                GlobalHelper.getResourceIdByName(getPackageName(), "id", "alert_list_title_text"));
        tv.setText(processWeekString(curPeriod));
    }

    private String processWeekString(String curPeriod) {
        String result = "";
        try {
            String[] weekAndYear = curPeriod.split(",");
            int week = Integer.parseInt(weekAndYear[0]);
            int year = Integer.parseInt(weekAndYear[1]);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            // Reading the time back forces Calendar to recompute its fields, so the next set
            // builds on the new year or week.
            cal.setTime(cal.getTime());
            cal.set(Calendar.WEEK_OF_YEAR, week);
            cal.setTime(cal.getTime());
            int first = cal.getFirstDayOfWeek();
            cal.set(Calendar.DAY_OF_WEEK, first);
            result = mFormatter.format(cal.getTime());
            result += " - ";
            // If weeks start on Sunday (1) the range ends on Saturday (7); otherwise it ends on
            // Sunday (1), the last day of a Monday-based week.
            cal.set(Calendar.DAY_OF_WEEK, first == 1 ? 7 : 1);
            result += mFormatter.format(cal.getTime());
        } catch(Exception e) {

        }
        // Any failure, such as the empty key genWeekYearString returns on error, leaves the header
        // empty.
        return result;
    }

    /**
     * Builds the same "WEEK_OF_YEAR,week year" key that makeList and onClick use, or returns "" on
     * failure.
     */
    private String genWeekYearString(Date date) {
        String s = "";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            s = cal.get(Calendar.WEEK_OF_YEAR) + "," + cal.getWeekYear();
        } catch(Exception e) {}

        return s;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            redraw();
        }
    }

    private void redraw() {

        VaultClient vault_api = GlobalHelper.getVaultClient();

        // A rebuild always returns the view to the current week, replacing any week reached with
        // the buttons.
        if (vault_api != null && isWdbChanged()) {
            makeList();
            TextView tv = (TextView) findViewById(
                    GlobalHelper.getResourceIdByName(getPackageName(), "id", "alert_list_title_text"));
            tv.setTextColor(ColorHelper.getTextColor());
            tv.setText(processWeekString(genWeekYearString(new Date())));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CUR_POS, mCurrentPosition);
    }

    /**
     * Groups the schedules by week and shows the current week.
     *
     */
    private void makeList() {
        GlobalHelper.dateFormat = null;
        mMonthScheduleListMap.clear();
        mPeriodList.clear();
        mItemList = new ArrayList<>();

        try {
            mCardsList = GlobalHelper.getVaultClient().getScheduleDocuments(mUserUid);
        } catch (DvException e) {
            // On a load failure the card list is empty rather than null.
            mCardsList = new ArrayList<>();
        }
        GlobalHelper.deepCopy(mCardsList);
        List<ScheduleItem> alertList = new LinkedList<>();
        List<Schedule> localAlertList = GlobalHelper.getVaultScheduleManager().getAllSchedulesGrouped();
        for (Schedule pAlert : localAlertList) {
            // Type 2 schedules appear only once their time has passed; all other types are kept
            // whatever their time.
            if (pAlert.getType() == 2 && pAlert.getTime() > System.currentTimeMillis()) {
                continue;
            }
            alertList.add(new ScheduleItem(pAlert));
        }
        Calendar cal = Calendar.getInstance();
        for (ScheduleItem alert : alertList) {
            cal.setTime(alert.getDatetime());
            // For example, two schedules in the same week give the same key and land in one
            // bucket, in the order getAllSchedulesGrouped returned them.
            String period = cal.get(Calendar.WEEK_OF_YEAR) + "," + cal.getWeekYear();
            if (!mPeriodList.contains(period)) {
                mPeriodList.add(period);
                mMonthScheduleListMap.put(period, new LinkedList<ScheduleItem>());
            }
            List<ScheduleItem> aList = mMonthScheduleListMap.get(period);
            if (aList != null) {
                aList.add(alert);
            }
        }
        // The cursor starts at now, so the first week shown is the current one.
        cal.setTime(new Date());
        mPeriodCursor = cal.getTime();
        String curPeriod = cal.get(Calendar.WEEK_OF_YEAR) + "," + cal.getWeekYear();
        if (mMonthScheduleListMap.containsKey(curPeriod)) {
            List<ScheduleItem> aList = mMonthScheduleListMap.get(curPeriod);
            for (ScheduleItem item : aList) {
                mItemList.add(item);
            }
        }
        // setup BaseAdapter
        setListAdapter(new xListAdapter<ScheduleItem>(this, mItemList));
    }

    /**
     * Method to handle the click of a list item
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes the current week's items, the same list the adapter shows.
        ScheduleItem alertItem = mItemList.get(position);
        // AlertDetailActivity reads GlobalHelper.alert in onCreate, so it must be set before the
        // activity starts.
        GlobalHelper.alert = alertItem.getAlert().deepClone();
        Intent intent = new Intent(this, AlertDetailActivity.class);
        myStartActivity(intent, false);
    }

    static class AlertComparatorByDate implements Comparator<ScheduleItem> {
        public int compare(ScheduleItem arg0, ScheduleItem arg1) {
            // Orders items by ascending date and time.
            return arg0.getDatetime().compareTo(arg1.getDatetime());
        }
    }
}
