package com.ralrador.android.containerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.ralrador.android.anapi.AppNucleusJS;
import com.ralrador.android.client.Configuration;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.UnlockedWallet;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.User;
import com.ralrador.android.vcapi.VaultClientJS;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

/**
 * W1, documents listed by criteria: the page's criteria are dotted paths into the JSON that Gson
 * makes of the bridge's models, so the models' field names are what the page matches against.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeCriteriaTest {
    private Context ctx;

    /** The unlocked wallet store after a sync: one group with two datasets and three cards. */
    @Before
    public void walletAfterSync() throws Exception {
        Host.installLibcrypto();
        ctx = RuntimeEnvironment.getApplication();
        User owner = new User();
        owner.setUid("U1");
        owner.setLoginName("jdoe");
        owner.setOwner(true);
        owner.getDatagroups().add("DG1");
        Datagroup health = new Datagroup();
        health.setUid("DG1");
        health.setName("Health");
        Map<String, Dataset> sets = new HashMap<>();
        for (String[] p : new String[][] {{"P1", "Allergy"}, {"P2", "Drug"}}) {
            Dataset d = new Dataset();
            d.setUid(p[0]);
            d.setCategoryUid("DG1");
            d.setName(p[1]);
            sets.put(p[0], d);
        }
        Map<String, Card> cards = new HashMap<>();
        cards.put("C1", card("C1", "P1", "{\"id\":\"a1\",\"severity\":\"high\",\"type\":3}", "web"));
        cards.put("C2", card("C2", "P1", "{\"id\":\"a2\",\"severity\":\"low\",\"type\":\"4\"}", "web"));
        cards.put("C3", card("C3", "P2", "{\"id\":\"d1\",\"severity\":\"high\",\"type\":3}", "paper"));
        UnlockedWallet.open(ctx, Collections.singletonMap("U1", owner), Collections.singletonMap("DG1", health),
                sets, cards);
    }

    @Test
    public void appNucleusNativeMatchesPathsIntoContentAndMetainfo() throws Exception {
        AppNucleusJS bridge = new AppNucleusJS(ctx, instance -> { });

        JSONArray found = data(bridge.getDocuments("Health", "Allergy",
                "{\"content.severity\":\"high\",\"metainfo.source\":\"web\"}"));
        assertEquals(1, found.length());
        JSONObject doc = found.getJSONObject(0);
        assertEquals("C1", doc.getString("id"));
        assertEquals("Allergy", doc.getString("dataset"));
        assertEquals("a1", new JSONObject(doc.getString("content")).getString("id"));

        // A number in the criteria matches the same number written as text.
        found = data(bridge.getDocuments("Health", null, "{\"content.type\":4}"));
        assertEquals(1, found.length());
        assertEquals("C2", found.getJSONObject(0).getString("id"));
    }

    @Test
    public void vaultBridgeMatchesPrototypeAndCategoryIds() throws Exception {
        assertTrue(VaultClientJS.class.getMethod("getDocuments", String.class, String.class, String.class)
                .isAnnotationPresent(JavascriptInterface.class));
        VaultClientJS bridge = new VaultClientJS(VaultClient.getSingleton(ctx), "U1", ctx,
                Configuration.getInstance(ctx));

        JSONArray found = data(bridge.getDocuments("Health", null,
                "{\"prototypeId\":\"P1\",\"content.severity\":\"high\"}"));
        assertEquals(1, found.length());
        assertEquals("C1", found.getJSONObject(0).getString("id"));
        assertEquals("DG1", found.getJSONObject(0).getString("categoryId"));

        found = data(bridge.getCardsByCriteria("{\"categoryId\":\"DG1\",\"data.type\":\"3\"}"));
        assertEquals(2, found.length());
        for (int i = 0; i < found.length(); i++) {
            assertEquals("high", new JSONObject(found.getJSONObject(i).getString("data")).getString("severity"));
        }
    }

    private static Card card(String uid, String proto, String data, String source) {
        Card c = new Card();
        c.setUid(uid);
        c.setUserUid("U1");
        c.setCategoryUid("DG1");
        c.setPrototypeUid(proto);
        c.getMetaInfo().put("source", source);
        CardElement e = new CardElement();
        e.setUid("E" + uid);
        e.setName("data");
        e.setValue(data);
        c.getAllElements().add(e);
        return c;
    }

    private static JSONArray data(String reply) throws Exception {
        return new JSONObject(reply).getJSONArray("data");
    }
}
