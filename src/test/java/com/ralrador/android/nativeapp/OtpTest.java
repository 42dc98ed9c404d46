/*
 * Reads the one-time password from the digit images on the OTP screen and compares it with the
 * code the server computes for the same token. This is checked for a counter-based token and a
 * time-based one. The counter test steps the code forward, reads the counter on the token info
 * screen, and resyncs. It then checks that the app and the server land on the same next counter.
 * Each test activates its own account, and its steps must run in order because every one advances
 * the token's counter.
 */
package com.ralrador.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.GlobalHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import host.Host;

/**
 * From the launcher after activation: the one-time password of the provisioned token, the
 * token info, and the resync with the provisioning server.
 */
@RunWith(RobolectricTestRunner.class)
public class OtpTest {

    /** The six digits that the OTP screen shows as images. */
    private static String shownOtp(Host host) {
        // Each digit view's drawable is looked up among the first ten entries of the digit table,
        // and its index is the digit. A drawable not found there appends -1, so the comparison
        // fails.
        Drawable[] digits = DrawableHelper.init_digit_tab(host.current().getResources());
        StringBuilder otp = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            otp.append(Arrays.asList(digits).subList(0, 10).indexOf(((ImageView) host.view("digit" + i)).getDrawable()));
        }
        return otp.toString();
    }

    private static String text(Host host, String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** The server's code at a counter (its next expected one without), as "OTP counter=N". */
    private static String[] serverOtp(String token, String counter) throws Exception {
        // The admin reply "OTP counter=N" is split into the code and N. With no counter given, N
        // is the server's next expected counter, or the current step for a time token.
        return Host.admin("otp?token=" + token + (counter == null ? "" : "&counter=" + counter)).split(" counter=");
    }

    /**
     * Finds the state line for the token and pulls out its next-counter. A missing token fails the
     * test rather than returning a default.
     */
    private static long serverNextCounter(String token) throws Exception {
        for (String line : Host.admin("state").split("\n")) {
            if (line.startsWith("token " + token + " ")) {
                return Long.parseLong(line.replaceAll(".* next-counter=(\\d+).*", "$1"));
            }
        }
        throw new AssertionError("no token " + token);
    }

    @Test
    public void counterTokenShowsServerHotpNextAndResyncs() throws Exception {
        Host host = new Host().activate("ctop", "1234").tap("One-time password");
        assertEquals(OtpActivity.class, host.current().getClass());
        String token = GlobalHelper.getVaultClient().getTokenId();
        String[] expected = serverOtp(token, null);
        // The first code shown is the server's code at its next expected counter, so app and
        // server start in step.
        assertEquals(expected[0], shownOtp(host));
        assertEquals(View.GONE, host.view("totp_progress_bar").getVisibility());

        long counter = Long.parseLong(expected[1]);
        host.click("otp_next");
        // otp_next moves the app one counter on, so the code shown is the server's code at counter
        // + 1.
        assertEquals(serverOtp(token, String.valueOf(counter + 1))[0], shownOtp(host));

        host.menu("Token info");
        assertEquals(TokenInfoActivity.class, host.current().getClass());
        assertEquals(token, text(host, "token_id"));
        assertEquals("Counter based", text(host, "token_type"));
        assertEquals("Counter", text(host, "counter_label"));
        // After showing counter and counter + 1, the app's stored counter is counter + 2, the next
        // one it would use.
        assertEquals(String.valueOf(counter + 2), text(host, "counter"));

        // The server has not seen these codes: the resync sends the next pair and both sides move on.
        host.back().menu("Synchronize token");
        assertTrue(host.describe(), host.screenTexts().contains("The token was synchronized."));
        host.tap("Continue").menu("Token info");
        assertEquals(String.valueOf(counter + 4), text(host, "counter"));
        // For example, if the server expects 5, the screen shows 5 and then 6 and the info shows
        // 7. The resync then sends 7 and 8, and both sides move to 9.
        assertEquals(counter + 4, serverNextCounter(token));
    }

    @Test
    public void timeTokenShowsCountdownAndTimestep() throws Exception {
        Host host = new Host().activate("totp", "1234").tap("One-time password");
        String token = GlobalHelper.getVaultClient().getTokenId();
        String shown = shownOtp(host);
        long step = Long.parseLong(serverOtp(token, null)[1]);
        // The time step may roll over between the screen drawing the code and this query, so the
        // code for the step before is accepted as well.
        assertTrue(shown, shown.equals(serverOtp(token, String.valueOf(step))[0])
                || shown.equals(serverOtp(token, String.valueOf(step - 1))[0]));
        assertEquals(View.VISIBLE, host.view("totp_progress_bar").getVisibility());
        // Accepts both "1 second left" and "N seconds left".
        assertTrue(text(host, "totp_time_left"), text(host, "totp_time_left").matches("\\d+ seconds? left"));
        // A time token hides the next button, since its code moves on with the clock.
        assertEquals(View.GONE, host.view("otp_next").getVisibility());

        host.menu("Token info");
        assertEquals("Time based", text(host, "token_type"));
        assertEquals("Time step", text(host, "counter_label"));
        assertEquals("30 seconds", text(host, "counter"));
    }
}
