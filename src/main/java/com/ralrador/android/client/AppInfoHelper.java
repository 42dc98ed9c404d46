/*
 * Keeps the app's version numbers in static fields, fills them from GlobalHelper's version string,
 * and compares them with the update info the vault client reports to decide whether a newer build
 * exists. needUpdate also deletes that stored update info when it is not newer.
 */
package com.ralrador.android.client;

import android.content.Context;
import android.content.res.Resources;

import com.ralrador.android.client.model.AppUpdateInfo;

public class AppInfoHelper {

    static public String APP_NAME = "";

    static public int  VERSION_MAJOR = 4;
    static public int  VERSION_MINOR = 5;
    static public int  VERSION_REV   = 0;
    static public int  VERSION_BUILD = 0;

    public static AppUpdateInfo getAppInfo(Context ctx) {

        AppUpdateInfo info = new AppUpdateInfo();

        info.setName(getAppName(ctx));
        info.setDevice("ANDR");

        info.setMajor(VERSION_MAJOR);
        info.setMinor(VERSION_MINOR);
        info.setRevision(VERSION_REV);
        info.setBuild(VERSION_BUILD);

        return info;
    }

    static void setAppVersion(Resources resources) {


        // Splits on dots and hyphens, so "4.6.1-23" gives 4, 6, 1 and 23; a non-numeric part
        // throws NumberFormatException here, before the try.
        String[] versions = GlobalHelper.getApplicationVersion()
                .split("[.-]");
        int[] ver = new int[versions.length];
        for( int i=0; i < versions.length; ++i ){
            ver[i] = Integer.valueOf(versions[i]);
        }

        try {
            // Fields are assigned in order, so a string with fewer than four parts sets the
            // leading fields, and the caught index error leaves the rest unchanged; "4.6" sets
            // major 4 and minor 6 only.
            VERSION_MAJOR = ver[0];
            VERSION_MINOR = ver[1];
            VERSION_REV = ver[2];
            VERSION_BUILD = ver[3];

        }
        catch (Exception ex) {
            // do nothing
        }
    }

    public static String getAppName(Context ctx) {

        int resIdAppName = GlobalHelper.getResourceIdByName(ctx.getPackageName(), "string", "app_name");
        String s = ctx.getResources().getString(resIdAppName);

        StringBuffer buf = new StringBuffer();

        // Drops only the plain space character, so "My App" becomes "MyApp" while tabs and other
        // whitespace stay.
        for( int i=0; i<s.length(); ++i ){
            char c = s.charAt(i);

            if( c != ' ' ) {
                buf.append(c);
            }
        }

        return buf.toString();
    }

    public static boolean needUpdate() {

        boolean need = false;

        if (GlobalHelper.getVaultClient() == null) {
            return false;
        }

        AppUpdateInfo info = GlobalHelper.getVaultClient().getAppUpdateInfo();

        if (info != null) {
            if (info.getMajor() > VERSION_MAJOR) {
                need = true;
            } else if (info.getMajor() == VERSION_MAJOR) {
                if (info.getMinor() > VERSION_MINOR) {
                    need = true;
                } else if (info.getMinor() == VERSION_MINOR) {
                    if (info.getRevision() > VERSION_REV) {
                        need = true;
                    } else if (info.getRevision() == VERSION_REV) {
                        if (info.getBuild() > VERSION_BUILD) {
                            need = true;
                        }
                    }
                }
            }
        }

        // Stored update info that is not newer than this build is deleted through the vault
        // client.
        if (info != null && !need){
            GlobalHelper.getVaultClient().deleteAppUpdateInfo();
        }


        return need;
    }
}
