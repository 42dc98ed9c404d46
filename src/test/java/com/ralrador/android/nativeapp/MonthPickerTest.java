package com.ralrador.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralrador.android.appnucleus.R;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.VaultScheduleManager;
import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.common.business.helper.CalendarEventDatabase;
import com.ralrador.android.nativeapp.calendarpicker.activity.MonthActivity;
import com.ralrador.android.nativeapp.calendarpicker.contract.CalendarPickerConstants;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The calendar of the appointments: the month picker that the calendar menu and the Month tab open
 * counts each day's appointments and hands back the day picked.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthPickerTest {
    private static final long HOUR = 3600 * 1000L;

    @Test
    public void pickerCountsEachDaysAppointmentsAndReturnsThePickedDay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VaultScheduleManager schedules = new VaultScheduleManager(app);
        GlobalHelper.setVaultScheduleManager(schedules);
        long tenth = midnight(10);
        schedules.addSchedule(schedule(tenth + 9 * HOUR, 3));
        schedules.addSchedule(schedule(tenth + 14 * HOUR, 3));
        schedules.addSchedule(schedule(tenth + 11 * HOUR, 1)); // an alert, no appointment
        schedules.addSchedule(schedule(midnight(12) + 9 * HOUR, 3));

        // As CardCalendarTabActivity and CardListActivity open it; each opening fills anew.
        Intent pick = null;
        for (int i = 0; i < 2; i++) {
            CalendarEventDatabase database = new CalendarEventDatabase(app);
            database.clearData();
            long calendarId = database.populateEvents();
            database.close();
            if (pick == null) {
                pick = new Intent("com.ralrador.android.nativeapp.calendarpicker.activity.MonthActivity.ACTION_PICK",
                        EventContentProvider.constructUri(app, calendarId));
            }
        }
        // Android takes the type from the provider when it resolves the intent.
        Intent typed = new Intent(pick).setDataAndType(pick.getData(), pick.resolveType(app));
        ResolveInfo picker = app.getPackageManager().resolveActivity(typed, 0);
        assertEquals(MonthActivity.class.getName(), picker.activityInfo.name);

        Activity month = Robolectric.buildActivity(MonthActivity.class, pick).setup().get();
        GridView grid = (GridView) month.findViewById(R.id.full_month);
        ListAdapter days = grid.getAdapter();
        assertEquals("10\n(2)", cellText(grid, tenth));
        assertEquals("11", cellText(grid, midnight(11)));
        assertEquals("12\n(1)", cellText(grid, midnight(12)));

        int position = position(days, tenth);
        grid.performItemClick(days.getView(position, null, grid), position, position);
        assertEquals(Activity.RESULT_OK, shadowOf(month).getResultCode());
        assertEquals(tenth, shadowOf(month).getResultIntent().getLongExtra(
                CalendarPickerConstants.CalendarDatePicker.IntentExtras.INTENT_EXTRA_EPOCH, 0));
        assertTrue(month.isFinishing());
    }

    private static long midnight(int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static Schedule schedule(long time, int type) {
        Schedule s = new Schedule();
        s.setTime(time);
        s.setType(type);
        s.setCardUID("C" + time);
        s.setCardElementUID("E" + time);
        s.setDescription("");
        return s;
    }

    private static int position(ListAdapter days, long epoch) {
        for (int i = 0; i < days.getCount(); i++) {
            if (((Long) days.getItem(i)) == epoch) {
                return i;
            }
        }
        throw new AssertionError("day not shown");
    }

    private static String cellText(GridView grid, long epoch) {
        ListAdapter days = grid.getAdapter();
        return ((TextView) days.getView(position(days, epoch), null, grid)).getText().toString();
    }
}
