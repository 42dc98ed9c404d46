/*
 * Reads an unread message from the inbox and checks that its read flag changes both in the vault
 * and on the server. The test then opens the message's picture attachment and compares the
 * viewer's file with the known image bytes. It moves to the next message and back, sends a reply,
 * and deletes the message. Each step's effect is confirmed either on screen or through
 * Host.admin's server events and state. The steps depend on each other's order, since the reply
 * and the delete both act on the message left open.
 */
package com.ralrador.android.nativeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrador.android.client.GlobalHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import host.Host;

/**
 * From the launcher: Messages, Inbox, a message of the seed with an attachment (Your X-ray)
 * read in MsgActivity, its picture opened, next and previous, a reply sent through
 * CreateCardActivity, and the message deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /** The seed's xray.png (stubs/server/seed.xml, file E-MSG-XRAY). */
    private static final String XRAY = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAAfUlEQVR42u3auQ2AQBADQJqjCWL6b+GIESBxPNJ5NYFzT7reaV7WqTPt53T1GaHwK9DIxW9BUspfIpLKnyLSyh8QieV3iDKAFhoAgC8ALTkAAAAAAAAAAAAAAAAAAAAAAI8BLnMAABaaMQDxI1+JmbXE0F3i1aDEs0fEu80GEwFbuHST4GwAAAAASUVORK5CYII=";

    private static String string(String name) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getString(app.getResources().getIdentifier(name, "string", Host.PACKAGE));
    }

    @Test
    public void messageIsReadOpenedRepliedToAndDeleted() throws Exception {
        Host host = new Host().activate("ctop", "1234");
        // The message starts unread, so the flag seen after opening it is set by the reading
        // itself.
        assertFalse(GlobalHelper.getVaultClient().getDocument("C-MSG-2").isRead());
        host.tap("Messages").tap("Inbox").tap("Your X-ray");
        assertEquals(host.describe(), MsgActivity.class, host.current().getClass());
        assertTrue(host.describe(), host.screenTexts().contains("Message: The picture of your X-ray is attached."));
        assertTrue(GlobalHelper.getVaultClient().getDocument("C-MSG-2").isRead());
        // (?s) lets the dots cross line breaks, so the match finds the message's card line
        // anywhere in the state, provided that line ends in " read".
        assertTrue(Host.admin("state"), Host.admin("state").matches("(?s).*card C-MSG-2 [^\n]* read\n.*"));

        // The attachment, decrypted from its file, opens in a viewer.
        ImageView picture = (ImageView) ((ViewGroup) host.view("attachment_layout")).getChildAt(0);
        picture.performClick();
        // Under Robolectric the viewer is not launched; the intent is only recorded, and this
        // reads it back.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // FileHelper encrypts whole 1024-byte chunks, so the plain copy ends in the chunk's padding.
        byte[] png = Base64.getDecoder().decode(XRAY);
        // copyOf cuts the file's bytes to the image's length before comparing. A file shorter than
        // the image would be padded with zeros and fail.
        assertArrayEquals(png, Arrays.copyOf(Files.readAllBytes(new File(view.getData().getPath()).toPath()), png.length));

        // Next goes from the X-ray message to the lab results one, and prev returns, so both
        // messages keep the inbox's order.
        host.click("next");
        assertTrue(host.describe(), host.screenTexts().contains("Subject: Your lab results"));
        host.click("prev");
        assertTrue(host.describe(), host.screenTexts().contains("Subject: Your X-ray"));

        // The reply opens the create form with the subject prefixed by "Re:" and no space.
        host.menu(string("RespondCmd"));
        assertTrue(host.describe(), host.screenTexts().contains("Re:Your X-ray"));
        host.click("action_bar_right_icon");
        // Saving posts a new Message card whose title, sender and recipient the server records in
        // one event.
        assertTrue(Host.admin("events"), Host.admin("events").contains("prototype=Message Title=Re:Your X-ray From=jsmith To=Dr. Baker"));
        host.tap(string("ContinueCmd"));
        assertEquals(host.describe(), MsgActivity.class, host.current().getClass());

        // Delete is confirmed with the check box ticked. The message then leaves the list and the
        // server logs delete-card for it.
        host.click("action_bar_right_icon").click("check").tap(string("YesCmd")).tap(string("ContinueCmd"));
        assertEquals(host.describe(), CardListActivity.class, host.current().getClass());
        assertFalse(host.describe(), host.screenTexts().contains("Your X-ray"));
        assertTrue(Host.admin("events"), Host.admin("events").contains("delete-card C-MSG-2"));
    }
}
