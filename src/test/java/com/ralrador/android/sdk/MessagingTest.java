package com.ralrador.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

/**
 * As an integrating app runs it: a message to a contact, with a file attached, sent with a
 * sync and listed back; a reply, a move to another box, a delete; the contact groups.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void messageToAContactIsSentAndListed() throws Exception {
        AppNucleus sdk = AppNucleusTest.activate(ctx);
        Messaging messaging = Messaging.getInstance(ctx);
        Contact adams = AppNucleusTest.only(messaging.listContacts("{\"loginName\":\"dadams\"}"));
        File file = new File(ctx.getFilesDir(), "knee.txt");
        Files.write(file.toPath(), "x-ray of the left knee".getBytes());
        List<Attachment> attachments = new ArrayList<>();
        attachments.add(new Attachment("knee.txt", "text/plain", file.getPath()));

        Message draft = messaging.createMessage(Collections.singletonList(adams), "Knee", "See the scan.", null, 1, attachments);
        Message sent = messaging.send(draft, true);

        assertEquals("U-OWNER", sent.getFrom());
        Message listed = AppNucleusTest.only(messaging.listMessages("{\"subject\":\"Knee\"}"));
        assertEquals(draft.getId(), listed.getId());
        assertEquals(Collections.singletonList("U-ADAMS"), listed.getTo());
        assertEquals("See the scan.", listed.getBody());
        // the attachment names the resource that the sync uploaded
        assertEquals("knee.txt", sdk.getResourceById(listed.getAttachments().get(0).getId()).getName());
        assertTrue(Host.admin("events").contains("prototype=Message"));

        // a reply answers in the parent's thread; the parent moves to Sent, then is deleted from the account
        messaging.reply(listed, messaging.createMessage(Collections.singletonList(adams), "Re: Knee", "Thanks.", null, 1, null), false);
        messaging.moveToBox(listed, Message.Box.Sent);
        sdk.synchronize();
        Message reply = AppNucleusTest.only(messaging.listMessages("{\"responseTo\":\"" + listed.getId() + "\"}"));
        assertEquals(listed.getThread(), reply.getThread());
        assertEquals(Message.Box.Sent, AppNucleusTest.only(messaging.listMessages("{\"subject\":\"Knee\"}")).getBox());
        messaging.deleteMessage(listed, true);
        sdk.synchronize();
        assertEquals(1, messaging.listMessages(null).size());
        assertTrue(Host.admin("events").contains("delete-card "));
        try {
            messaging.deleteMessage(listed, true);
            fail("a deleted message was found");
        } catch (AppNucleusException e) {
            assertEquals(AppNucleusError.ERR_DOCUMENT_NOT_SET.getErrorCode(), e.getErrorCode());
        }
        try {
            messaging.moveToBox(listed, Message.Box.Inbox);
            fail("a deleted message was moved");
        } catch (AppNucleusException e) {
            assertEquals(AppNucleusError.ERR_MSG_MESSAGE_ID_NOT_SET.getErrorCode(), e.getErrorCode());
        }
        // the seed's group Care team holds Dr. Adams
        assertEquals("dadams", AppNucleusTest.only(messaging.listContactGroups(null)).getLoginName());
        // ids that no contact has are passed over
        sdk.createDocument(sdk.createContext(Messaging.CONTACTS_DATA_GROUP), Messaging.CONTACT_GROUPS_DATASET, null,
                "{\"name\":\"Front desk\",\"contacts\":[9,\"desk\",\"1\"]}");
        assertEquals("jsmith", AppNucleusTest.only(messaging.listContactGroups("{\"name\":\"Front desk\"}")).getLoginName());
    }
}
