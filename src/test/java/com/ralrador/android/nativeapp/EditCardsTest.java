package com.ralrador.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/**
 * Cards from the launcher, against the replacement servers: a new card (the required-element
 * check, a draft, then saved), a prescription (drug list, nested element), an edited card and two
 * deleted ones, each checked on the server and in the list after sync.
 */
@RunWith(RobolectricTestRunner.class)
public class EditCardsTest {

    /** Back to the main menu and Sync. */
    private static Host sync(Host host) throws Exception {
        while (!(host.current() instanceof MainMenuActivity)) {
            host.back();
        }
        return host.menu("Sync");
    }

    private static String cardsOnServer() throws Exception {
        StringBuilder cards = new StringBuilder();
        for (String line : Host.admin("state").split("\n")) {
            if (line.startsWith("card ")) {
                cards.append(line).append('\n');
            }
        }
        return cards.toString();
    }

    /** The user holds a row of the list, for its context menu. */
    private static Host longPress(Host host, String row) throws Exception {
        ListView list = (ListView) host.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(row)) {
                list.getChildAt(i).performLongClick();
            }
        }
        return host.settle();
    }

    @Test
    public void cardsAreCreatedEditedAndDeleted() throws Exception {
        // A new allergy: its required substance first, then kept as a draft, then saved.
        Host host = new Host().activate("ctop", "1234").tap("Health Records").tap("Allergies").click("action_bar_right_icon");
        assertTrue(host.describe(), host.current() instanceof CreateCardActivity);
        host.click("action_bar_right_icon");
        assertEquals(host.describe(), List.of("Substance must not be empty."), host.toast());
        assertTrue(host.current() instanceof CreateCardActivity);

        host.type("1", "Shellfish").click("action_bar_left_icon").tap("Yes");
        assertTrue(host.describe(), host.screenTexts().contains("Shellfish"));
        assertFalse(Host.admin("events"), Host.admin("events").contains("create-card"));

        host.tap("Shellfish");
        assertTrue(host.describe(), host.current() instanceof CreateCardActivity);
        host.click("action_bar_right_icon").tap("Continue");
        assertTrue(host.describe(), host.current() instanceof CardListActivity);
        assertTrue(cardsOnServer(), cardsOnServer().contains("prototype=P-ALLERGY nickname=Shellfish"));

        // An edited allergy.
        host.tap("Penicillin").click("action_bar_right_icon");
        assertTrue(host.describe(), host.current() instanceof CreateCardActivity);
        host.type("4", "Also amoxicillin").click("action_bar_right_icon").tap("Continue");
        assertTrue(host.describe(), host.screenTexts().contains("Also amoxicillin"));
        assertTrue(Host.admin("events"), Host.admin("events").contains("update-card C-AL-1"));

        sync(host).tap("Health Records").tap("Allergies");
        List<String> cards = host.screenTexts();
        assertTrue(host.describe(), cards.contains("Shellfish"));
        assertEquals(host.describe(), cards.indexOf("Shellfish"), cards.lastIndexOf("Shellfish"));
        host.tap("Penicillin");
        assertTrue(host.describe(), host.screenTexts().contains("Also amoxicillin"));

        // Deleted from the card, on this device only.
        host.menu("Delete").tap("Yes").tap("Continue");
        assertTrue(host.describe(), host.current() instanceof CardListActivity);
        assertFalse(host.describe(), host.screenTexts().contains("Penicillin"));
        assertTrue(cardsOnServer(), cardsOnServer().contains("card C-AL-1 "));

        // Deleted from the list (a card once read), from the account too.
        host.tap("Peanuts").back();
        longPress(host, "Peanuts").tap("Delete");
        ((CheckBox) host.dialog().findViewById(com.ralrador.android.appnucleus.R.id.check)).setChecked(true);
        host.tap("Yes").tap("Continue");
        assertFalse(cardsOnServer(), cardsOnServer().contains("card C-AL-2 "));

        sync(host).tap("Health Records").tap("Allergies");
        cards = host.screenTexts();
        assertFalse(host.describe(), cards.contains("Penicillin") || cards.contains("Peanuts"));

        // A prescription: the drug from the drug list, a pharmacy as a nested element.
        host.back().tap("Prescriptions").click("action_bar_right_icon");
        host.click("1").type("search_box", "ibu");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        host.settle().tap("Ibuprofen");
        assertEquals("Ibuprofen\t", ((TextView) host.view("1")).getText().toString());
        host.click("big_element_name");
        assertTrue(host.describe(), host.current() instanceof CreateBigElementActivity);
        host.type("big_element_value", "City Pharmacy").tap("Phone").type("value", "555-0100").click("submit");
        host.click("action_bar_right_icon").tap("Continue");
        assertTrue(cardsOnServer(), cardsOnServer().contains("prototype=P-RX nickname=Ibuprofen"));

        // Saving a prescription syncs and lands on the main menu.
        host.tap("Health Records").tap("Prescriptions").tap("Ibuprofen").tap("City Pharmacy");
        assertTrue(host.describe(), host.screenTexts().containsAll(List.of("Phone: ", "555-0100")));

        // A card that the account no longer has: its delete asks to sync first.
        sync(host).tap("Health Records").tap("Medications").tap("Amoxicillin").back();
        Host.admin("card-remove?uid=C-MED-1");
        longPress(host, "Amoxicillin").tap("Delete").tap("Yes");
        assertTrue(host.describe(), host.screenTexts().contains(host.current().getString(com.ralrador.android.appnucleus.R.string.ERROR_OLD_DATA)));
        host.tap("Yes");
        assertTrue(host.describe(), host.current() instanceof MainMenuActivity);
    }
}
