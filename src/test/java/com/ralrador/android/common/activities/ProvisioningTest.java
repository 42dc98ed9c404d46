package com.ralrador.android.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.nativeapp.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import host.Host;

/**
 * From the launcher against the replacement provisioning server: activation (counter
 * and time based), refused codes, unlock with the PIN, the idle lock and the wipe after too many
 * wrong PINs.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    private static String string(String name) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getString(app.getResources().getIdentifier(name, "string", Host.PACKAGE));
    }

    /** The token the app stored, which the server has activated. */
    private static void assertTokenActive() throws Exception {
        String id = GlobalHelper.getVaultClient().getTokenList()[0].getTokenId();
        String state = Host.admin("state");
        assertTrue(state, state.matches("(?s).*token " + id + " code=\\d+ active.*"));
    }

    @Test
    public void activationStoresTheTokenAndThePinUnlocks() throws Exception {
        Host host = new Host().activate("ctop", "1234");
        assertEquals(host.describe(), MainMenuActivity.class, host.current().getClass());
        assertTokenActive();

        host.launch();
        assertEquals(PasswordActivity.class, host.current().getClass());
        host.type("enter_password_text", "9999").click("password_next");
        assertEquals(PasswordActivity.class, host.current().getClass());
        assertEquals(host.describe(), string("ERROR_BAD_USER_PIN"), host.toast().get(0));
        host.type("enter_password_text", "1234").click("password_next");
        // The sync offer at login (no auto sync in the seed's config), then the main menu.
        assertEquals(host.describe(), SyncActivity.class, host.current().getClass());
        host.tap(string("YesCmd"));
        assertEquals(host.describe(), MainMenuActivity.class, host.current().getClass());

        // Three minutes without a touch lock the wallet again (ScreenHelper's watchdog).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3).plusSeconds(1));
        host.settle();
        assertEquals(host.describe(), PasswordActivity.class, host.current().getClass());
        host.type("enter_password_text", "1234").click("password_next");
        assertEquals(host.describe(), MainMenuActivity.class, host.current().getClass());

        // Change PIN (main menu): from then on the new PIN unlocks, and the old one no longer does.
        host.menu(string("ChangeCmd")).type("change_pin_old", "1234").type("change_pin_new", "5678")
                .type("change_pin_confirm", "5678").tap(string("OKCmd"));
        host.launch().type("enter_password_text", "1234").click("password_next");
        assertEquals(host.describe(), string("ERROR_BAD_USER_PIN"), host.toast().get(0));
        host.type("enter_password_text", "5678").click("password_next");
        assertFalse(host.describe(), host.current() instanceof PasswordActivity);
    }

    @Test
    public void theEnterKeyTriesAPinOnce() throws Exception {
        Host host = new Host().activate("ctop", "1234").launch();
        for (int i = 0; i < 3; i++) {
            host.type("enter_password_text", "999" + i);
            View field = host.view("enter_password_text");
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            host.settle();
        }
        // Three wrong PINs: no wipe yet.
        assertNull(host.describe(), host.dialog());
        host.type("enter_password_text", "1234").click("password_next");
        assertEquals(host.describe(), SyncActivity.class, host.current().getClass());
    }

    @Test
    public void timeBasedTokenActivates() throws Exception {
        Host host = new Host().activate("totp", "1234");
        assertEquals(host.describe(), MainMenuActivity.class, host.current().getClass());
        assertTokenActive();
    }

    /** Types the code and a PIN twice on the activation screens. */
    private static Host activate(Host host, String code) throws Exception {
        return host.type("enter_password_text", code).click("main_next")
                .type("set_pin_pin1", "1234").type("set_pin_pin2", "1234").click("set_pin_next");
    }

    /** The activation error's dialog, whose button leads back to the activation screen. */
    private static void assertBackToActivation(Host host, String error) throws Exception {
        assertTrue(host.describe(), host.screenTexts().toString().contains(error));
        host.tap(string("ContinueCmd"));
        assertEquals(host.describe(), ActCodeActivity.class, host.current().getClass());
    }

    @Test
    public void wrongCodeReturnsToActivation() throws Exception {
        assertBackToActivation(activate(new Host().launch(), "9876543210"), string("ERROR_INVALID_ACT_CODE"));
    }

    @Test
    public void sixWrongPinsWipeTheWalletAndItsCodeIsUsed() throws Exception {
        String code = Host.admin("code?type=ctop");
        Host host = activate(new Host().launch(), code).launch();
        for (int i = 0; i < 6; i++) {
            assertEquals(host.describe(), PasswordActivity.class, host.current().getClass());
            host.type("enter_password_text", "999" + i).click("password_next");
        }
        assertTrue(host.describe(), host.screenTexts().contains(string("pin_max_attempts_error_title")));
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(app.getDatabasePath("credentials").exists());
        assertFalse(app.getDatabasePath("wallet-crypt").exists());

        // The app exits; its next start asks for an activation code again, and the used one is
        // refused.
        activate(host.kill().launch(), code);
        assertBackToActivation(host, string("ERROR_CRED_PROVISIONED"));
    }
}
