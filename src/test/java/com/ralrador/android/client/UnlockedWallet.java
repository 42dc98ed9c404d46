package com.ralrador.android.client;

import android.content.Context;

import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.User;

import java.util.Map;

/**
 * Test fixture: the VaultClient as a sync and a verified PIN leave it (wallet store filled and
 * open), for rules that run on stored data without the servers. Needs host.Host.installLibcrypto()
 * first.
 */
public final class UnlockedWallet {
    private UnlockedWallet() {
    }

    public static VaultClient open(Context ctx, Map<String, User> users, Map<String, Datagroup> groups,
            Map<String, Dataset> datasets, Map<String, Card> cards) {
        VaultDbHelper db = new VaultDbHelper(ctx, "0123456789abcdef0123".getBytes());
        db.updateUsers(users);
        db.updateCategories(groups);
        db.updatePrototypes(datasets);
        db.updateCards(cards);
        VaultClient vault = VaultClient.getSingleton(ctx);
        vault.mHelper = db;
        vault.accessToWalletStoreEnabled = true;
        vault.mTokenId = "T1";
        return vault;
    }
}
