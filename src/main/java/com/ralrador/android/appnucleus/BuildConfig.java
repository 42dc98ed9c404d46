package com.ralrador.android.appnucleus;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dvnet.android.armymcare";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "armymcare";
    public static final int VERSION_CODE = 1028;
    public static final String VERSION_NAME = "12.1.0";
}
