package com.ralrador.android.client;

import android.content.Context;

import com.ralrador.android.client.datastorage.StorageController;
import com.ralrador.android.client.model.CloudConfiguration;

/**
 * Class is responsible for checking whether C2DM pushes are enabled and have the required permissions.
 */
public class PushAvailabilityWorkflow {

    private final Context context;

    public PushAvailabilityWorkflow(final Context context) {
        this.context = context;
    }

    /**
     * Method checks whether C2DM pushes are enabled in the stored cloud configuration.
     *
     * @return true if c2dm pushes are enabled. False if not.
     */
    public boolean isPushEnabled() {
        // Reads the stored configuration only; permissions are checked by validatePushSetup.
        return checkUserEnabledPushes();
    }


    /**
     * Method checks that enabled C2DM pushes have all required permissions.
     *
     * @throws DvException if pushes are enabled but a required permission is missing.
     */
    public void validatePushSetup() throws DvException {
        // Passes when pushes are disabled, whatever the permissions; throws only when they are
        // enabled and a permission is missing.
        if (checkUserEnabledPushes() && !checkPermissions()) {
            throw new DvException(45057);
        }
    }

    private boolean checkPermissions() {
        boolean permissionGranted = false;

        final String C2DM_RECEIVE = "com.google.android.c2dm.permission.RECEIVE";
        final String WAKE_LOCK = "android.permission.WAKE_LOCK";
        final String GET_ACCOUNTS = "android.permission.GET_ACCOUNTS";
        final String INTERNET = "android.permission.INTERNET";
        // Derived from the app package, so "com.example.app" needs
        // "com.example.app.permission.C2D_MESSAGE".
        final String C2D_MESSAGE = context.getPackageName() + ".permission.C2D_MESSAGE";


        // All five permissions must be granted, and checking stops at the first one that is not.
        if (checkIsPermissionGranted(C2DM_RECEIVE)) {
            if (checkIsPermissionGranted(WAKE_LOCK)) {
                if (checkIsPermissionGranted(GET_ACCOUNTS)) {
                    if (checkIsPermissionGranted(INTERNET)) {
                        if (checkIsPermissionGranted(C2D_MESSAGE)) {
                            permissionGranted = true;
                        }
                    }
                }
            }
        }

        return permissionGranted;
    }

    private boolean checkIsPermissionGranted(final String permissionName) {
        // Counts as granted if either the calling process of an IPC or this app holds the
        // permission.
        final int checkStatus = context.checkCallingOrSelfPermission(permissionName);
        return checkStatus == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkUserEnabledPushes() {
        boolean pushesEnabled = false;

        final int resourceIdByName = GlobalHelper.getResourceIdByName(context.getPackageName(), "string", "c2dm_sender");
        // Without a "c2dm_sender" string resource, pushes count as disabled and no stored
        // configuration is loaded.
        if (resourceIdByName != 0) {
            final String defaultSenderId = context.getString(resourceIdByName);
            final CloudConfiguration cloudConfiguration = StorageController.loadCloudConfiguration(context, defaultSenderId);
            pushesEnabled = cloudConfiguration.isEnabled();
        }

        return pushesEnabled;
    }
}
