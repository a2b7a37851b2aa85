/*
 * Stand-in for the GCM client library's GCMRegistrar (Google's push service is not rebuilt here).
 * It sends the registration request towards GCM and keeps the id that GCM's answer brings.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {

    static final String PREFERENCES = "gcm_registrar";

    private GCMRegistrar() {
    }

    /** No device is checked: this stand-in treats every device as supporting GCM. */
    public static void checkDevice(Context context) {
    }

    /** No manifest is checked: the app's manifest declares the receiver and service itself. */
    public static void checkManifest(Context context) {
    }

    /** @return the id stored from GCM's registration answer, or "" */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("registrationId", "");
    }

    /** Asks GCM for a registration id; the answer arrives as a REGISTRATION intent. */
    public static void register(Context context, String... senderIds) {
        Intent request = new Intent("com.google.android.c2dm.intent.REGISTER")
                .setPackage("com.google.android.gsf")
                .putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0))
                .putExtra("sender", String.join(",", senderIds));
        context.startService(request);
    }

    static void setRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("registrationId", registrationId).commit();
    }
}
