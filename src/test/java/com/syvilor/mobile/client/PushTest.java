/*
 * Robolectric checks of the push path. deliverFromGcm sends a GCM intent to the manifest's
 * receiver, takes the service intent it starts and runs GCMIntentService on it. The tests cover
 * registration, where the stored id becomes the token LocalDevice answers; a push with no activity
 * running, which posts a notification; a push with the activity in front, which opens it instead;
 * and notifications, whose content intents each hand their own push type to the page.
 */
package com.syvilor.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";

	private final Application app = RuntimeEnvironment.getApplication();

	/** GCM delivers the intent to the manifest's GCM receiver, which starts the app's GCM service. */
	private void deliverFromGcm(Intent gcmIntent) {
		shadowOf(app).clearStartedServices();
		// The category is the app's package name so the receiver's filter matches; idling lets the
		// receiver run and start the service.
		app.sendBroadcast(gcmIntent.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// A fresh service instance handles the started intent synchronously, then the main looper
		// is idled so the resulting broadcast is delivered.
		Robolectric.setupService(GCMIntentService.class).onHandleIntent(started);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void push(String type, String alertSound) {
		deliverFromGcm(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("notification_type", type).putExtra("msg", "Stop 3 moved").putExtra("alertSound", alertSound));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void registrationRequestGoesOutAndGcmAnswerIsTheDeviceToken() {
		// Without a stored token, the launch sends a REGISTER request with the sender id, and
		// getDeviceToken fails until GCM answers.
		FieldServiceMobileActivity activity = Start.launch(null).get();
		List<Intent> started = shadowOf(app).getAllStartedServices();
		Intent request = started.get(started.size() - 1);
		assertEquals(REGISTER, request.getAction());
		assertEquals(FieldServiceMobileActivity.GCM_SENDER_ID, request.getStringExtra("sender"));
		assertTrue(Start.exec(activity, "LocalDevice", "getDeviceToken", "[]").contains("\"Unable to obtain device token.\""));

		// GCM's registration answer stores reg-42, which getDeviceToken then returns.
		deliverFromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));

		assertEquals("cordova.nativeCallback(\"callback-1\",true,\"reg-42\");", Start.exec(activity, "LocalDevice", "getDeviceToken", "[]"));
		// deliverFromGcm cleared the started services, which removed the first launch's REGISTER,
		// so any REGISTER left would come from this relaunch with a stored token.
		Start.launch(null);
		for (Intent service : shadowOf(app).getAllStartedServices()) {
			assertNotEquals(REGISTER, service.getAction());
		}
	}

	@Test
	public void pushInTheBackgroundPostsANotification() {
		// No activity is running, so the notification is posted. A workqueue push uses id 1 and
		// the work-queue ticker, and pager2x.mp3 becomes the URI of the pager2x raw resource.
		push("workqueue", "pager2x.mp3");
		Notification workQueue = notifications().getNotification(1);
		assertEquals(app.getString(R.string.work_queue_changed), workQueue.tickerText);
		assertEquals(Uri.parse("android.resource://com.syvilor.mobile.client/" + R.raw.pager2x), workQueue.sound);

		push("itinerary", "siren.mp3");
		// An itinerary push uses id 0; with siren.mp3 it has no sound URI and takes the default
		// sound.
		Notification itinerary = notifications().getNotification(0);
		assertEquals(app.getString(R.string.route_changed), itinerary.tickerText);
		assertEquals(Notification.DEFAULT_SOUND, itinerary.defaults & Notification.DEFAULT_SOUND);
		assertNull(itinerary.sound);
	}

	@Test
	public void pushInTheForegroundOpensTheActivityWithoutNotification() {
		// With the activity resumed it takes the broadcast first, so no notification is posted and
		// the activity is started with notification_callback set.
		ActivityController<FieldServiceMobileActivity> controller = Start.launch(null);
		push("itinerary", null);

		assertEquals(0, notifications().size());
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertTrue(opened.getBooleanExtra("notification_callback", false));

		// Delivering that intent to the running activity makes it call the page's
		// handlePushNotification with the type and true.
		controller.newIntent(opened);
		assertEquals("javascript:fsm.app.handlePushNotification(\"itinerary\",true);",
				shadowOf(Start.webView(controller.get())).getLastEvaluatedJavascript());
	}

	@Test
	public void openedNotificationStartsTheActivityThatHandsItsOwnPushToThePage() {
		// Two types pushed in a row keep separate content intents, because each type has its own
		// request code, so each opened notification hands its own type.
		push("itinerary", null);
		push("workqueue", null);
		Intent itinerary = shadowOf(notifications().getNotification(0).contentIntent).getSavedIntent();
		Intent workQueue = shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent();

		FieldServiceMobileActivity activity = Start.start(itinerary).get();
		assertEquals("javascript:fsm.app.handlePushNotification(\"itinerary\",true);",
				shadowOf(Start.webView(activity)).getLastEvaluatedJavascript());
		activity = Start.start(workQueue).get();
		assertEquals("javascript:fsm.app.handlePushNotification(\"workqueue\",true);",
				shadowOf(Start.webView(activity)).getLastEvaluatedJavascript());
	}
}
