package com.syvilor.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static final String START_PAGE = "file:///android_asset/www/index.html";

	@Test
	public void startLoadsTheStartPageWithTheLaunchQueryInTheWebViewSetUpByInit() {
		FieldServiceMobileActivity activity = Start.launch("fsm://start?protocol=https&server=h&port=8443&context=fsm").get();

		assertEquals(START_PAGE + "?protocol=https&server=h&port=8443&context=fsm",
				shadowOf(Start.webView(activity)).getLastLoadedUrl());
		WebSettings settings = Start.webView(activity).getSettings();
		assertTrue(settings.getDomStorageEnabled());
		assertTrue(settings.getDatabaseEnabled());
	}

	@Test
	public void startUrlTakesTheUrlParameterOrNone() {
		assertEquals(START_PAGE + "?url=http://127.0.0.1:8080/fsm",
				shadowOf(Start.webView(Start.launch("fsm://start?url=http://127.0.0.1:8080/fsm").get())).getLastLoadedUrl());
		assertEquals(START_PAGE, shadowOf(Start.webView(Start.launch(null).get())).getLastLoadedUrl());
	}

	@Test
	public void backTapsTheClientsBackButtonAndTheBackKeyDownIsConsumed() {
		FieldServiceMobileActivity activity = Start.launch(null).get();
		activity.onBackPressed();
		assertEquals("javascript:fsm.app.viewport.getItems().getAt(1).down('button[name=\"back-toolbar-button\"]').fireEvent('tap')",
				shadowOf(Start.webView(activity)).getLastEvaluatedJavascript());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}
}
