package com.ralrador.android.nativeapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;

/**
 * Shows the stack trace that Wallet's crash handler wrote ("logText"). It touches nothing of the
 * vault, since it runs after the app failed.
 */
public class CrashLogActivity extends Activity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "activity_crash_log"));

        TextView log = (TextView) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "log_text"));
        log.setText(getIntent().getStringExtra("logText"));
    }
}
