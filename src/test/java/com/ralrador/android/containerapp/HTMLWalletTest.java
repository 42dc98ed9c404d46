package com.ralrador.android.containerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrador.android.anapi.AppNucleusJS;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.nativeapp.AlertActivity;
import com.ralrador.android.nativeapp.SchedulerService;
import com.ralrador.android.vcapi.VaultClientJS;

import java.io.File;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/**
 * HTML cards and the HTML wallet from the launcher after activation, against the stubs/ server.
 * Robolectric's WebView runs no JavaScript: a page's call is the method of the bridge that the
 * activity added under its JavaScript name, called with the arguments the page passes, and its
 * JSON answer is read back.
 */
@RunWith(RobolectricTestRunner.class)
public class HTMLWalletTest {
    private static final String LOCALHOST = "http://localhost:48192/";

    /** The owner's vault gets an HTML prototype (the server's hook); after a sync the main menu opens the web container. */
    private static Host htmlWallet() throws Exception {
        Host host = new Host().activate("ctop", "1234");
        Host.admin("html-wallet?on=true");
        host.menu("Sync");
        assertEquals(host.describe(), HTMLActivity.class, host.current().getClass());
        return host;
    }

    private static Object bridge(Host host, String jsName) {
        return shadowOf((WebView) host.view("web_content_view")).getJavascriptInterface(jsName);
    }

    private static JSONObject answer(String json) throws Exception {
        JSONObject answer = new JSONObject(json);
        assertFalse(json, answer.has("error"));
        return answer;
    }

    @Test
    public void htmlFormCardShowsItsPageWithItsDataAndSavesTheForm() throws Exception {
        Host host = new Host().activate("ctop", "1234");
        // A form card of Emma's (the dependent), filled in on the server, comes with the next sync.
        String uid = Host.admin("card-add?proto=P-FORM&user=U-DEP&nickname=" + URLEncoder.encode("Emma's intake", "UTF-8")
                + "&e.data=" + URLEncoder.encode("{\"name\":\"Emma Smith\",\"allergies\":\"Pollen\"}", "UTF-8"));
        host.menu("Sync").tap("Other accounts").tap("Emma Smith").tap("Web Forms").tap("Intake Form").tap("Emma's intake");
        assertEquals(host.describe(), WebContentActivity.class, host.current().getClass());
        WebView page = (WebView) host.view("web_content_view");
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<input type=\"text\" name=\"allergies\">"));

        // Once the page has loaded, the card's data goes into the form's fields.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        String fill = shadowOf(page).getLastLoadedUrl();
        assertTrue(fill, fill.startsWith("javascript:")
                && fill.contains("var nameValuePairs = {\"name\":\"Emma Smith\",\"allergies\":\"Pollen\"};"));

        // The form's return script hands its fields to AndroidHandler, and the card goes to the
        // server. (The save icon that runs the script is the owner's: a dependent's card has none.)
        ((WebContentActivity.JavaScriptInterface) bridge(host, "AndroidHandler"))
                .processReturnValue("{\"name\":\"Emma Smith\",\"allergies\":\"Pollen, dust\"}");
        host.settle();
        assertTrue(Host.admin("events"), Host.admin("events").contains("update-card " + uid));
        assertTrue(serverCard(uid).contains("{\"name\":\"Emma Smith\",\"allergies\":\"Pollen, dust\"}"));
    }

    @Test
    public void walletServesItsPagesAndLibrariesAndKeepsToItsList() throws Exception {
        Host host = htmlWallet();
        WebView page = (WebView) host.view("web_content_view");
        assertEquals(LOCALHOST + "index.html", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();

        // The start page is the vault's system resource, synced and kept encrypted.
        assertTrue(served(client, page, "index.html").contains("John's wallet"));
        // Each library hands the page's calls to a bridge method that JavaScript may call.
        checkLibrary(served(client, page, "AppNucleus.js"), "AppNucleusNative", bridge(host, "AppNucleusNative"));
        checkLibrary(served(client, page, "VaultClient.js"), "VaultBridge", bridge(host, "VaultBridge"));
        assertNotNull(bridge(host, "BluetoothAPI"));

        // A file input: the file the user picks in the chooser reaches the page as a file Uri.
        File file = new File(host.current().getCacheDir(), "scan.png");
        final Uri[] picked = {null};
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, value -> picked[0] = value[0], null));
        Intent chooser = shadowOf(host.current()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(host.current()).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file://" + file.getAbsolutePath())));
        assertEquals(Uri.fromFile(file), picked[0]);
        // A document whose provider gives no file path reaches the page as its content Uri.
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, value -> picked[0] = value[0], null));
        Uri document = Uri.parse("content://com.example.docs/document/7");
        shadowOf(host.current()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(document, picked[0]);
        // With a camera: it writes the picture through the granted content Uri, which reaches the page.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(host.current().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, value -> picked[0] = value[0], null));
        chooser = shadowOf(host.current()).peekNextStartedActivityForResult().intent;
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(String.valueOf(photo), "content", photo.getScheme());
        assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        try (OutputStream out = host.current().getContentResolver().openOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        shadowOf(host.current()).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(photo, picked[0]);

        // Pages on the list of the wallet's _config load; others do not.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://www.example.org/help/pin.html"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.example.com/help/pin.html"));
        assertTrue(client.shouldOverrideUrlLoading(page, "http://127.0.0.1:8765/"));
    }

    @Test
    public void documentsThroughAppNucleusNative() throws Exception {
        Host host = htmlWallet();
        AppNucleusJS js = (AppNucleusJS) bridge(host, "AppNucleusNative");

        answer(js.createDocument("Forms", "Intake", "{\"source\":\"web\"}", "{\"severity\":\"high\",\"type\":3}"));
        answer(js.createDocument("Forms", "Intake", "{\"source\":\"paper\"}", "{\"severity\":\"low\",\"type\":\"4\"}"));
        answer(js.synchronize());

        // Criteria are dotted paths into the document's JSON; a number matches the same number as text.
        JSONArray found = answer(js.getDocuments("Forms", "Intake",
                "{\"content.severity\":\"high\",\"metainfo.source\":\"web\"}")).getJSONArray("data");
        assertEquals(found.toString(), 1, found.length());
        String high = found.getJSONObject(0).getString("id");
        assertEquals("Forms", found.getJSONObject(0).getString("datagroup"));
        found = answer(js.getDocuments("Forms", null, "{\"content.type\":4}")).getJSONArray("data");
        assertEquals(found.toString(), 1, found.length());
        assertEquals("low", new JSONObject(found.getJSONObject(0).getString("content")).getString("severity"));
        assertTrue(Host.admin("events"), Host.admin("events").contains("create-card " + high + " prototype=Intake"));

        answer(js.updateDocumentsContent(high, "{\"severity\":\"medium\",\"type\":3}"));
        answer(js.synchronize());
        assertTrue(serverCard(high).contains("{\"severity\":\"medium\",\"type\":3}"));

        answer(js.deleteDocument(high, 1));
        answer(js.synchronize());
        assertTrue(Host.admin("events"), Host.admin("events").contains("delete-card " + high));
        assertEquals(0, answer(js.getDocuments("Forms", "Intake", "{\"content.severity\":\"medium\"}")).getJSONArray("data").length());
    }

    @Test
    public void resourcesStorageAndLocalNotificationsThroughAppNucleusNative() throws Exception {
        Host host = htmlWallet();
        AppNucleusJS js = (AppNucleusJS) bridge(host, "AppNucleusNative");
        WebView page = (WebView) host.view("web_content_view");

        // A resource from a data URL goes to the server and is served to the page at its URL.
        String id = answer(js.createResource("note.txt", "data:text/plain;base64,SGVsbG8sIHdhbGxldA==")).getJSONObject("data").getString("id");
        assertTrue(Host.admin("events"), Host.admin("events").contains("note.txt (13 bytes) as resource " + id));
        String url = answer(js.getResourceURL(id)).getString("data");
        assertEquals("Hello, wallet", served(shadowOf(page).getWebViewClient(), page, url.substring(1)));

        answer(js.storageSet("theme", "dark"));
        assertEquals("dark", answer(js.storageGet("theme")).getString("data"));

        answer(js.scheduleLocalNotification("2031-05-06T07:08:09", "Measure blood pressure", "", "onReminder", "bp"));
        JSONArray listed = answer(js.getLocalNotifications()).getJSONArray("data");
        assertEquals(listed.toString(), 1, listed.length());
        assertEquals("2031-05-06T07:08:09", listed.getJSONObject(0).getString("date"));
        assertEquals("onReminder", listed.getJSONObject(0).getString("callbackFunctionName"));
        assertEquals("bp", listed.getJSONObject(0).getString("callbackParameter"));
        // When it fires, the tap on its notification (AlertActivity with the schedule's id, as
        // SchedulerService sets it up) runs the page's callback in the wallet.
        Schedule scheduled = null;
        for (Schedule each : GlobalHelper.getVaultScheduleManager().getAllSchedules()) {
            scheduled = each.getType() == 5 ? each : scheduled;
        }
        host.current().startActivity(new Intent(host.current(), AlertActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(SchedulerService.getExtraMsgId(host.current()), scheduled.getNotificationId()));
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(host.describe(), HTMLActivity.class, host.current().getClass());
        assertEquals("javascript:(function(){ onReminder(\"bp\");; })();", shadowOf(page).getLastLoadedUrl());

        answer(js.cancelLocalNotification("2031-05-06T07:08:09", "Measure blood pressure"));
        assertEquals(0, answer(js.getLocalNotifications()).getJSONArray("data").length());
    }

    @Test
    public void vaultBridgeListsCategoriesAndPrototypesAndCreatesACard() throws Exception {
        Host host = htmlWallet();
        VaultClientJS js = (VaultClientJS) bridge(host, "VaultBridge");

        // The web wallet's own group (it holds the HTML prototype) is not among the categories.
        String categories = answer(js.getCategories()).getJSONArray("data").toString();
        assertTrue(categories, categories.contains("\"id\":\"CAT-HEALTH\"") && categories.contains("\"displayName\":\"Health Records\""));
        assertFalse(categories, categories.contains("CAT-FORMS"));
        String prototypes = answer(js.getPrototypesOfCategory("CAT-HEALTH")).getJSONArray("data").toString();
        assertTrue(prototypes, prototypes.contains("\"id\":\"P-ALLERGY\"") && prototypes.contains("\"categoryId\":\"CAT-HEALTH\""));

        String uid = answer(js.createCard("P-SDK-MESSAGE", "{\"subject\":\"Refill\",\"priority\":2}")).getJSONObject("data").getString("id");
        // Criteria are paths into the card's JSON: its category and prototype ids and its data.
        JSONArray found = answer(js.getCardsByCriteria("{\"categoryId\":\"CAT-SDK-MSG\",\"data.priority\":\"2\"}")).getJSONArray("data");
        assertEquals(found.toString(), 1, found.length());
        assertEquals(uid, found.getJSONObject(0).getString("id"));
        assertEquals(1, answer(js.getDocuments("Messaging", null, "{\"prototypeId\":\"P-SDK-MESSAGE\",\"content.subject\":\"Refill\"}"))
                .getJSONArray("data").length());

        answer(js.synchronize());
        assertTrue(Host.admin("events"), Pattern.compile("create-card \\S+ prototype=Message").matcher(Host.admin("events")).find());
    }

    /** The card as the server keeps it (XML, quotes unescaped). */
    private static String serverCard(String uid) throws Exception {
        return Host.admin("card?uid=" + uid).replace("&quot;", "\"");
    }

    /** What the web container answers for a request of the page, as text. */
    private static String served(WebViewClient client, WebView page, String path) throws Exception {
        WebResourceResponse r = client.shouldInterceptRequest(page, LOCALHOST + path);
        assertNotNull(path, r.getData());
        return new String(r.getData().readAllBytes(), "UTF-8");
    }

    /** Every name that a library lists is a method of the added bridge marked for JavaScript. */
    private static void checkLibrary(String library, String jsName, Object bridge) {
        assertTrue(library, library.contains(jsName + "[name].apply(" + jsName));
        Matcher names = Pattern.compile("'(\\w+)'").matcher(library.substring(library.indexOf("["), library.indexOf("];")));
        int n = 0;
        while (names.find()) {
            boolean marked = false;
            for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
                marked |= m.getName().equals(names.group(1)) && m.isAnnotationPresent(JavascriptInterface.class);
            }
            assertTrue(jsName + "." + names.group(1), marked);
            n++;
        }
        assertTrue(library, n > 20);
    }
}
