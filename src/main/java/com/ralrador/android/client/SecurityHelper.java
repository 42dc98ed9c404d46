/*
 * Static helpers that pass token lookup, token sync and password checks to the vault client held
 * by GlobalHelper. They also generate random strings, and the latest one is kept in the shared
 * static KEY.
 */
package com.ralrador.android.client;

import java.security.SecureRandom;
import java.util.Random;

// SecurityHelper class: Helper functions to access token and password functions of the vault client
public class SecurityHelper {
    static Random rnd = new SecureRandom();
    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static String KEY = "";

    public static Token getToken() throws DvException {
        return GlobalHelper.getVaultClient().getToken(GlobalHelper.getVaultClient().getTokenId());
    }

    /**
     * The client sync runs first, then icons are downloaded with Tcfg, then DrawableHelper's digit
     * table is cleared. An exception from an earlier step skips the later ones.
     */
    public static void syncToken(VaultClient Tvc, Configuration Tcfg) throws DvException {
        Tvc.syncToken();
        // Update the icon list
        NetHelper.downloadIcons(GlobalHelper.PROV_IMAGE_URL, Tcfg);
        DrawableHelper.clear_digit_tab();
    }

    public static boolean checkPassword(String pwd) throws DvException {
        return GlobalHelper.getVaultClient().verifyPassword(pwd);
    }

    public static void changePassword(String oldPwd, String newPwd) throws DvException {
        GlobalHelper.getVaultClient().changePassword(oldPwd, newPwd);
    }

    public static String randomString(int len)
    {
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
        // KEY is overwritten on every call, so it only holds the most recent result.
        // randomString(6) draws 6 characters from the 36 in AB, and a length of 0 gives an empty
        // string.
        KEY = sb.toString();
        return KEY;
    }
}
