/*
 * Checks the launcher's screens against what the sync server holds. Each test activates afresh and
 * reads rows through rows(). Server state is changed through Host.admin calls: a card added then
 * removed, or an update offer switched on. Results are compared both on screen and in the vault
 * client's local documents (nicknames()). The last test pings a socket that never answers and
 * expects the status to report the server down.
 */
package com.ralrador.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.VaultServerStatus;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.common.activities.PasswordActivity;
import com.ralrador.android.common.activities.SoftwareUpdateActivity;
import com.ralrador.android.common.activities.SyncActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

/**
 * Sync from the launcher against the replacement sync server: the main menu built from
 * the synced vault, menu Sync, other accounts, and the update offer at login.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** The title of each row of the current list screen, those scrolled out of sight too. */
    static List<String> rows(Host host) {
        // Builds every row through the adapter's getView with no recycled view, so rows scrolled
        // off screen count too; each row's texts are joined with spaces, giving e.g. "Health
        // Records (4)".
        ListView list = (ListView) host.view("list");
        ListAdapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            out.add(String.join(" ", Host.texts(a.getView(i, null, list))));
        }
        return out;
    }

    private static List<String> nicknames() throws Exception {
        List<String> out = new ArrayList<>();
        // Reads the locally synced vault, not the server, so a name shows here only after a sync
        // has brought it.
        String owner = GlobalHelper.getVaultClient().getOwnerId();
        for (Card c : GlobalHelper.getVaultClient().getDocuments(owner, "CAT-HEALTH", null)) {
            out.add(c.getNickname());
        }
        return out;
    }

    @Test
    public void activationSyncsTheMainMenu() throws Exception {
        Host host = new Host().activate("ctop", "1234");
        assertEquals(host.describe(), MainMenuActivity.class, host.current().getClass());
        // The owner's visible categories with their unread cards, then the rows the seed's
        // configuration turns on (show.dependents, guest.users, import, export, otp).
        assertEquals(Arrays.asList("Health Records (4)", "Messages (2)", "Alerts (3)", "Appointments (2)", "Questionnaires (2)",
                "Other accounts", "Guests", "Imports", "Exports", "One-time password"), rows(host));
    }

    @Test
    public void menuSyncBringsAddedCardsAndDropsRemovedOnes() throws Exception {
        Host host = new Host().activate("ctop", "1234");
        // The admin call returns the new card's uid, kept for its removal below.
        String uid = Host.admin("card-add?proto=P-ALLERGY&nickname=Shellfish&e.Name=Shellfish");
        host.menu("Sync");
        assertEquals(host.describe(), MainMenuActivity.class, host.current().getClass());
        // Adding one card to a category of four raises the first row's count to 5.
        assertEquals("Health Records (5)", rows(host).get(0));
        assertTrue(nicknames().toString(), nicknames().contains("Shellfish"));

        Host.admin("card-remove?uid=" + uid);
        host.menu("Sync");
        // Once the removal is synced, the count drops back to 4 and the nickname leaves the local
        // vault.
        assertEquals("Health Records (4)", rows(host).get(0));
        assertFalse(nicknames().toString(), nicknames().contains("Shellfish"));
    }

    @Test
    public void otherAccountListsThatUsersCategories() throws Exception {
        Host host = new Host().activate("ctop", "1234").tap("Other accounts");
        assertEquals(host.describe(), DepListActivity.class, host.current().getClass());
        host.tap("Emma Smith");
        assertEquals(host.describe(), DepCatListActivity.class, host.current().getClass());
        assertTrue(host.describe(), host.screenTexts().contains("Emma Smith"));
        assertEquals(Arrays.asList("Health Records (1)", "Web Forms"), rows(host));
    }

    @Test
    public void updateOfferShowsAtLogin() throws Exception {
        Host host = new Host().activate("ctop", "1234");
        // The finally block switches the offer off even when a step fails, so later tests on the
        // same server see no offer.
        try {
            Host.admin("app-update?type=RECOMMENDED");
            // Launching after the sync brings the app up from the launcher, which asks for the
            // password first.
            host.menu("Sync").launch();
        } finally {
            Host.admin("app-update?type=off");
        }
        assertEquals(PasswordActivity.class, host.current().getClass());
        host.type("enter_password_text", "1234").click("password_next");
        assertEquals(host.describe(), SoftwareUpdateActivity.class, host.current().getClass());
        assertTrue(host.describe(), host.screenTexts().contains("Version 13.0.0-1 is available."));
        // Not now: on to the sync offer.
        host.tap("No");
        assertEquals(host.describe(), SyncActivity.class, host.current().getClass());
    }

    @Test
    public void aServerThatNeverAnswersCountsAsDown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A backlog of one with no accept(): the connection can open, but nothing ever reads the
        // request or replies.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            VaultServerStatus status = new VaultServerStatus(app, "http://127.0.0.1:" + silent.getLocalPort() + "/sync/");
            // The ping runs on its own thread so the test can bound the wait; the lambda cannot
            // throw the checked DvException, so it is wrapped.
            Thread ping = new Thread(() -> {
                try {
                    status.pingServer();
                } catch (DvException e) {
                    throw new IllegalStateException(e);
                }
            });
            // A daemon thread, so a ping that hangs cannot keep the JVM alive after the test.
            ping.setDaemon(true);
            ping.start();
            // The ping has 60 seconds to give up on its own; if it is still alive, the test fails.
            ping.join(60000);
            assertFalse("the ping still waits", ping.isAlive());
            assertFalse(status.isServerConnected());
        }
    }
}
