/*
 * Its only effect is to call notifyAll on the SchedulerService.schedulerThread object, which
 * releases any thread waiting on that object's monitor; when the static field is null, nothing is
 * notified.
 */
package com.ralrador.android.nativeapp;

import android.os.Bundle;
import android.util.Log;

import com.ralrador.android.common.activities.WalletActivity;

/**
 * Wakes up the schedulerThread and finishes immediately.
 */
public class VoidActivity extends WalletActivity {
    private static final String TAG = "VoidActivity";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        if (SchedulerService.schedulerThread != null)
            synchronized (SchedulerService.schedulerThread) {
                SchedulerService.schedulerThread.notifyAll();
            }

        Log.v(TAG, "onCreate");

        finish();
    }
}
