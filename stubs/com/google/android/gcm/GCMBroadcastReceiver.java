/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (Google's push service is not rebuilt
 * here). It starts the app's <package>.GCMIntentService with what GCM delivered.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
