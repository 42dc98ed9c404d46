/*
 * Declares the app's custom permission name as a compile-time string constant.
 */
package com.ralrador.android.appnucleus;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.dvnet.android.armymcare.permission.C2D_MESSAGE";
    }
}
