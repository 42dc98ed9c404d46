package com.ralrador.android.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ralrador.android.client.UnlockedWallet;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.User;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

/**
 * The SDK on a wallet that a sync has filled: documents and messages as the integrating app
 * reads and deletes them.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredDocumentsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** S1: a document deleted from the wallet leaves the list and waits in the trash for the sync. */
    @Test
    public void deletedDocumentLeavesTheList() throws Exception {
        Card note = card("C1", "{\"text\":\"x\"}");
        note.setMobileRemove(true);
        VaultClient vault = open("Health", "Note", Collections.singletonMap("C1", note));
        AppNucleus sdk = AppNucleus.getInstance(ctx);
        AppNucleusContext health = sdk.createContext("Health");
        assertEquals(1, sdk.getDocuments(health, "Note", null).size());

        sdk.deleteDocument("C1", false);

        assertEquals(0, sdk.getDocuments(health, "Note", null).size());
        assertEquals(1, vault.getTrashDocuments().size());
        assertEquals(true, vault.getTrashDocuments().get(0).getReqDeleteFromWallet());
    }

    /** S4: the criteria address the message JSON, and a listed message comes back whole. */
    @Test
    public void listMessagesFiltersOnTheMessageJsonAndReadsAttachmentsBack() throws Exception {
        Map<String, Card> cards = new HashMap<>();
        cards.put("C1", card("C1", "{\"id\":\"-1\",\"subject\":\"Lab results\",\"box\":\"INBOX\",\"urgency\":2,"
                + "\"attachments\":[{\"id\":\"R9\",\"name\":\"scan.png\",\"mimeType\":\"image/png\",\"filePath\":\"/sdcard/scan.png\"}]}"));
        cards.put("C2", card("C2", "{\"id\":\"-2\",\"subject\":\"Re: visit\",\"box\":\"SENT\",\"urgency\":2}"));
        open(Messaging.MESSAGES_DATA_GROUP, Messaging.MESSAGES_DATASET, cards);

        List<Message> inbox = Messaging.getInstance(ctx).listMessages("{\"box\":\"INBOX\",\"urgency\":2}");

        assertEquals(1, inbox.size());
        Message m = inbox.get(0);
        assertEquals("Lab results", m.getSubject());
        assertEquals(Message.Box.Inbox, m.getBox());
        Attachment a = m.getAttachments().get(0);
        assertEquals("R9", a.getId());
        assertEquals("scan.png", a.getName());
        assertEquals("image/png", a.getMimeType());
        assertEquals("/sdcard/scan.png", a.getFilePath());
    }

    /** The owner U1 with one group DG1 holding one dataset P1, and the given cards in it. */
    private VaultClient open(String group, String dataset, Map<String, Card> cards) throws Exception {
        Host.installLibcrypto();
        User owner = new User();
        owner.setUid("U1");
        owner.setOwner(true);
        owner.getDatagroups().add("DG1");
        Datagroup g = new Datagroup();
        g.setUid("DG1");
        g.setName(group);
        Dataset d = new Dataset();
        d.setUid("P1");
        d.setCategoryUid("DG1");
        d.setName(dataset);
        return UnlockedWallet.open(ctx, Collections.singletonMap("U1", owner), Collections.singletonMap("DG1", g),
                Collections.singletonMap("P1", d), cards);
    }

    private static Card card(String uid, String data) {
        Card c = new Card();
        c.setUid(uid);
        c.setUserUid("U1");
        c.setCategoryUid("DG1");
        c.setPrototypeUid("P1");
        CardElement e = new CardElement();
        e.setUid("E" + uid);
        e.setName("data");
        e.setValue(data);
        c.getAllElements().add(e);
        return c;
    }
}
