/*
 * Robolectric checks of the plug-ins that the page reaches through the web view bridge
 * (FileSystem, KeyboardUtil, Location and Toast) and of the login-page flag set when pages finish
 * loading. Before each test the activity is launched with a url parameter. exec runs a call and
 * parses the callback's arguments (id, success flag, message). success and error assert the flag
 * and return the message. One test swaps in a geocoder shadow so that reverse geocoding has a
 * fixed answer.
 */
package com.syvilor.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.syvilor.mobile.client.map.MapFragmentActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

	private FieldServiceMobileActivity activity;

	@Before
	public void startApp() {
		activity = Start.launch("fsm://start?url=http://127.0.0.1:8080/fsm").get();
	}

	/** The page's call of a plug-in; gives the callback's arguments: id, success, message. */
	private JSONArray exec(String service, String action, String argumentsJson) throws JSONException {
		String callback = Start.exec(activity, service, action, argumentsJson);
		// Keeps what lies between the first '(' and the last ')' and parses it as a JSON array,
		// e.g. cordova.nativeCallback("callback-1",true,"reg-42"); becomes
		// ["callback-1",true,"reg-42"]; parentheses inside the message survive because the last
		// ')' is used.
		return new JSONArray("[" + callback.substring(callback.indexOf('(') + 1, callback.lastIndexOf(')')) + "]");
	}

	private String success(String service, String action, String argumentsJson) throws JSONException {
		JSONArray callback = exec(service, action, argumentsJson);
		assertTrue(callback.toString(), callback.getBoolean(1));
		// A JSON null message comes back as Java null rather than the string "null".
		return callback.isNull(2) ? null : callback.getString(2);
	}

	private String error(String service, String action, String argumentsJson) throws JSONException {
		JSONArray callback = exec(service, action, argumentsJson);
		assertFalse(callback.toString(), callback.getBoolean(1));
		return callback.getString(2);
	}

	/** The device's geocoder, which knows one country. */
	@Implements(Geocoder.class)
	public static class ShadowCountryGeocoder {
		/**
		 * Answers one US address with country name United States whatever the coordinates, so
		 * reverseGeocode has a known result.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setCountryName("United States");
			return Arrays.asList(address);
		}
	}

	@Test
	public void fileSystemWritesReadsAndOpensFiles() throws JSONException {
		// NO_WRAP keeps the Base64 text on one line so it can sit inside the JSON string argument.
		String content = Base64.encodeToString("work order 17".getBytes(), Base64.NO_WRAP);
		String path = success("FileSystem", "writeFile", "[{\"filename\":\"order.pdf\",\"content\":\"" + content + "\"}]");
		// writeFile answers the absolute path of the file it wrote in the app's files directory.
		assertEquals(activity.getFileStreamPath("order.pdf").getAbsolutePath(), path);

		String read = success("FileSystem", "readFile", "[\"order.pdf\"]");
		// readFile answers the file's bytes as Base64, decoded here back to the written text.
		assertEquals("work order 17", new String(Base64.decode(read, Base64.DEFAULT)));

		// openFile takes a file URI and starts a VIEW activity carrying that path and the PDF
		// type.
		success("FileSystem", "openFile", "[{\"uri\":\"file://" + path + "\"}]");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(path, view.getData().getPath());
		assertEquals("application/pdf", view.getType());

		// A missing content, a missing uri and an unknown action each fail with their own message.
		assertEquals("No file name or data specified.", error("FileSystem", "writeFile", "[{\"filename\":\"order.pdf\"}]"));
		assertEquals("No file URI specified.", error("FileSystem", "openFile", "[{}]"));
		assertEquals("Invalid action specified", error("FileSystem", "deleteFile", "[]"));
	}

	@Test
	public void keyboardUtilShowsAndHidesTheSoftKeyboard() throws JSONException {
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		success("KeyboardUtil", "show", "[]");
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		success("KeyboardUtil", "hide", "[]");
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		// Only show and hide are actions; toggle fails.
		assertEquals("Unable to toggle software keyboard", error("KeyboardUtil", "toggle", "[]"));
	}

	@Test
	@Config(shadows = ShadowCountryGeocoder.class)
	public void locationOpensTheMapAndReverseGeocodes() throws JSONException {
		// directionsMap turns source and destination into a stops extra of two points, in that
		// order.
		success("Location", "directionsMap",
				"[{\"sourceLatitude\":38.5,\"sourceLongitude\":-120.2,\"destinationLatitude\":40.7,\"destinationLongitude\":-120.95}]");
		Intent directions = shadowOf(activity).getNextStartedActivity();
		// The started intent is resolved through the package manager to check that it reaches
		// MapFragmentActivity.
		assertEquals(MapFragmentActivity.class.getName(), activity.getPackageManager().resolveActivity(directions, 0).activityInfo.name);
		assertEquals("{\"stops\":[{\"lat\":38.5,\"lng\":-120.2},{\"lat\":40.7,\"lng\":-120.95}]}", directions.getStringExtra("stops"));

		// displayMap splits the path on '|' into lat,lng pairs: three stops here, the middle one
		// at lng -121.
		success("Location", "displayMap", "[{\"path\":\"38.5,-120.2|39,-121|40.7,-120.95\"}]");
		JSONArray stops = new JSONObject(shadowOf(activity).getNextStartedActivity().getStringExtra("stops")).getJSONArray("stops");
		assertEquals(3, stops.length());
		assertEquals(-121, stops.getJSONObject(1).getDouble("lng"), 0);

		// A coordinate that is not a number makes building the extras fail.
		assertTrue(error("Location", "displayMap", "[{\"path\":\"38.5,west\"}]").startsWith("Failed to produce JSON Intent extras"));
		// reverseGeocode answers the country name from the shadow geocoder.
		assertEquals("United States", success("Location", "reverseGeocode", "[{\"latitude\":38.5,\"longitude\":-120.2}]"));
	}

	@Test
	public void toastDisplaysTheMessage() throws JSONException {
		success("Toast", "display", "[{\"msg\":\"Order saved\"}]");
		assertEquals("Order saved", ShadowToast.getTextOfLatestToast());
		// An empty msg is refused, and an argument that is a string rather than an object is
		// invalid JSON to the plug-in.
		assertEquals("No message specified", error("Toast", "display", "[{\"msg\":\"\"}]"));
		assertEquals("Invalid JSON received", error("Toast", "display", "[\"Order saved\"]"));
		assertEquals("Invalid action specified", error("Toast", "hide", "[]"));
	}

	@Test
	public void finishedPagesTellWhetherTheLoginPageIsActive() {
		WebView webView = Start.webView(activity);
		// A finished URL with the #login fragment sets the flag; any other fragment, here
		// #workqueue, clears it.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/www/index.html#login");
		assertTrue(FieldServiceMobileActivity.isLoginPageActive());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/www/index.html#workqueue");
		assertFalse(FieldServiceMobileActivity.isLoginPageActive());
	}
}
