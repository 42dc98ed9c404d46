/*
 * Drives one activated install from Health Records, Allergies into the Fax and E-mail menus. Three
 * wrong inputs come first: a bad fax number, a bad address, and no card selected. Each is checked
 * by its toast and by the absence of any "send " event on the server. A secure e-mail of one card
 * then follows, and its password is matched between the server's event and the screen.
 */
package com.ralrador.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Host;

/**
 * From the launcher: cards of a list sent by the Fax and E-mail menus. One install (the app's
 * statics outlive a test method): wrong input first, then the send.
 */
@RunWith(RobolectricTestRunner.class)
public class SendCardTest {
    /**
     * Resolves a string resource by name in Host.PACKAGE, so assertions compare against the app's
     * own wording.
     */
    private static String string(String name) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getString(app.getResources().getIdentifier(name, "string", Host.PACKAGE));
    }

    @Test
    public void invalidInputIsRefusedThenSecureEmailReachesServer() throws Exception {
        Host host = new Host().activate("ctop", "1234").tap("Health Records").tap("Allergies");

        host.menu("Fax").type("name", "Dr Brown").type("addr", "12-34").click("action_bar_right_icon");
        assertEquals(host.describe(), string("ERROR_INVALID_FAX"), host.toast().get(0));
        // After "12-34" is typed, the third text on screen reads "1234", without the dash.
        assertEquals("1234", host.screenTexts().get(2));
        host.back().menu("E-mail").type("addr", "bob@").click("action_bar_right_icon");
        assertEquals(host.describe(), string("ERROR_INVALID_EMAIL"), host.toast().get(0));
        host.tap("Select all").type("addr", "bob@example.com").click("action_bar_right_icon");
        assertEquals(host.describe(), string("ERROR_NO_CARDS_SEL"), host.toast().get(0));
        assertFalse(Host.admin("events").contains("send "));

        host.tap("Penicillin").click("semail_check").click("action_bar_right_icon");
        String events = Host.admin("events");
        // Captures the password word from the server's event; the appended newline lets the
        // trailing \n match when that event is the log's last line.
        Matcher sent = Pattern.compile("send email:bob@example.com \\(encrypted, password (\\w+)\\) card:C-AL-1\\n").matcher(events + "\n");
        assertTrue(events, sent.find());
        // The captured password must follow the SecureEmailNotify2 text on screen.
        assertTrue(host.describe(), String.join("\n", host.screenTexts()).contains(string("SecureEmailNotify2") + " " + sent.group(1)));
        host.tap("Continue");
        assertEquals(CardListActivity.class, host.current().getClass());
    }
}
