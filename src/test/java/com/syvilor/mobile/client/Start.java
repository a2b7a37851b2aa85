package com.syvilor.mobile.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, as Android launches it:
 * mvn -q test -Dtest=Start -Dfsm.start="fsm://start?url=http://127.0.0.1:8080/fsm"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		FieldServiceMobileActivity activity = launch(System.getProperty("fsm.start")).get();
		System.out.println("Loaded " + shadowOf(webView(activity)).getLastLoadedUrl());
	}

	/** Launches FieldServiceMobileActivity as the launcher does, with the data URI or none. */
	static ActivityController<FieldServiceMobileActivity> launch(String data) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), FieldServiceMobileActivity.class);
		return start(data == null ? intent : intent.setData(Uri.parse(data)));
	}

	/**
	 * Starts FieldServiceMobileActivity with the intent through create, start and resume, with
	 * LoggingService bound as Android binds it.
	 */
	static ActivityController<FieldServiceMobileActivity> start(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		Intent bindIntent = new Intent(app, LoggingService.class);
		LoggingService service = Robolectric.setupService(LoggingService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(bindIntent.getComponent(), service.onBind(bindIntent));
		resetBaseUrl();
		return Robolectric.buildActivity(FieldServiceMobileActivity.class, intent).setup();
	}

	/** Calls a plug-in through the web view's bridge as the page does; gives the JavaScript sent back. */
	static String exec(FieldServiceMobileActivity activity, String service, String action, String argumentsJson) {
		CordovaWebView webView = webView(activity);
		webView.exec(service, action, "callback-1", argumentsJson);
		return shadowOf(webView).getLastEvaluatedJavascript();
	}

	static CordovaWebView webView(FieldServiceMobileActivity activity) {
		return (CordovaWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The base URL is kept for the process's life; each run here stands for a new process. */
	private static void resetBaseUrl() {
		try {
			Field baseUrl = FieldServiceMobileActivity.class.getDeclaredField("baseUrl");
			baseUrl.setAccessible(true);
			baseUrl.set(null, "");
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
