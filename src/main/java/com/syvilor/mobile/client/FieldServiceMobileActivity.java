package com.syvilor.mobile.client;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;
import com.syvilor.mobile.client.LoggingService.Level;
import com.syvilor.mobile.client.Native2ClientMessage.IntentType;
import com.syvilor.mobile.client.Native2ClientMessage.PayloadType;
import com.syvilor.mobile.client.util.DialogBuilder;
import com.syvilor.mobile.client.util.ServerUtils;
import com.syvilor.mobile.client.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class FieldServiceMobileActivity extends CordovaActivity
{
	protected static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	private static final String LOG_TAG = FieldServiceMobileActivity.class.getName();

	private static FieldServiceMobileActivity instance;

	private static boolean isLoginPageActive = false;
	
	private FSMBroadcastReceiver<FieldServiceMobileActivity> gcmReceiver;

	private boolean appReady = false;
	
	private static String baseUrl = "";

	// ************************************************************************
	//
	// Life cycle
	//
	// ************************************************************************

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Bind service for logging, continue with base initialization if service does not bind
		doBindService();
		super.onCreate(savedInstanceState);

		init();

		// Set the application instance
		FieldServiceMobileActivity.instance = this;

		// Flag to track if any errors were encountered, and fatal error should be prompted
		boolean errorEncountered = false;
		
		// Determine if GCM is supported or not, register if it is
		try {
			registerForPushNotifications();
		} 
		catch (UnsupportedOperationException uoe) {
			String logMessage = "Failed to register for push notifications: " + uoe.getMessage();
			
			// Write the log statement and exception
			Log.e(LOG_TAG, logMessage, uoe);
			writeToLog(Level.ERROR, logMessage, uoe);
			
			// set error flag on exiting so that the error can be displayed and log uploaded
			errorEncountered = true;
		}

		// Build the URL from the intent and bundle provided 
		String startUrl = null;
		try {
			
			// Build URL with the extras
			startUrl = buildUrl(getIntent(), savedInstanceState, Util.isEmpty(baseUrl));
		} 
		catch (UnsupportedEncodingException uee) {
			String logMessage = "Exception builing URL: " + uee.getMessage();
			
			// Write the log statement and exception
			Log.e(LOG_TAG, logMessage, uee);
			writeToLog(Level.ERROR, logMessage, uee);
			
			// set error flag on exiting so that the error can be displayed and log uploaded
			errorEncountered = true;
		}
		
		// If start URL was successfully set
		if (!Util.isEmpty(startUrl)) {
			
			// Load URL
			String logMessage = "Configured URL = " + startUrl;
			Log.i(LOG_TAG, logMessage);
			writeToLog(Level.INFO, logMessage, null);
			super.loadUrl(startUrl);
		}

		// Create receiver if it does not exist
		if(gcmReceiver == null) {
			gcmReceiver = new FSMBroadcastReceiver<FieldServiceMobileActivity>(this) {
				
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// Get the pending intent that was set 
					PendingIntent pi = (PendingIntent)intent.getParcelableArrayExtra("PENDING_INTENT_GCM")[0];
					
					try {
						// Kick the pending intent into motion
						writeToLog(Level.INFO, "FieldServiceMobileActivity is active so sending GCM pending intent.", null);
						pi.send();
						
						// Abort the broadcast
						abortBroadcast();
					} 
					catch (CanceledException ce) {
						writeToLog(Level.ERROR, "Pending intent canceled exception", ce);
					} 
				}
			};
		}
		
		// If an error was encountered, stop the spinner
		if (errorEncountered) {
			super.spinnerStop();

			// Notify user of error and prompt for data upload
			uploadLog();
		}
	
		// Check to see if we need to set the remote debugging: debuggable builds only
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}
		
		// Handle push notifications
		handleIntent(getIntent());
		
		// Remove fullscreen overlay
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void init() {
		super.init();
		appView.getSettings().setAllowFileAccess(true);
		appView.getSettings().setDatabaseEnabled(true);
		appView.getSettings().setDomStorageEnabled(true);
		appView.getSettings().setDatabasePath(appView.getContext().getFilesDir() + "/" + appView.getContext().getPackageName() + "/databases/");
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		handleIntent(intent);	
		super.onNewIntent(intent);
	}

	/**
	 * Resumes the application and registers the GCM receiver while the
	 * activity is in the foreground.
	 */
	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "Resuming native application.");
		writeToLog(Level.DEBUG, "Resuming native application", null);

		super.onResume();

		IntentFilter customFilter = new IntentFilter();
		customFilter.addAction("com.syvilor.mobile.client.gcm.RECEIVE");
		customFilter.setPriority(1);
		registerReceiver(gcmReceiver, customFilter);
	}

	@Override
	protected void onPause() {
		Log.d(LOG_TAG, "Pausing native application.");
		writeToLog(Level.DEBUG, "Pausing native application.", null);
		
		super.onPause();

		unregisterReceiver(gcmReceiver);
	}

	@Override
	protected void onStop() {
		Log.d(LOG_TAG, "Stopping native application.");
		writeToLog(Level.DEBUG, "Stopping native application.", null);
		
		appReady = false;
		isLoginPageActive = false;
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "Destroying native application.");
		writeToLog(Level.INFO, "Destroying native application", null);
		
		if (loggingService != null) {
			loggingService.stopSelf();
		}
		unbindService(logServiceConnection);
		
		super.onDestroy();
	}
	
	@Override
	public Object onMessage(String id, Object data) {
		// If a page has finished loading and its URL contains a fragment
		if ("onPageFinished".equals(id) && data instanceof String && ((String)data).indexOf('#') != -1) {

			// If the page IS the login page
			if (((String)data).indexOf("#login") != -1) {
				isLoginPageActive = true;
			} 
			// The page is NOT the login page
			else {
				// If the application is not ready, notify the view 
				if (!appReady) {
					appReady = true;
					onMessage("onAppReady", true);
				}
				
				// Reset login page flag
				isLoginPageActive = false;
			}
		}
		
		return super.onMessage(id, data);
	}
	
	@Override
	public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
		// Write the log msg
		writeToLog(Level.FATAL, description + " [" + errorCode + "] @ " + failingUrl, null);
		
		// Prompt for uploading the log
		uploadLog();
		
		// Call super
		super.onReceivedError(errorCode, description, failingUrl);
	}
	
	@Override
	public void onLowMemory() {
		writeToLog(Level.WARN, "Received low memory warning!", null);
		super.onLowMemory();
	}
	
	/**
	 * Build the URL using parameters in the given request intent and bundle.
	 * 
	 * Url parameters may exist in the following formats:
	 * ?url=&lt;url&gt;
	 * OR
	 * ?protocol=&lt;protocol&gt;&amp;server=&lt;server&gt;&amp;port=&lt;port&gt;&amp;context=&lt;context&gt;
	 * OR
	 * &lt;no parameters&gt;
	 * 
	 * If no url or protocol parameters are given, the default URL is returned. 
	 * 
	 * @param intent - used to look up the URL parameter
	 * @param bundle - can also be used to look up the URL parameter
	 * @param setBaseUrl - flag to indicate if the static baseUrl should be set
	 * @return the formed URL
	 * 
	 * @throws UnsupportedEncodingException 
	 */
	private String buildUrl(Intent intent, Bundle bundle, boolean setBaseUrl) throws UnsupportedEncodingException {
		Uri data = null;

		// Get the Data passed with the Intent 
		if (intent != null)
			data = intent.getData();

		// Set default URL 
		String url = Config.getStartUrl();

		// Get url parameter params
		String urlParam = Util.parseUriParam(data, "url", bundle);

		// Get protocol parameters
		String protocolParam = Util.parseUriParam(data, "protocol", bundle);
		String serverParam = Util.parseUriParam(data, "server", bundle);
		String portParam = Util.parseUriParam(data, "port", bundle);
		String contextParam = Util.parseUriParam(data, "context", bundle);

		// URL was given
		if (!Util.isEmpty(urlParam)) {
			url += "?url=" + urlParam;
			if (setBaseUrl)
				baseUrl = urlParam;

			// Protocol, Server, Port combination was given
		} 
		else if (!Util.isEmpty(protocolParam)) {
			if (setBaseUrl)
				baseUrl += protocolParam + "://";
			url += "?protocol=" + URLEncoder.encode(protocolParam, "UTF-8");

			if (!Util.isEmpty(serverParam)) {
				if (setBaseUrl)
					baseUrl += serverParam;
				url += "&server=" + URLEncoder.encode(serverParam, "UTF-8");
			}

			if (!Util.isEmpty(portParam)) {
				if (setBaseUrl)
					baseUrl += ":" + portParam;
				url += "&port=" + URLEncoder.encode(portParam, "UTF-8");
			}
			
			if (!Util.isEmpty(contextParam)) {
				if (setBaseUrl)
					baseUrl += "/" + contextParam;
				url += "&context=" + URLEncoder.encode(contextParam, "UTF-8");
			}
		}
		
		Log.d(LOG_TAG, "Base URL = [" + baseUrl + "]");

		return url;
	}

	/**
	 * Register to receive Google Cloud Messages if the device supports it.
	 * 
	 * @throws UnsupportedOperationException
	 *            GCM is not supported for the device.
	 */
	private void registerForPushNotifications() {
		// Ensure device supports install and permissions
		writeToLog(Level.DEBUG, "Calling GCMRegistrar.checkDevice", null);
		GCMRegistrar.checkDevice(this);
		writeToLog(Level.DEBUG, "Calling GCMRegistrar.checkManifest", null);
		GCMRegistrar.checkManifest(this);

		// Go no further if GCM is already registered
		final String regId = GCMRegistrar.getRegistrationId(this);
		
		// If the application is not registered with GCM
		if (Util.isEmpty(regId)) {
			// Register for events
			writeToLog(Level.DEBUG, "Calling GCMRegistrar.register", null);
			GCMRegistrar.register(this, GCM_SENDER_ID);
		} 
		else {
			Log.v(LOG_TAG, "Already registered for push notifications");
		}
	}

	/**
	 * Determine if the intent includes a push notification generation.
	 * 
	 * @param intent = Intent that was sent
	 */
	private void handleIntent(Intent intent) {

		if(intent.getBooleanExtra("notification_callback", false)) {
			
			// Get the type from the intent
			String pushType = intent.getStringExtra("notification_type");
			
			// Log the notification type
			Log.d(LOG_TAG, "Handling GCM push notification for type '" + pushType + "'");
			writeToLog(Level.DEBUG, "Handling GCM push notification for type '" + pushType + "'", null);
			
			// Build the pending message for the push type
			Native2ClientMessage pendingMsg = getPushMessage(pushType);

			// Switch on the payload type
			if ("javascript".equals(pendingMsg.getPayloadType().getValue())) { 
				// Send back the JavaScript to be rendered in the end point's HTML page 
				sendJavaScriptToClient((String)pendingMsg.getPayload());
			}
		}
	}
	
	/**
	 * Determine if the application is active in the foreground or not
	 * 
	 * @return true if the application is active and in the foreground
	 * 		   false otherwise
	 */
	private boolean isActive() {
		// Get the context
		Context context = appView.getContext();
		
		//Get the process manager
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningAppProcessInfos = activityManager.getRunningAppProcesses();

		if(runningAppProcessInfos != null && runningAppProcessInfos.size() > 0) {
			// Get this application's package from the context
			String packageName = context.getPackageName();
			
			for (RunningAppProcessInfo runningAppProcessInfo : runningAppProcessInfos) {
				if (runningAppProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& runningAppProcessInfo.processName.equals(packageName))
					return true;
			}
		}
		
		return false;
	}

	/**
	 * Build the message for a push notification of the given type.
	 * 
	 * @param pushType push notification type
	 *  
	 * @return JavaScript message handing the push notification to the client
	 */
	private Native2ClientMessage getPushMessage(String pushType) {
		return Native2ClientMessage.build(IntentType.PUSH, PayloadType.JAVASCRIPT, "javascript:fsm.app.handlePushNotification(" + JSONObject.quote(String.valueOf(pushType)) + "," + isActive() + ");");
	}

	/**
	 * Send JavaScript to render to user.
	 * 
	 * @param javaScript JavaScript string to call into client and embed/render
	 */
	private void sendJavaScriptToClient(String javaScript) {
		Log.d(LOG_TAG,"Sending javascript callback to client");
		writeToLog(Level.DEBUG, "Sending javascript to call to client [" + javaScript + "]", null);
		
		sendJavascript(javaScript);
	}

	/**
	 * Delegates the back action to the client's back toolbar button.
	 */
	@Override
	public void onBackPressed() {
		sendJavaScriptToClient("javascript:fsm.app.viewport.getItems().getAt(1).down('button[name=\"back-toolbar-button\"]').fireEvent('tap')");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles when the back key is pressed
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() < 3)
			// Consume the key event
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}
	
	public static boolean isLoginPageActive() {
		return isLoginPageActive;
	}

	/**
	 * Look up the currently stored token, nulls if not currently set
	 * @return set token or null
	 */
	public static String lookupNotificationToken() {
		return instance
				.getActivity()
				.getSharedPreferences("GCM_TOKEN", Context.MODE_PRIVATE)
				.getString("deviceToken", null);
	}
	
	private void promptForLogin(
			OnClickListener okHandler, 
			boolean cancelable, 
			OnClickListener cancelHandler
	) {
		Log.d(LOG_TAG, "Preparing to prompt for user's credentials");
		
		// Build and display dialog
		DialogBuilder.buildLogin(getActivity(), cancelable, okHandler, cancelHandler).show();
	}
	
	private void displayAlert(int titleResId, int messageResId, OnClickListener yesHandler, boolean cancelable, OnClickListener noHandler) {
		Log.d(LOG_TAG, "Preparing to display native alert");

		// Build and display dialog
		DialogBuilder.buildAlert(getActivity(), titleResId, messageResId, cancelable, yesHandler, noHandler).show();
	}
	
	private void uploadLog() {
		// Log upload prompt and logging service connection
		displayAlert(R.string.alert_warning_title, R.string.alert_error_encountered, new OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				Log.d(LOG_TAG, "Preparing to upload native log file");
				
				// Get the log file contents
				final String uploadContent = loggingService != null ? loggingService.getUploadContent() : null;
				
				// If the content is not empty
				if (!Util.isEmpty(uploadContent)) {

					// User wants to upload the logs, prompt for login and upload
					promptForLogin(new OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// Set username and password
							String username = ((EditText)((AlertDialog)dialog).findViewById(R.id.promptUsername)).getText().toString();
							String password = ((EditText)((AlertDialog)dialog).findViewById(R.id.promptPassword)).getText().toString();
							
							try {
								// Authorize with the server
								JSONObject authObj = ServerUtils.authWithServer(baseUrl + "/oauth/token", username, password);
								
								// If the authObj param was received
								if (authObj != null) {

									// Post log contents to server
									ServerUtils.postToServer(baseUrl + "/api/rest/log", uploadContent, authObj.getString("access_token"));
								}
							} 
							catch (Exception e) {
								writeToLog(Level.ERROR, "Failed to Authorize [" + e.getMessage() + "]", e);
							} 
						}
					}, false, null); 
				}
			}
		}, true, new OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
	}
	
	// **************************
	//           Logging
	//
	//   Logging within Native App
	// **************************
	private static LoggingService loggingService;
	private ServiceConnection logServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(LOG_TAG, "Service connection established");
			
			loggingService = ((LoggingService.LoggingBinder)service).getService();
		}
		
		public void onServiceDisconnected(ComponentName className) {
			Log.d(LOG_TAG, "Service connection established");
			
			loggingService = null;
		}
	};
	
	private void doBindService() {
		// Start the logging service
		Intent loggingBindIntent = new Intent(this, LoggingService.class);
		
		if (bindService(loggingBindIntent, logServiceConnection, BIND_AUTO_CREATE)) {
			Log.d(LOG_TAG, "Successfully bound to logging services.");
		}
		else {
			Log.w(LOG_TAG, "Failed to bind to logging service. Attempting force service startting.");
			startService(loggingBindIntent);
		}
	}
	
	public static LoggingService getLoggingService() {
		return loggingService;
	}
	
	private void writeToLog(Level level, String logMessage, Throwable t) {
		// If the service is not null
		if (loggingService != null) {
			// Write
			loggingService.write(level, logMessage, t);
		}
		else {
			// Log to Android log console
			if (Level.DEBUG.equals(level)) {
				Log.d(LOG_TAG, logMessage, t);
			}
			else if (Level.WARN.equals(level)) {
				Log.w(LOG_TAG, logMessage, t);
			}
			else if (Level.INFO.equals(level)) {
				Log.i(LOG_TAG, logMessage, t);
			}
			else if (Level.ERROR.equals(level) || Level.FATAL.equals(level)) {
				Log.e(LOG_TAG, logMessage, t);
			}
		}
	}
}
