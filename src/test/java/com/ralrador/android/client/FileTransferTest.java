package com.ralrador.android.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Host;

/**
 * The app's file transfers against the replacement file servers: icons and text files
 * at activation, element files in each sync, uploads bound to a card's element (a picture picked
 * for a new message) or kept as a resource.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    /** stubs/server/seed.xml: the scan of card C-LAB-1 (element E-LAB-PNG). */
    private static final byte[] SCAN = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGUlEQVR42mNwjUr5TwlmGDVg1IBRA4aLAQA1LQIfW8MhbwAAAABJRU5ErkJggg==");

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's encrypted copy of an element's file, decrypted as the app does to show it. */
    private static byte[] elementFile(String uid, String name) throws Exception {
        File enc = new File(FileHelper.getApplicationFileFolderEncrypted(app()), uid + "_" + name);
        assertTrue(enc + " is missing", enc.exists());
        File plain = new File(app().getCacheDir(), name);
        FileHelper.decryptFile(enc, plain);
        return Files.readAllBytes(plain.toPath());
    }

    @Test
    public void activationBringsIconsTextFilesAndElementFiles() throws Exception {
        Host host = new Host().activate("ctop", "1234");

        // Icons of the categories and of the configuration, and the drug list text file.
        Bitmap cat = BitmapFactory.decodeByteArray(GlobalHelper.getConfiguration().getIcon("cat_health.png"), 0,
                GlobalHelper.getConfiguration().getIcon("cat_health.png").length);
        assertEquals(0xff2e7d32, cat.getPixel(cat.getWidth() / 2, cat.getHeight() / 2));
        assertNotNull(GlobalHelper.getConfiguration().getIcon("otp_icon.png"));
        assertEquals("Amoxicillin", OTAHelper.getDrugList(app()).get(1)); // the seed's list, not the bundled one

        // The main menu's first row shows Health Records with the downloaded icon.
        ListView list = (ListView) host.view("list");
        ImageView icon = (ImageView) list.getAdapter().getView(0, null, list)
                .findViewById(app().getResources().getIdentifier("image", "id", Host.PACKAGE));
        Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        assertEquals(0xff2e7d32, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        // The lab card's files: the scan through the encrypted file server, the PDF through the
        // plain one; both kept encrypted under the token.
        assertArrayEquals(SCAN, elementFile("E-LAB-PNG", "scan.png"));
        assertTrue(new String(elementFile("E-LAB-PDF", "lab_report.pdf"), StandardCharsets.ISO_8859_1)
                .startsWith("%PDF-1.4\n1 0 obj"));

        // A file that the server doesn't have is reported, not taken as written.
        try {
            GlobalHelper.getConfiguration().downloadEncryptedFile(new File(app().getCacheDir(), "none").getPath(),
                    GlobalHelper.getFILE_SECURE_URL(), "E-NONE", GlobalHelper.getVaultClient().getTokenId());
            fail("a missing file was taken as written");
        } catch (DvException e) {
            assertEquals(36885, e.getReason());
        }
    }

    @Test
    public void uploadsReachTheServer() throws Exception {
        // A new message with a picture that the user picks in the gallery: the server keeps
        // the file for the new card's element, and a sync brings it back.
        Host host = new Host().activate("ctop", "1234").tap("Messages").tap("Inbox").click("action_bar_right_icon");
        File picked = new File(Environment.getExternalStorageDirectory(), "knee.png");
        Files.write(picked.toPath(), SCAN);
        host.type("1", "Knee").type("3", "dadams").pick(picked).click("action_bar_right_icon").tap("Continue");
        Matcher up = Pattern.compile("upload (\\S+) \\(" + SCAN.length + " bytes\\) to card (\\S+) element (\\S+)").matcher(Host.admin("events"));
        assertTrue(Host.admin("events"), up.find());
        assertTrue(Host.admin("events"), Host.admin("events").contains("create-card " + up.group(2) + " prototype=Message Title=Knee"));
        VaultClient client = GlobalHelper.getVaultClient();
        CardElement attachment = client.getDocument(up.group(2)).getAllElements().get(4);
        assertEquals(up.group(3), attachment.getUid());
        assertEquals(up.group(1), attachment.getFileName());
        assertTrue(new File(FileHelper.getApplicationFileFolderEncrypted(app()), up.group(3) + "_" + up.group(1)).delete());
        host.back().back().menu("Sync");
        assertArrayEquals(SCAN, elementFile(up.group(3), up.group(1)));

        // A resource of web content: the server's rid names it on both sides.
        byte[] note = "<p>note</p>".getBytes(StandardCharsets.UTF_8);
        Resource r = client.uploadResourceAndSaveToFile("note.html", "text/html", note);
        assertTrue(Host.admin("state"), Host.admin("state").contains("resource " + r.getUid() + " note.html"));
        assertTrue(client.getResourcesMap().containsKey(r.getUid()));
        File local = new File(FileHelper.getUserResourcesFolder(app()), r.getId());
        assertArrayEquals(note, client.decryptLocalData(Files.readAllBytes(local.toPath())));
    }
}
