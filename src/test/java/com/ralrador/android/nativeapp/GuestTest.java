/*
 * Each test drives the app through Host from activation to a guest, an import and an export, and
 * checks each against the server's event log and then the list it lands in. The server's log is
 * read with a regular expression that yields the generated login, password, expiration and card
 * list. Those values are checked against the confirmation dialog and the guest info screen. The
 * expected texts come from the app's own string resources. The steps run in one method, in order,
 * because the app's static state carries over between them.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Host;

/**
 * From the launcher: a guest, an import and an export created with the server and listed. One
 * install (the app's statics outlive a test method).
 */
@RunWith(RobolectricTestRunner.class)
public class GuestTest {
    /**
     * Looks up a string resource by its name in Host.PACKAGE at run time, so the expected text
     * follows the app's resources rather than a copy of them.
     */
    private static String string(String name) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getString(app.getResources().getIdentifier(name, "string", Host.PACKAGE));
    }

    /** The server's record of the last guest created: kind, login, password, expiration, cards. */
    private static Matcher created(String kind) throws Exception {
        // Group 1 is the login, 2 the password, 3 the expiration (any run of non-spaces) and 4 the
        // comma-separated card UIDs, which may be empty; the name may hold spaces but not a line
        // break.
        Matcher m = Pattern.compile("create-guest " + kind + " G-\\w+ name=[^\\n]* login=(\\w+) password=(\\w+) expiration=(\\S+) cards=(\\S*)")
                .matcher(Host.admin("events"));
        // find() takes the first record of that kind in the log, which is enough because each kind
        // is created only once in this test.
        assertTrue(Host.admin("events"), m.find());
        return m;
    }

    @Test
    public void guestWithTwoItemsThenImportAndExportAreCreatedAndListed() throws Exception {
        Host host = new Host().activate("ctop", "1234").tap("Guests").tap("Add guest");
        host.type("new_guest_name_text", "O'Neil").click("action_bar_right_icon");
        // A name with an apostrophe is refused with a toast and no server call, and the form stays
        // open, so the next line types over the same field.
        assertEquals(host.describe(), string("ERROR_INVALID_NAME"), host.toast().get(0));

        host.type("new_guest_name_text", "Mary Lee").tap("  Allergies").tap("  Medications").click("action_bar_right_icon");
        Matcher guest = created("guest");
        assertEquals("C-AL-1,C-AL-2,C-MED-1", guest.group(4));
        // Joined with line breaks, so the login and password lines of the dialog can be matched as
        // one string.
        String dialog = String.join("\n", host.screenTexts());
        assertTrue(dialog, dialog.contains(string("GuestInfo1") + guest.group(1) + "\n" + string("GuestInfo2") + guest.group(2)));
        // The server gives the expiration in ISO-8601 with an offset. Here it is parsed to an
        // instant and then formatted in the default zone in each screen's own pattern.
        Date expiration = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(guest.group(3));
        String expires = new SimpleDateFormat("MM/dd/yy@hh:mmaa").format(expiration);
        assertTrue(dialog, dialog.contains(string("GuestInfo3") + expires));
        host.tap("Continue");
        assertEquals(GuestInfoActivity.class, host.current().getClass());
        List<String> info = host.screenTexts();
        assertTrue(info.toString(), info.contains(guest.group(1)) && info.contains(guest.group(2)) && info.contains("  Medications")
                && info.contains(new SimpleDateFormat("MMMMMM dd, yyyy @ hh:mmaa").format(expiration)));
        host.back();
        assertEquals(GuestListActivity.class, host.current().getClass());
        assertTrue(host.describe(), host.screenTexts().contains("Mary Lee"));

        // No card is picked for the import, so its cards group is empty.
        host.back().tap("Imports").tap("Add recipient").type("new_guest_name_text", "Dr Brown").click("action_bar_right_icon");
        assertEquals("", created("import").group(4));
        host.tap("Continue").back();
        assertTrue(host.describe(), host.screenTexts().contains("Dr Brown"));

        host.back().tap("Exports").tap("Add recipient").type("new_guest_name_text", "Lab One").tap("  Lab Results").click("action_bar_right_icon");
        assertEquals("C-LAB-1", created("export").group(4));
        host.tap("Continue").back();
        assertTrue(host.describe(), host.screenTexts().contains("Lab One"));
        // The import recipient does not appear in the export list, so the two kinds are listed
        // apart.
        assertFalse(host.describe(), host.screenTexts().contains("Dr Brown"));
    }
}
