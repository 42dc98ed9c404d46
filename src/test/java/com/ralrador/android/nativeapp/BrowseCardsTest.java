package com.ralrador.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/**
 * From the launcher, against the replacement servers: a category's prototypes with their unread
 * counts, a prototype's cards and a card element by element.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseCardsTest {

    @Test
    public void categoryListsPrototypesAndCardsAndACardItsElements() throws Exception {
        Host host = new Host().activate("ctop", "1234").tap("Health Records");
        assertTrue(host.describe(), host.current() instanceof ProtoListActivity);
        List<String> protos = host.screenTexts();
        assertEquals(host.describe(), "(2)", protos.get(protos.indexOf("Allergies") + 1));
        assertTrue(host.describe(), protos.contains("Lab Results"));

        host.tap("Allergies");
        assertTrue(host.describe(), host.current() instanceof CardListActivity);
        assertTrue(host.describe(), host.screenTexts().containsAll(List.of("Penicillin", "Peanuts")));

        host.tap("Penicillin");
        assertTrue(host.describe(), host.current() instanceof CardActivity);
        assertTrue(host.describe(), host.screenTexts().containsAll(List.of("Substance: ", "Penicillin", "Hives", "2015-03-01")));

        // A PDF opens in a viewer, which reads it from the app by a granted content Uri.
        host.back().back().tap("Lab Results").tap("Blood panel").tap("lab_report.pdf");
        Intent viewed = host.outsideIntent;
        assertEquals(String.valueOf(viewed), "content", viewed.getData().getScheme());
        assertTrue((viewed.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream pdf = host.current().getContentResolver().openInputStream(viewed.getData())) {
            assertEquals("%PDF", new String(pdf.readNBytes(4), StandardCharsets.ISO_8859_1));
        }
    }
}
