package com.syvilor.mobile.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Objects;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives what GCM delivers: stores the registration id where
 * {@link FieldServiceMobileActivity#lookupNotificationToken()} reads it, and hands each push
 * message on as the ordered broadcast that the activity (in the foreground) or
 * {@link PushBroadcastReceiver} (otherwise) takes.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String LOG_TAG = GCMIntentService.class.getName();

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(LOG_TAG, "Registered for push notifications");
		context.getSharedPreferences("GCM_TOKEN", Context.MODE_PRIVATE)
				.edit()
				.putString("deviceToken", registrationId)
				.commit();
	}

	@Override
	protected void onMessage(Context context, Intent message) {
		String pushType = message.getStringExtra("notification_type");
		Log.i(LOG_TAG, "Received push notification of type '" + pushType + "'");

		// Opens the activity, which hands the notification to the web client
		Intent notificationIntent = new Intent(context, FieldServiceMobileActivity.class)
				.putExtra("notification_callback", true)
				.putExtra("notification_type", pushType)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A request code per type, so each type's notification keeps its own extras
		PendingIntent pendingIntent = PendingIntent.getActivity(context, Objects.hashCode(pushType), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent broadcast = new Intent("com.syvilor.mobile.client.gcm.RECEIVE")
				.putExtra("PENDING_INTENT_GCM", new PendingIntent[] { pendingIntent })
				.putExtra("notification_type", pushType)
				.putExtra("msg", message.getStringExtra("msg"))
				.putExtra("alertSound", message.getStringExtra("alertSound"));
		context.sendOrderedBroadcast(broadcast, null);
	}
}
