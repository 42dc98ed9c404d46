/*
 * Activity that finishes immediately after creation, without setting any layout or content.
 */
package com.ralrador.android.nativeapp;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }
}
