package com.ralrador.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives C2DM's broadcasts (a message, a registration result, a retry) and hands each to
 * C2DMService, which holds a wake lock while it handles it.
 */
public class C2DMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        C2DMBaseService.runIntentInService(context, intent);
    }
}
