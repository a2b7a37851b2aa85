/*
 * Robolectric checks of how the activity starts. The launch query is appended to the bundled start
 * page, and Cordova's init sets up the web view with DOM storage and database enabled and remote
 * debugging left off in a build that is not debuggable. A back press taps the web client's back
 * toolbar button, and the back key-down is consumed. Each launch goes through Start.launch, which
 * resets the base URL so that every launch starts as a new process would.
 */
package com.syvilor.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static final String START_PAGE = "file:///android_asset/www/index.html";

	/** Keeps what the app last set for the web view's remote debugging. */
	@Implements(WebView.class)
	public static class ShadowDebuggingWebView extends ShadowWebView {
		/**
		 * Static, so the value set during the launch can be read after it; it defaults to false.
		 */
		static boolean debugging;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled) {
			debugging = enabled;
		}
	}

	@Test
	@Config(shadows = ShadowDebuggingWebView.class)
	public void startLoadsTheStartPageWithTheLaunchQueryInTheWebViewSetUpByInit() {
		// The whole launch query is copied unchanged after the start page.
		FieldServiceMobileActivity activity = Start.launch("fsm://start?protocol=https&server=h&port=8443&context=fsm").get();

		assertEquals(START_PAGE + "?protocol=https&server=h&port=8443&context=fsm",
				shadowOf(Start.webView(activity)).getLastLoadedUrl());
		WebSettings settings = Start.webView(activity).getSettings();
		assertTrue(settings.getDomStorageEnabled());
		assertTrue(settings.getDatabaseEnabled());
		// A build that is not debuggable keeps remote debugging off.
		assertFalse(ShadowDebuggingWebView.debugging);
	}

	@Test
	public void startUrlTakesTheUrlParameterOrNone() {
		assertEquals(START_PAGE + "?url=http://127.0.0.1:8080/fsm",
				shadowOf(Start.webView(Start.launch("fsm://start?url=http://127.0.0.1:8080/fsm").get())).getLastLoadedUrl());
		// A launch without data loads the bare start page.
		assertEquals(START_PAGE, shadowOf(Start.webView(Start.launch(null).get())).getLastLoadedUrl());
	}

	@Test
	public void backTapsTheClientsBackButtonAndTheBackKeyDownIsConsumed() {
		FieldServiceMobileActivity activity = Start.launch(null).get();
		// A back press evaluates JavaScript that fires tap on the back toolbar button of the
		// viewport's second item.
		activity.onBackPressed();
		assertEquals("javascript:fsm.app.viewport.getItems().getAt(1).down('button[name=\"back-toolbar-button\"]').fireEvent('tap')",
				shadowOf(Start.webView(activity)).getLastEvaluatedJavascript());
		// Returning true for the back key-down keeps Android from handling it as well.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}
}
