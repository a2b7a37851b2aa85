/*
 * Robolectric checks of the native log upload. Before each test a StubServer that accepts user
 * tech with password s3cret is started, and the activity is launched pointing at its port. A web
 * view load error is then driven through the yes/no alert and, on yes, the login dialog, and the
 * test checks what the server received and what stayed in the log. The last test writes to
 * LoggingService directly and checks the JSON it hands out for upload, and that it hands it out
 * only once.
 */
package com.syvilor.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.syvilor.mobile.client.LoggingService.Level;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

	private StubServer server;

	private FieldServiceMobileActivity activity;

	@Before
	public void startServerAndApp() throws IOException {
		// Port 0 is passed and the real port is read back through getPort for the launch URL, so
		// the URL always matches the stub.
		server = new StubServer(0, "tech", "s3cret");
		activity = Start.launch("fsm://start?url=http://127.0.0.1:" + server.getPort() + "/fsm").get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private File logFile() {
		// The native log in the app's files directory; after a successful upload it must be gone.
		return activity.getFileStreamPath("fsm_native.log");
	}

	/** The web view reports a load error, and the user answers the alert and, on yes, the login. */
	private void failLoadAndAnswer(int alertButton, String username, String password) {
		WebView webView = Start.webView(activity);
		// Reports a failed host lookup (code -2) to the app's WebViewClient as the web view would;
		// the app answers with the alert clicked next.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://fsm.example/");
		click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), alertButton);
		// Only a yes answer leads on to the login dialog, so the no path returns right after the
		// alert.
		if (alertButton == DialogInterface.BUTTON_POSITIVE) {
			AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			((EditText) login.findViewById(R.id.promptUsername)).setText(username);
			((EditText) login.findViewById(R.id.promptPassword)).setText(password);
			click(login, DialogInterface.BUTTON_POSITIVE);
		}
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs what the click posted there, so the login and upload have
		// finished before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadErrorUploadsTheLogAfterLogin() throws Exception {
		failLoadAndAnswer(DialogInterface.BUTTON_POSITIVE, "tech", "s3cret");

		assertEquals(1, server.getLogs().size());
		JSONArray entries = new JSONObject(server.getLogs().get(0)).getJSONArray("logEntry");
		assertTrue(entries.getString(entries.length() - 1).endsWith(" - [fatal] - net::ERR_NAME_NOT_RESOLVED [-2] @ http://fsm.example/"));
		assertFalse(logFile().exists());
	}

	@Test
	public void refusedLoginOrNoUploadsNothing() throws Exception {
		// The wrong password gets a 401 from the stub, logged as an error; the second round
		// answers no and so never signs in.
		failLoadAndAnswer(DialogInterface.BUTTON_POSITIVE, "tech", "wrong");
		failLoadAndAnswer(DialogInterface.BUTTON_NEGATIVE, null, null);

		assertTrue(server.getLogs().isEmpty());
		// With nothing sent, getUploadContent still holds both the failed sign-in and the load
		// error.
		String log = FieldServiceMobileActivity.getLoggingService().getUploadContent();
		assertTrue(log, log.contains(" - [error] - Failed to Authorize [Server answered 401"));
		assertTrue(log, log.contains(" - [fatal] - net::ERR_NAME_NOT_RESOLVED"));
	}

	@Test
	public void nativeLogIsUploadedAsJsonOnce() throws Exception {
		// Writes go straight to a service instance, without the activity.
		LoggingService service = Robolectric.setupService(LoggingService.class);
		service.write(Level.WARN, "Low memory");
		service.write(Level.ERROR, "Write failed", new IOException("disk full"));

		JSONObject upload = new JSONObject(service.getUploadContent());
		// The upload stamp is UTC with a literal Z, while each entry carries local time with a
		// numeric offset such as +0100.
		assertTrue(upload.getString("upload").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
		JSONArray entries = upload.getJSONArray("logEntry");
		assertTrue(entries.getString(0).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4} - \\[warn\\] - Low memory"));
		// The exception text follows the message with no separator, and its stack trace lines
		// become entries of their own, so entry 2 starts with "at ".
		assertTrue(entries.getString(1).endsWith(" - [error] - Write failedjava.io.IOException: disk full"));
		assertTrue(entries.getString(2).trim().startsWith("at "));
		// A second call gives null: the content is handed out once.
		assertNull(service.getUploadContent());
	}
}
