package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Stand-in for the GCM client library and the push server's registration (not served). register
 * gets a new unique id from the push server stand-in (in process) and hands it to the app's
 * GCMIntentService as a REGISTRATION intent, as the service would.
 */
public final class GCMRegistrar {
    private static final String PREFS = "com.google.android.gcm";

    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
        }
    }

    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regId", registrationId).commit();
    }

    public static void register(Context context, String... senderIds) {
        String packageName = context.getPackageName();
        context.startService(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setClassName(packageName, packageName + ".GCMIntentService")
                .putExtra("registration_id", UUID.randomUUID().toString()));
    }
}
