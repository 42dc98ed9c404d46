/*
 * Serves as the launcher step. It installs a process-wide crash handler that writes the stack
 * trace to a numbered file on external storage and opens CrashLogActivity with the same text. It
 * then registers the app's activity classes with GlobalHelper and initialises the application.
 * Based on the result, it forwards to ActCodeActivity or PasswordActivity, passing a SYNC extra of
 * "true" along, and finishes itself.
 */
package com.ralrador.android.nativeapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.activities.ActCodeActivity;
import com.ralrador.android.common.activities.PasswordActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class Wallet extends Activity {
    /** Called when the activity is created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Replaces the default handler for every thread in the process, and the previous default
        // handler is not called afterwards.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos);
                e.printStackTrace(ps);
                try {
                    String content = baos.toString("UTF-8");
                    File logFile = null;
                    int i = 1;
                    // Probes "Crash log 1.txt", "Crash log 2.txt" and so on, taking the first name
                    // not yet on disk; with files 1 and 2 present, it writes "Crash log 3.txt".
                    while (logFile == null) {
                        logFile = new File(Environment.getExternalStorageDirectory(), "Crash log " + i + ".txt");
                        if (logFile.exists()) {
                            logFile = null;
                            i++;
                        }
                    }

                    // A failed write is only printed, and the crash screen is still started with
                    // the captured text.
                    try {
                        FileWriter fw = new FileWriter(logFile);
                        fw.write(content);
                        fw.flush();
                        fw.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }

                    Intent intent = new Intent(getApplicationContext(), CrashLogActivity.class);
                    intent.putExtra("logText", content);
                    // NEW_TASK is needed because the start comes from the application context
                    // rather than from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        });

        GlobalHelper.setMainActivityClass(MainMenuActivity.class);
        GlobalHelper.setOtpActivityClass(OtpActivity.class);
        GlobalHelper.setAboutActivityClass(AboutActivity.class);
        GlobalHelper.setDashboardActivityClass(DashboardActivity.class);
        GlobalHelper.setAlertDetailActivityClass(AlertDetailActivity.class);

        // A true result leads to ActCodeActivity, and false leads to PasswordActivity.
        boolean result = GlobalHelper.initApplication(getApplicationContext());
        Class<?> next;
        if (result) {
            next = ActCodeActivity.class;
        } else {
            next = PasswordActivity.class;
        }

        // Created in onCreate on the main thread, so this Handler posts to the main looper.
        NativeAppHelper.handler = new Handler();

        /* Start the activity */
        Intent intent = new Intent(this, next);
        // Only the exact string "true" is forwarded; any other value or a missing extra is
        // dropped.
        String isSyncCommand = getIntent().getStringExtra("SYNC");
        if (isSyncCommand != null && isSyncCommand.equals("true"))
            intent.putExtra("SYNC", "true");
        startActivity(intent);
        // Finishing here keeps this activity out of the back stack.
        finish();

    }
}
