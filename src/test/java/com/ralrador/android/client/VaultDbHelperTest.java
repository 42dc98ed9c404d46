/*
 * Builds one record of each kind (a user, a datagroup, a dataset, a card carrying an element and
 * meta info, and a resource) and writes them through VaultDbHelper's update methods. It then
 * closes the helper and opens a second one on the same context with the same key. Each list read
 * back must hold exactly that record, with the same serialized bytes. Because the comparison is on
 * getBytes(), any field the store drops or alters fails the test.
 */
package com.ralrador.android.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.Resource;
import com.ralrador.android.client.model.Updatable;
import com.ralrador.android.client.model.User;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The wallet store: what a sync writes is what the next start reads, field for field.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultDbHelperTest {
    private static final byte[] KEY = "0123456789abcdef0123".getBytes();
    private static final String LU = "2024-05-01T12:00:00.000+00:00";

    @Test
    public void syncedRecordsReadBackWholeAfterReopen() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The key is passed to both helpers, so the reopened one reads the rows the first one
        // wrote.
        VaultDbHelper db = new VaultDbHelper(ctx, KEY);

        User user = new User();
        user.setUid("U1");
        user.setLastUpdate(LU);
        user.setLoginName("jdoe");
        user.setLegalName("Jane Doe");
        user.setLegalVersion("3");
        user.setOwner(true);
        user.getDatagroups().add("DG1");
        user.getDatagroups().add("DG2");

        Datagroup cat = new Datagroup();
        cat.setUid("DG1");
        cat.setLastUpdate(LU);
        cat.setName("Health");
        cat.setDisplayName("My health");
        cat.setSequence(4);
        cat.setRevolve(true);
        cat.setVisible(false);

        Dataset proto = new Dataset();
        proto.setUid("P1");
        proto.setLastUpdate(LU);
        proto.setCategoryUid("DG1");
        proto.setName("Allergy");
        proto.setSequence(2);
        proto.setInfoType(5);
        proto.setNoFax(true);

        Card card = new Card();
        card.setUid("C1");
        card.setLastUpdate(LU);
        card.setUserUid("U1");
        card.setCategoryUid("DG1");
        card.setPrototypeUid("P1");
        card.setNickname("Peanuts");
        // The value is not zero, so a long field that is not stored would show up as a byte
        // mismatch.
        card.setExpiration(1735689600000L);
        card.setSendEnc(true);
        card.getMetaInfo().put("k", "v");
        CardElement element = new CardElement();
        element.setUid("E1");
        element.setName("severity");
        // The non-ASCII character shows whether text keeps its encoding through the store; the
        // check below reads it back directly.
        element.setValue("high \u00fc");
        card.getAllElements().add(element);

        Resource resource = new Resource();
        resource.setUid("R1");
        resource.setLastUpdate(LU);
        resource.setId("rid1");
        resource.setName("x/y/rid1");
        resource.setFilePath("rid1");
        resource.setType(Resource.Type.USER);
        resource.setMimeType("image/png");
        resource.setSHA2("ab12");

        db.updateUsers(Collections.singletonMap(user.getUid(), user));
        db.updateCategories(Collections.singletonMap(cat.getUid(), cat));
        db.updatePrototypes(Collections.singletonMap(proto.getUid(), proto));
        // The card names U1, DG1 and P1, and all three are written before it.
        db.updateCards(Collections.singletonMap(card.getUid(), card));
        db.updateResources(Collections.singletonList(resource));
        // The first helper is closed before the reopen, so the second instance starts from what
        // was persisted rather than from a live connection.
        db.close();

        VaultDbHelper reopened = new VaultDbHelper(ctx, KEY);
        assertSame(user, reopened.getAllUsers());
        assertSame(cat, reopened.getAllCats());
        assertSame(proto, reopened.getAllProtos());
        assertSame(card, reopened.getAllDocuments());
        assertSame(resource, reopened.getAllResources());
        // The owner id comes back as U1 because setOwner(true) was stored on that user.
        assertEquals("U1", reopened.getOwnerId());
        assertEquals("high \u00fc", reopened.getDocument("C1").getAllElements().get(0).getValue());
        // This checks that the second datagroup id survives, so the list is not cut down to its
        // first entry.
        assertTrue(reopened.getAllUsers().get(0).getDatagroups().contains("DG2"));
        reopened.close();
    }

    /** One record of the same uid whose every stored field equals the original's. */
    private static void assertSame(Updatable expected, List<? extends Updatable> actual) throws Exception {
        // A duplicate write or a leftover row from elsewhere makes the size differ from 1.
        assertEquals(1, actual.size());
        assertEquals(expected.getUid(), actual.get(0).getUid());
        assertArrayEquals(expected.getBytes(), actual.get(0).getBytes());
    }
}
