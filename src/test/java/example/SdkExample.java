/*
 * Runs an integrating app's sequence of SDK calls and prints each result. It installs the native
 * crypto and points the facade at the provisioning and sync URLs. It then activates with a fresh
 * code and PIN and synchronizes. Next it creates a note and sends a message to a contact found by
 * login name. After a second sync, it lists the notes that match a content query and all messages.
 * Nothing is asserted, so a failed step shows only in the printout or as a thrown exception.
 */
package example;

import android.content.Context;

import com.ralrador.android.sdk.AppNucleus;
import com.ralrador.android.sdk.AppNucleusContext;
import com.ralrador.android.sdk.Contact;
import com.ralrador.android.sdk.Document;
import com.ralrador.android.sdk.Message;
import com.ralrador.android.sdk.Messaging;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

/**
 * The README's SDK example: an integrating app's calls to the SDK facade, run under Robolectric
 * against the replacement servers (README, "SDK"). Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        Host.installLibcrypto(); // the installer's part: the native crypto's OpenSSL
        Context context = RuntimeEnvironment.getApplication(); // the integrating app's Context
        // The port comes from STUB_PORT when that variable is set, otherwise 8765.
        String server = "http://127.0.0.1:" + System.getenv().getOrDefault("STUB_PORT", "8765");
        String activationCode = Host.admin("code?type=ctop"); // a fresh code of the replacement server

        AppNucleus sdk = AppNucleus.getInstance(context);
        sdk.setProvisionURL(server + "/ps/", server + "/appnucleus/sync/");
        // The activation result is printed, not checked, so the run continues even when it is
        // false.
        System.out.println("activated: " + sdk.activateWithActivationCode(activationCode, "1234"));
        sdk.synchronize();
        System.out.println("user: " + sdk.getUser().getDisplayName() + " (" + sdk.getUser().getLoginName() + ")");

        AppNucleusContext notes = sdk.createContext("Notes");
        // The map becomes the document's metainfo and the JSON string its content; the id printed
        // next is the one it has before any sync.
        Document note = sdk.createDocument(notes, "Note", Collections.singletonMap("title", "Knee"), "{\"text\":\"sore\"}");
        System.out.println("created: " + note.getId() + " " + note.getContent());

        Messaging messaging = Messaging.getInstance(context);
        // get(0) takes the first contact matching the query and throws if none matches.
        Contact doctor = messaging.listContacts("{\"loginName\":\"dadams\"}").get(0);
        Message message = messaging.createMessage(Collections.singletonList(doctor), "Knee", "It is sore again.", null, 1, null);
        Message sent = messaging.send(message, false);
        System.out.println("message " + sent.getId() + " from " + sent.getFrom() + " to " + sent.getTo() + " at " + sent.getSentDate());

        sdk.synchronize();
        // The query names a field inside the JSON content, so the note created above, whose text
        // is "sore", is among the results.
        for (Document d : sdk.getDocuments(notes, "Note", "{\"content.text\":\"sore\"}")) {
            System.out.println("after sync: " + d.getId() + " " + d.getContent() + " " + d.getMetainfo());
        }
        for (Message m : messaging.listMessages(null)) {
            System.out.println("message list: " + m.getId() + " " + m.getSubject() + ": " + m.getBody());
        }
    }
}
