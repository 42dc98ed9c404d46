package com.ralrador.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

/**
 * The SDK as an integrating app runs them: the facade with the app's Context, against the
 * replacement servers. The facade's singletons live as long as the JVM (one per test class), so
 * this is one session of one install, job after job.
 */
@RunWith(RobolectricTestRunner.class)
public class AppNucleusTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** An activated and synchronized install of a fresh account, as the integrating app sets it up. */
    static AppNucleus activate(Context ctx) throws Exception {
        Host.installLibcrypto();
        String base = "http://127.0.0.1:" + (System.getenv("STUB_PORT") != null ? System.getenv("STUB_PORT") : "8765");
        AppNucleus sdk = AppNucleus.getInstance(ctx);
        sdk.setProvisionURL(base + "/ps/", base + "/appnucleus/sync/");
        assertTrue(sdk.activateWithActivationCode(Host.admin("code?type=ctop"), "1234"));
        sdk.synchronize();
        return sdk;
    }

    @Test
    public void documentsSettingsAndPin() throws Exception {
        AppNucleus sdk = activate(ctx);
        assertTrue(sdk.isActivated());
        assertEquals("jsmith", sdk.getUser().getLoginName());

        // A document with a resource, read by its content, updated, sent, deleted from the account
        AppNucleusContext notes = sdk.createContext("Notes");
        Document doc = sdk.createDocument(notes, "Note", Collections.singletonMap("title", "Knee"), "{\"id\":\"n1\",\"text\":\"sore\"}");
        Resource scan = sdk.createResource("knee.txt", "text/plain", "x-ray of the left knee".getBytes(), doc);
        Document read = only(sdk.getDocuments(notes, "Note", "{\"content.text\":\"sore\"}"));
        assertEquals(scan.getId(), read.getResources().get(0).getId());
        doc.setContent("{\"id\":\"n1\",\"text\":\"better\"}");
        sdk.updateDocument(doc);
        sdk.synchronize();
        Document synced = only(sdk.getDocuments(notes, "Note", null));
        assertTrue(synced.getId(), synced.getId().startsWith("C"));
        assertEquals("{\"id\":\"n1\",\"text\":\"better\"}", synced.getContent());
        assertEquals("Knee", synced.getMetainfo().get("title"));
        Resource stored = sdk.getResourceById(synced.getResources().get(0).getId());
        assertEquals("knee.txt", stored.getName());
        assertEquals("the server holds the file's bytes", scan.getSHA2(), stored.getSHA2());
        try {
            sdk.getResourceById(scan.getId());
            fail("the temporary resource id outlived the sync");
        } catch (AppNucleusException e) {
            assertEquals(AppNucleusError.ERR_RESOURCE_ID_NOT_SET.getErrorCode(), e.getErrorCode());
        }
        sdk.deleteDocument(synced, true);
        assertEquals(0, sdk.getDocuments(notes, "Note", null).size());
        sdk.synchronize();
        assertTrue(Host.admin("events").contains("delete-card " + synced.getId()));

        // Storage, the dataset's URL whitelist and configuration, log and audit across a sync
        sdk.setStorage("theme", "dark");
        assertEquals("dark", sdk.getStorage("theme"));
        sdk.removeStorage("theme");
        assertNull(sdk.getStorage("theme"));
        assertTrue(sdk.isAccessToURLAllowed("https://www.example.org/help"));
        assertFalse(sdk.isAccessToURLAllowed("https://example.org.evil.com/"));
        assertEquals("30", sdk.getAppConfigurationValue("refresh", notes, "Note"));
        sdk.logEvent(1, Logger.LogLevel.ERROR, "before sync");
        sdk.synchronize();
        sdk.logEvent(2, Logger.LogLevel.ERROR, "after sync");
        sdk.auditEvent(3, "opened");
        sdk.synchronize();
        AppNucleusContext auditLogs = sdk.createContext("AuditLogs");
        String logs = "";
        for (Document log : sdk.getDocuments(auditLogs, "Log", null)) {
            logs += log.getContent();
        }
        assertTrue(logs, logs.contains("before sync") && logs.contains("after sync"));
        assertTrue(only(sdk.getDocuments(auditLogs, "Audit", null)).getContent().contains("opened"));

        // The PIN changes, a wrong one is refused
        sdk.changePIN("1234", "5678");
        try {
            sdk.changePIN("1234", "0000");
            fail("the old PIN was accepted");
        } catch (AppNucleusException e) {
            assertEquals(AppNucleusError.ERR_SECURITY_WRONG_PIN.getErrorCode(), e.getErrorCode());
        }
        assertTrue(sdk.verifyPassword("5678"));

        // The token's id and one-time password, as the server knows them
        assertTrue(Host.admin("events").contains("activated " + sdk.getTokenId()));
        String expected = Host.admin("otp").split(" ")[0];
        assertEquals(expected, sdk.generateOTP());

        // Local crypto; push turned on registers with C2DM, the next sync with the server
        byte[] sealed = sdk.encrypt("x-ray".getBytes());
        assertFalse(new String(sealed, "ISO-8859-1").contains("x-ray"));
        assertEquals("x-ray", new String(sdk.decrypt(sealed)));
        sdk.setPushNotificationsEnabled(true);
        new Host().settle(); // Android answers the C2DM request
        sdk.synchronize();
        String state = Host.admin("state");
        assertTrue(state, state.matches("(?s).*token " + sdk.getTokenId() + " [^\\n]* push=C2DM-.*"));

        // Deactivated, the install holds no token
        assertTrue(sdk.deactivate());
        assertFalse(sdk.isActivated());
    }

    static <T> T only(List<T> list) {
        assertEquals(String.valueOf(list), 1, list.size());
        return list.get(0);
    }
}
