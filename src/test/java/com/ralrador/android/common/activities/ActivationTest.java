package com.ralrador.android.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

/**
 * A1/A2 from the launcher: a new install asks for the activation code, then for the PIN. Screens
 * are named, not linked, so that this compiles while they are still out of the build.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private static final String ACT_CODE = "com.ralrador.android.common.activities.ActCodeActivity";
    private static final String SET_PIN = "com.ralrador.android.common.activities.SetPIN";
    private Host host;

    @Before
    public void launch() throws Exception {
        assumeTrue("the launcher is not in the build yet", Host.launcherInBuild());
        host = new Host().launch();
    }

    private static String string(String name) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getString(app.getResources().getIdentifier(name, "string", Host.PACKAGE));
    }

    private String screen() {
        return host.current().getClass().getName();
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
