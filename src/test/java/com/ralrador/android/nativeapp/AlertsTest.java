package com.ralrador.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.VaultScheduleManager;
import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.common.business.helper.AlertHelper;

import host.Host;

/**
 * From the launcher, on the seed's alerts: a dose missed 5 minutes ago and one due in an hour
 * (and later ones), the check-up's reminder in 2 days at 9:00, the dentist's in 8 days at 14:00.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private static final long MINUTE = 60 * 1000L;
    private static final String PREVIOUS = "alert_list_title_left_icon", NEXT = "alert_list_title_right_icon";
    private final long now = System.currentTimeMillis();

    @Test
    public void todayNotificationDetailAndWeekList() throws Exception {
        // Today: the strip of upcoming alerts holds the dose in an hour; then the missed dose with
        // its status choices.
        Host host = new Host().activate("ctop", "1234").menu("Today");
        List<String> today = host.screenTexts();
        int upcoming = today.indexOf(string("LabelUpcomingAlerts")), missed = today.indexOf(string("LabelMessageFeed"));
        assertTrue(today.toString(), upcoming >= 0 && missed == upcoming + 2);
        assertAlert(today.get(upcoming + 1), now + 60 * MINUTE);
        assertAlert(today.get(missed + 1), now - 5 * MINUTE);
        assertEquals(today.toString(), List.of("Taken", "Skipped"), today.subList(missed + 2, today.size()));

        // The missed dose was posted as a notification: its tap opens the alert's detail, where
        // the status chosen and saved reaches the server.
        host.back().notification("Take Amoxicillin 500 mg");
        assertEquals(host.describe(), AlertDetailActivity.class, host.current().getClass());
        assertTrue(host.describe(), host.screenTexts().containsAll(List.of("Amoxicillin", "Pending", "Taken", "Skipped")));
        host.tap("Taken").click("action_bar_right_icon");
        String events = Host.admin("events");
        assertTrue(events, events.contains("update-card-element C-MA-1 Schedule=1"));

        // The alert list, from last week on: each week's dates, and only the alerts that fall in it.
        host.tap("Alerts");
        Map<String, Integer> weekOf = new LinkedHashMap<>();
        weekOf.put("Amoxicillin", weeksAhead(now - 5 * MINUTE));
        weekOf.put("Check-up", weeksAhead(at(2, 9)));
        weekOf.put("Dentist", weeksAhead(at(8, 14)));
        SimpleDateFormat range = new SimpleDateFormat("MMM dd, yyyy");
        host.click(PREVIOUS);
        for (int week = -1; week <= 2; week++) {
            List<String> page = host.screenTexts();
            Calendar first = Calendar.getInstance(), last = Calendar.getInstance();
            first.setTimeInMillis(weekStart(now));
            first.add(Calendar.DAY_OF_MONTH, 7 * week);
            last.setTime(first.getTime());
            last.add(Calendar.DAY_OF_MONTH, 6);
            assertTrue(week + ": " + page, page.contains(range.format(first.getTime()) + " - " + range.format(last.getTime())));
            for (Map.Entry<String, Integer> alert : weekOf.entrySet()) {
                assertEquals(week + " " + alert.getKey() + ": " + page, alert.getValue() == week, page.contains(alert.getKey()));
            }
            if (week < 2) {
                host.click(NEXT);
            }
        }

        // A stored alert whose schedule element the card no longer has is passed over when the
        // statuses are reported.
        Schedule stale = new Schedule();
        stale.setCardUID("C-MA-1");
        stale.setCardElementUID("E-GONE");
        stale.setStatus(1);
        stale.setTime(now);
        VaultScheduleManager schedules = GlobalHelper.getVaultScheduleManager();
        schedules.addSchedule(stale);
        schedules.reportStatusTime = now;
        schedules.reportScheduleStatus(now, GlobalHelper.getVaultClient());

        // A refresh of the alerts while the vault is locked keeps the stored ones.
        int appointments = GlobalHelper.getVaultScheduleManager().getAllAppointments().size();
        assertTrue(appointments > 0);
        GlobalHelper.getVaultClient().disableAccessToWalletStore();
        AlertHelper.handleAlerts();
        assertEquals(appointments, GlobalHelper.getVaultScheduleManager().getAllAppointments().size());

        // After the device starts again, the scheduler runs without the app being opened.
        host.boot();
        assertTrue(SchedulerService.schedulerThread != null && SchedulerService.schedulerThread.isAlive());
    }

    /** An alert of the Today screen: its time (within a minute, as the seed is made), type and medication. */
    private static void assertAlert(String shown, long time) throws Exception {
        String[] lines = shown.split("\n");
        assertEquals(shown, "Medication Alerts", lines[1]);
        assertEquals(shown, "Amoxicillin", lines[2]);
        long at = new SimpleDateFormat("MM/dd/yyyy hh:mm a").parse(lines[0]).getTime();
        assertTrue(shown, Math.abs(at - time) <= 2 * MINUTE);
    }

    private static String string(String name) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getString(app.getResources().getIdentifier(name, "string", Host.PACKAGE));
    }

    /** Today plus some days, at an hour. */
    private long at(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis();
    }

    private static long weekStart(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7));
        return c.getTimeInMillis();
    }

    private int weeksAhead(long time) {
        return (int) Math.round((weekStart(time) - weekStart(now)) / (7 * 24 * 60 * 60000.0));
    }
}
