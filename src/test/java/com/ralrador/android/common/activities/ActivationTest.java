/*
 * Launches the app through Host before each test and checks a new install's first screens. The
 * activation screen shows its title, and a two-character code is refused with a toast. An
 * eight-character code moves on to SetPIN and is passed there as the "activation code" extra.
 * Mismatched PINs are refused, and a crash writes "Crash log 1.txt" and shows its text. The tests
 * are skipped, not failed, when Host.launcherInBuild() is false, and the JVM's default crash
 * handler is saved before each launch and put back after.
 */
package com.ralrador.android.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

/**
 * From the launcher: a new install asks for the activation code, then for the PIN; a crash
 * writes its log and shows it. Screens
 * are named, not linked, so that this compiles while they are still out of the build.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * Screens are compared as class-name strings, so no activity class needs to be referenced.
     */
    private static final String ACT_CODE = "com.ralrador.android.common.activities.ActCodeActivity";
    private static final String SET_PIN = "com.ralrador.android.common.activities.SetPIN";
    private Host host;
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void launch() throws Exception {
        assumeTrue("the launcher is not in the build yet", Host.launcherInBuild());
        // This must be read before launch(); after it, the default handler is the launcher's.
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        host = new Host().launch();
    }

    @After
    public void restoreHandler() {
        // the launcher set the process's crash handler; this JVM runs other tests
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    private static String string(String name) {
        Context app = RuntimeEnvironment.getApplication();
        // The string is looked up by resource name in Host.PACKAGE, so the test needs no generated
        // R class; it gives the same text the screens show.
        return app.getString(app.getResources().getIdentifier(name, "string", Host.PACKAGE));
    }

    private String screen() {
        return host.current().getClass().getName();
    }

    @Test
    public void crashWritesALogAndShowsIt() throws Exception {
        host.crash("disk full");
        // host.describe() is the failure message, so a wrong screen reports what is actually
        // displayed.
        assertEquals(host.describe(), "com.ralrador.android.nativeapp.CrashLogActivity", screen());
        File log = new File(Environment.getExternalStorageDirectory(), "Crash log 1.txt");
        String trace = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The log must begin with the exception class and the message that host.crash passed, and
        // the same text must then appear on the screen.
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: disk full"));
        assertTrue(host.describe(), host.screenTexts().contains(trace));
    }

    @Test
    public void newInstallLandsOnActivation() {
        assertEquals(ACT_CODE, screen());
        assertTrue(host.describe(), host.screenTexts().contains(string("ActivationTitle")));
    }

    @Test
    public void tooShortCodeIsRefused() throws Exception {
        host.type("enter_password_text", "12").click("main_next");
        assertEquals(ACT_CODE, screen());
        // The first toast is the one raised by the click.
        assertEquals(host.describe(), string("ERROR_ACT_CODE_BAD_LEN"), host.toast().get(0));
    }

    @Test
    public void codeLeadsToSetPin() throws Exception {
        host.type("enter_password_text", "ABCD1234").click("main_next");
        assertEquals(host.describe(), SET_PIN, screen());
        assertEquals("ABCD1234", host.current().getIntent().getStringExtra("activation code"));
    }

    @Test
    public void differentPinsAreRefused() throws Exception {
        host.type("enter_password_text", "ABCD1234").click("main_next")
                .type("set_pin_pin1", "123456").type("set_pin_pin2", "654321").click("set_pin_next");
        assertEquals(SET_PIN, screen());
        assertEquals(host.describe(), string("ERROR_NEW_ACCESS_CODE_MISTYPED"), host.toast().get(0));
    }
}
