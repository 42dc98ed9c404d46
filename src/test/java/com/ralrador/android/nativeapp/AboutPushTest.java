package com.ralrador.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ralrador.android.client.GlobalHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

/**
 * From the launcher after activation: About and the licence agreement; push messages
 * turned on in Settings, registered with C2DM (stubs/test-java/standin/c2dm) and the sync server,
 * and a message that the server sends.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutPushTest {

    /** The server's state of the token; " push=ID" once the app registered its C2DM id. */
    private static String tokenLine(String token) throws Exception {
        for (String line : Host.admin("state?token=" + token).split("\n")) {
            if (line.startsWith("token " + token + " ")) {
                return line;
            }
        }
        return "";
    }

    @Test
    public void licenceIsAskedAgreedOnceAndAboutShowsVersionAndToken() throws Exception {
        String code = Host.admin("code?type=ctop");
        Host host = new Host().launch().type("enter_password_text", code).click("main_next")
                .type("set_pin_pin1", "1234").type("set_pin_pin2", "1234").click("set_pin_next");
        // The seed's owner agreed to 0.9; the info page is .../eula/1.0/info.html.
        assertEquals(AboutActivity.class, host.current().getClass());
        assertTrue(host.describe(), host.screenTexts().contains("License agreement"));
        host.tap("OK").menu("Agree");
        assertEquals(MainMenuActivity.class, host.current().getClass());
        assertTrue(Host.admin("state?code=" + code), Host.admin("state?code=" + code).contains("user U-OWNER jsmith legal-version=1.0"));

        host.menu("Sync");
        assertEquals(host.describe(), MainMenuActivity.class, host.current().getClass());
        host.menu("About");
        assertEquals(AboutActivity.class, host.current().getClass());
        assertTrue(host.describe(), host.screenTexts().contains(GlobalHelper.getApplicationVersion()));
        assertTrue(host.describe(), host.screenTexts().contains(GlobalHelper.getVaultClient().getTokenId()));
    }

    @Test
    public void pushTurnedOnRegistersAndServerMessagesArrive() throws Exception {
        Host host = new Host().activate("ctop", "1234");
        String token = GlobalHelper.getVaultClient().getTokenId();
        host.menu("Settings").click("enable_push").click("action_bar_right_icon");
        // The app registers with C2DM, and a sync hands the registration to the sync server.
        host.menu("Sync").menu("Sync");
        assertTrue(tokenLine(token), tokenLine(token).contains(" push=C2DM-"));

        // An urgent message (command 10) posts its notification; a tap opens its screen.
        String sent = Host.admin("push?token=" + token + "&command=10&title=Urgent&message=Come%20in%20today");
        host.settle();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(10);
        assertNotNull(sent, n);
        assertEquals("Urgent", n.extras.getString(Notification.EXTRA_TITLE));
        host.notification("Urgent");
        assertEquals(UrgentMessageActivity.class, host.current().getClass());
        assertTrue(host.describe(), host.screenTexts().contains("Come in today"));
    }
}
