/*
 * Turns an incoming push broadcast into a status-bar notification and then aborts the broadcast.
 * The notification_type extra selects both the ticker text and the notification id. The alertSound
 * extra is mapped to a bundled raw sound resource, falling back to the default sound.
 */
package com.syvilor.mobile.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.syvilor.mobile.client.util.Util;

public class PushBroadcastReceiver extends FSMBroadcastReceiver<PushBroadcastReceiver> {

	private static final String LOG_TAG = PushBroadcastReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(LOG_TAG, "Push broadcast receiver received the GCM message");
		//Default to route changed
		String pushType = intent.getStringExtra("notification_type");
		// Any type other than "workqueue", including null, keeps the route-changed text.
		String tickerText = context.getString(R.string.route_changed);
		if ("workqueue".equals(pushType)) {
			tickerText = context.getString(R.string.work_queue_changed);
		}
		// Requires a "PENDING_INTENT_GCM" parcelable array extra with at least one element. A
		// missing extra throws NullPointerException and an empty array throws
		// ArrayIndexOutOfBoundsException.
		PendingIntent pendingIntent = (PendingIntent) intent.getParcelableArrayExtra("PENDING_INTENT_GCM")[0];
		String msg = intent.getStringExtra("msg");
		Notification notification = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
		notification.setLatestEventInfo(context, tickerText, msg, pendingIntent);
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		String sound = intent.getStringExtra("alertSound");
		Uri alertSoundUri = getAlertSoundUri(context, sound);
  	// The default sound is used when no name is given or the name is not one of the four known
  	// files.
  	if (Util.isEmpty(sound) || alertSoundUri == null) {
  		notification.defaults |= Notification.DEFAULT_SOUND;
  	} else {
  		notification.sound = alertSoundUri;
  	}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Itinerary pushes use id 0 and all others use id 1, so each kind replaces only the
		// previous notification of its own kind.
		if ("itinerary".equals(pushType)) {
			notificationManager.notify(0, notification);
		} else {
			notificationManager.notify(1, notification);
		}

		// Stops lower-priority receivers from getting this ordered broadcast.
		abortBroadcast();
	}

	private Uri getAlertSoundUri(Context context, String alertSound) {
		Uri uri = null;
		if (!Util.isEmpty(alertSound)) {
			int resourceReference = getAlertResourceReference(alertSound);
			if (resourceReference != -1) {
				String finalPath = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceReference;
				uri = Uri.parse(finalPath);
			}
		}
		return uri;
	}
	
	private int getAlertResourceReference(String alertSound) {
		// -1 marks an unknown name; matches are exact and case-sensitive.
		int resourceRef = -1;
		if (alertSound != null) {
			if ("pager.mp3".equals(alertSound)) {
				resourceRef = R.raw.pager;
			} else if ("pager2x.mp3".equals(alertSound)) {
				resourceRef = R.raw.pager2x;
			} else if ("pager3x.mp3".equals(alertSound)) {
				resourceRef = R.raw.pager3x;
			} else if ("pager10x.mp3".equals(alertSound)) {
				resourceRef = R.raw.pager10x;
			}
		}
		return resourceRef;
	}
}
