package com.ralrador.android.btapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.ralrador.android.containerapp.HTMLActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Host;
import standin.bluetooth.Meter;

/**
 * From the launcher after activation: the HTML wallet's page calls BluetoothAPI.getSession()
 * on the bridge that HTMLActivity added (btapi.BluetoothJS), as the page makes its calls, against
 * the device stand-ins of stubs/test-java. The page's callbacks are the javascript: URLs that
 * BluetoothJS loads into the wallet's WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJSTest {
    /**
     * Holds every javascript: URL loaded into the page since openPage, in load order; await scans
     * it from the start, so a callback that ran in an earlier step still matches.
     */
    private final List<String> calls = new ArrayList<>();
    private WebView page;
    /**
     * openPage seeds this with the URL already loaded, so runPage records only the loads that come
     * after it.
     */
    private String lastUrl;
    private BluetoothJS session;

    @Before
    public void openPage() throws Exception {
        // The adapter is switched on first, so that isEnabled reports true and the session has an
        // adapter to work with.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The owner's vault gets an HTML prototype; after a sync the main menu opens the HTML wallet.
        Host host = new Host().activate("ctop", "1234");
        Host.admin("html-wallet?on=true");
        host.menu("Sync");
        // host.describe() is the failure message, so a sync that does not open the HTML wallet
        // shows where the host ended up.
        assertEquals(host.describe(), HTMLActivity.class, host.current().getClass());
        page = (WebView) host.view("web_content_view");
        lastUrl = shadowOf(page).getLastLoadedUrl();
        // The session comes from the same interface object the page sees, so each call here goes
        // through the bridge the page uses.
        session = ((HTMLActivity.BluetoothAPI) shadowOf(page).getJavascriptInterface("BluetoothAPI")).getSession();
    }

    /** Runs the main looper's due tasks one at a time, keeping each URL that is loaded into the page. */
    private void runPage() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The URL is checked after each single task rather than once the looper is idle; if two
        // callbacks ran back to back, only the last would still be visible at idle.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String url = shadowOf(page).getLastLoadedUrl();
            if (url != lastUrl) {
                calls.add(url);
                lastUrl = url;
            }
        }
    }

    @Test
    public void pairedDevicesAreListedAsJson() throws Exception {
        Meter.nonin("00:1C:05:00:00:01", 97, 64, 2015, 3, 14, 9, 30).pair();
        Meter.andBloodPressure("00:09:1F:00:00:02", 120, 80, 72, 96, 5).pair();
        assertTrue(session.isAvailable());
        assertTrue(session.isEnabled());
        JSONArray list = new JSONArray(session.listPairedDevices());
        assertEquals(2, list.length());
        JSONObject bp = device(list, "00:09:1F:00:00:02");
        assertEquals("A&D UA-651PBT-Ci", bp.getString("mName"));
        assertEquals(2308, bp.getInt("mDeviceClass"));
        assertTrue(bp.getBoolean("mPaired"));
        assertEquals(2324, device(list, "00:1C:05:00:00:01").getInt("mDeviceClass"));
    }

    @Test
    public void bloodPressureFromAnAndMeterReachesOnExtra() throws Exception {
        // The meter is kept so that the test can later wait for it to finish and read what it
        // received.
        Meter meter = Meter.andBloodPressure("00:09:1F:00:00:03", 120, 80, 72, 96, 5).pair();
        JSONObject m = read("00:09:1F:00:00:03", null);
        assertEquals(120, m.getInt("pressureSystolic"));
        assertEquals(80, m.getInt("pressureDiastolic"));
        assertEquals(96, m.getInt("pressureMAP"));
        assertEquals(72, m.getInt("heartRateValue"));
        // the meter's clock is mapped onto the phone's through its transmission time
        long ago = System.currentTimeMillis() - m.getLong("pressureCaptureTime");
        assertTrue(ago + " ms", Math.abs(ago - 5 * 60000) < 30000);
        waitFor(meter);
        assertEquals("PWA1", new String(meter.received(), "US-ASCII"));
    }

    @Test
    public void weightFromAnAndScaleReachesOnExtra() throws Exception {
        Meter.andWeightScale("00:09:1F:00:00:04", "072.30", "kg", 2).pair();
        JSONObject m = read("00:09:1F:00:00:04", null);
        // The scale's text "072.30" must come out as exactly 72.3, hence the zero delta.
        assertEquals(72.3, m.getDouble("weightValue"), 0);
        assertEquals("kg", m.getString("weightUnit"));
    }

    @Test
    public void pulseOximeterReadingReachesOnExtra() throws Exception {
        Meter.nonin("00:1C:05:00:00:05", 97, 64, 2015, 3, 14, 9, 30).pair();
        // Only this meter is reached with the SPP service UUID given explicitly; the other reads
        // pass null.
        JSONObject m = read("00:1C:05:00:00:05", Meter.SPP.toString());
        assertEquals(97, m.getInt("oxygenValue"));
        assertEquals(64, m.getInt("heartRateValue"));
        // The reading's clock fields are taken as GMT, so gmt(2015, 3, 14, 9, 30) gives the
        // expected epoch milliseconds.
        assertEquals(gmt(2015, 3, 14, 9, 30), m.getLong("oxygenCaptureTime"));
        // The session must also report the disconnect once the reading has been delivered.
        await("onDisconnected");
    }

    @Test
    public void glucoseReadingReachesOnExtra() throws Exception {
        Meter.myGlucoHealth("00:80:25:00:00:06", 123, 0x80, 2015, 3, 14, 7, 45).pair();
        JSONObject m = read("00:80:25:00:00:06", null);
        assertEquals(123, m.getInt("sugarValue"));
        assertEquals("before meal", m.getString("sugarActivity"));
        assertEquals(gmt(2015, 3, 14, 7, 45), m.getLong("sugarCaptureTime"));
        await("onDisconnected");
    }

    @Test
    public void deviceThatNeverAnswersEndsInTheFailureCallback() throws Exception {
        Meter.silent("00:1C:05:00:00:07", "Nonin_Medical_Inc._509999", 2324).pair();
        session.connectToDevice(device(new JSONArray(session.listPairedDevices()), "00:1C:05:00:00:07").toString(),
                Meter.SPP.toString(), "onSuccess", "onFailure", "onDisconnected");
        assertEquals("Nonin_Medical_Inc._509999", new JSONObject(await("onFailure")[0]).getString("mName"));
        // The list of calls serves as the failure message; no javascript:onSuccess( load may
        // appear anywhere in it.
        assertFalse(String.valueOf(calls), String.valueOf(calls).contains("javascript:onSuccess("));
    }

    @Test
    public void discoveryStartedWhileAScanRunsReportsTheDevicesFound() throws Exception {
        Context app = page.getContext().getApplicationContext();
        session.startDeviceDiscovery("onStarted", "onFound", "onFinished");
        // The scan that the new discovery cancelled ends only now, before the new one starts.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Broadcasts are delivered through the main looper, so this run lets the bridge see the
        // old scan's end before the new scan's events are sent.
        runPage();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1C:05:00:00:08");
        shadowOf(found).setName("Nonin_Medical_Inc._508888");
        shadowOf(found).setBluetoothClass(new BluetoothClass(2324));
        // The found device carries its address, name and class in EXTRA_DEVICE, as a real
        // ACTION_FOUND does.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("00:1C:05:00:00:08", new JSONObject(await("onFound")[0]).getString("mAddress"));
        await("onFinished");
    }

    /** Connects as the page does, with the device JSON from listPairedDevices, and waits for a reading. */
    private JSONObject read(String address, String uuid) throws Exception {
        // The device argument is the JSON object from listPairedDevices, passed back as the page
        // would.
        session.connectToDevice(device(new JSONArray(session.listPairedDevices()), address).toString(), uuid,
                "onSuccess", "onFailure", "onDisconnected");
        await("onSuccess");
        session.startReading("onData", "onExtra", "onError");
        String[] extra = await("onExtra");
        // onExtra's first argument names the device, and its second holds the reading under
        // "measurements", which is what each caller checks.
        assertEquals(address, new JSONObject(extra[0]).getString("mAddress"));
        return new JSONObject(extra[1]).getJSONObject("measurements");
    }

    /**
     * Searches the list by mAddress; an unknown address fails the test with the whole listing in
     * the message.
     */
    private static JSONObject device(JSONArray list, String address) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (address.equals(list.getJSONObject(i).getString("mAddress"))) {
                return list.getJSONObject(i);
            }
        }
        throw new AssertionError(address + " not in " + list);
    }

    /** Runs the main looper until the page's function is called; gives its arguments, unquoted. */
    private String[] await(String function) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            runPage();
            for (String url : calls) {
                // The first recorded call wins; the match needs the "(" right after the name, so a
                // longer function name with the same start does not match.
                if (url.startsWith("javascript:" + function + "(")) {
                    List<String> args = new ArrayList<>();
                    Matcher m = Pattern.compile("'([^']*)'").matcher(url);
                    while (m.find()) {
                        StringBuffer s = new StringBuffer();
                        Matcher u = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(m.group(1));
                        while (u.find()) {
                            u.appendReplacement(s, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(u.group(1), 16))));
                        }
                        u.appendTail(s);
                        args.add(s.toString());
                    }
                    return args.toArray(new String[0]);
                }
            }
            Thread.sleep(20);
        }
        // On timeout, the message lists every call seen, which shows what the page did receive.
        fail("the page's " + function + " was not called; calls: " + calls);
        return null;
    }

    /**
     * Unlike await, this does not fail on timeout; the assertion after it shows whether the meter
     * finished.
     */
    private void waitFor(Meter meter) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!meter.done() && System.currentTimeMillis() < end) {
            runPage();
            Thread.sleep(20);
        }
    }

    private static long gmt(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.clear();
        // Calendar months start at 0, hence month - 1; clear() leaves the milliseconds at 0, so
        // gmt(2015, 3, 14, 9, 30) is 2015-03-14T09:30:00.000Z.
        c.set(year, month - 1, day, hour, minute, 0);
        return c.getTimeInMillis();
    }
}
