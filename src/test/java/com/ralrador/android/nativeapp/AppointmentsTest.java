package com.ralrador.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralrador.android.appnucleus.R;
import com.ralrador.android.nativeapp.calendarpicker.activity.MonthActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/**
 * From the launcher, on the seed's appointments: the check-up in 2 days at 10:00 and the
 * dentist in 8 days at 15:00, each with a reminder an hour before (an alert, not an appointment).
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {
    private final Calendar today = Calendar.getInstance();

    @Test
    public void monthListAndEditTabsAndTheDayPicked() throws Exception {
        Host host = new Host().activate("ctop", "1234").tap("Appointments");

        // Month: each appointment's day counts one; the check-up's day picked lists it alone.
        pick(host, 2);
        assertEquals(host.describe(), CardCalendarListActivity.class, host.current().getClass());
        List<String> day = host.screenTexts();
        assertTrue(day.toString(), day.contains("Check-up"));
        assertFalse(day.toString(), day.contains("Dentist"));

        // List: every appointment under its day.
        host.back().tap("List");
        List<String> all = host.screenTexts();
        assertTrue(all.toString(), all.indexOf("Check-up") < all.indexOf("Dentist") && all.indexOf("Check-up") > 0);

        // Edit: the calendar menu's picker hands back the dentist's day, whose appointment opens.
        host.tap("Edit").menu("Calendar");
        assertEquals(host.describe(), MonthActivity.class, host.current().getClass());
        pick(host, 8);
        assertEquals(host.describe(), AlertDetailActivity.class, host.current().getClass());
        assertTrue(host.describe(), host.screenTexts().containsAll(List.of("Dr. Brown", "Smile Dental", "15:00")));
    }

    @Test
    public void anAppointmentTodayIsAdded() throws Exception {
        // A minute east of UTC, today's local midnight comes before UTC's.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+00:01"));
        try {
            Host host = new Host().activate("ctop", "1234").tap("Appointments");
            GridView month = (GridView) ((ActivityGroup) host.current()).getCurrentActivity().findViewById(R.id.full_month);
            int position = Host.texts(month).indexOf("1") + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
            month.performItemClick(month.getChildAt(position), position, position);
            host.settle().click("action_bar_right_icon");
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), ((TextView) host.view("3")).getText().toString());
            host.type("1", "Dr. Clark").type("4", "23:59").type("5", "23:59").click("action_bar_right_icon").tap("Continue");
            assertTrue(Host.admin("events"), Host.admin("events").contains("prototype=Appointment"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Taps the day so many days ahead in the month shown (its next month if it falls there). */
    private void pick(Host host, int daysAhead) throws Exception {
        Calendar c = (Calendar) today.clone();
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        if (c.get(Calendar.MONTH) != today.get(Calendar.MONTH)) {
            host.click("next");
        }
        host.tap(c.get(Calendar.DAY_OF_MONTH) + "\n(1)");
    }
}
