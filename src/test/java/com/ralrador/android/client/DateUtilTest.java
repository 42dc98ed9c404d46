/*
 * Checks the conversions between the server's ISO-8601 last-update strings and Date: a round trip
 * through a Resource record, the handling of offsets, the epoch fallback, and the current-time
 * string that the sync request shortens.
 */
package com.ralrador.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrador.android.client.model.Resource;

import java.util.Date;

import org.junit.Test;

/**
 * The server's last-update timestamps, as records and the sync request carry them.
 */
public class DateUtilTest {

    @Test
    public void serverTimestampParsesAndFormatsBackUnchanged() {
        Resource read = new Resource();
        read.setLastUpdate("2024-05-01T12:34:56.789+00:00");
        Date date = read.getLastUpdateAsDate();
        // The string names 12:34:56.789 UTC on 2024-05-01, which is 1714566896789 ms after the
        // epoch.
        assertEquals(1714566896789L, date.getTime());

        Resource written = new Resource();
        written.setLastUpdateAsDate(date);
        assertEquals("2024-05-01T12:34:56.789+00:00", written.getLastUpdate());
    }

    @Test
    public void offsetsAreHonoured() {
        assertEquals(DateUtil.StringDateToDate("2024-05-01T12:34:56.789+00:00"),
                DateUtil.StringDateToDate("2024-05-01T14:34:56.789+02:00"));
        assertEquals(DateUtil.StringDateToDate("2024-05-01T12:34:56.789+00:00"),
                DateUtil.StringDateToDate("2024-05-01T12:34:56.789Z"));
    }

    @Test
    public void missingOrUnreadableLastUpdateIsTheEpoch() {
        Resource resource = new Resource();
        assertEquals(0L, resource.getLastUpdateAsDate().getTime());
        // A missing value and an unreadable one both fall back to the epoch rather than throwing.
        resource.setLastUpdate("yesterday");
        assertEquals(0L, resource.getLastUpdateAsDate().getTime());
    }

    @Test
    public void nowIsInTheFormTheSyncRequestCompacts() {
        long before = System.currentTimeMillis();
        String now = DateUtil.GetUTCdatetimeAsString();
        // 29 characters is the full form yyyy-MM-ddTHH:mm:ss.SSS+00:00, milliseconds and offset
        // included.
        assertEquals(29, now.length());
        assertTrue(Math.abs(DateUtil.StringDateToDate(now).getTime() - before) < 5000);
        // convertDate keeps only the date and time digits and ends in +0000, so
        // 2024-05-01T12:34:56.789+00:00 becomes 20240501123456+0000.
        assertEquals(now.substring(0, 4) + now.substring(5, 7) + now.substring(8, 10)
                + now.substring(11, 13) + now.substring(14, 16) + now.substring(17, 19) + "+0000",
                VaultAgent.convertDate(now));
    }
}
