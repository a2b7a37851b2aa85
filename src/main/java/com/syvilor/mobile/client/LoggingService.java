/*
 * Appends timestamped, level-tagged lines to a file in the app's private storage and later returns
 * everything collected as a JSON string for upload. Clients bind to the service, get the instance
 * through the binder, and call write, which opens, appends and closes the file on every call.
 * getUploadContent reads the whole file back, deletes it if the read raised no I/O error, and
 * turns each line into one entry of a JSON array.
 */
package com.syvilor.mobile.client;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.syvilor.mobile.client.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoggingService extends Service {

	private static final String LOG_TAG = LoggingService.class.getName();
	/**
	 * Shared by write and getUploadContent; entries accumulate here until a successful read
	 * deletes the file.
	 */
	private static final String DEFAULT_LOG_FILE_NAME = "fsm_native.log";

	/**
	 * One binder per service instance, returned to every client that binds.
	 */
	private final IBinder binder = new LoggingBinder();

	/*
	 * Overriding Service lifecycle methods
	 */
	@Override
	public void onCreate() {
		Log.d(LOG_TAG, "LoggingService started");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(LOG_TAG, "Received start [" + startId+"] from Intent:"+intent);
		// START_STICKY asks the system to recreate the service if its process is killed after
		// being started.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(LOG_TAG, "LoggingService bound [" + intent + "]");
		return binder;
	}

	/*
	 * Inner classes
	 */
	public class LoggingBinder extends Binder {
		/**
		 * Package-private, so only callers in this package can reach the service instance and call
		 * write directly.
		 */
		LoggingService getService() {
			return LoggingService.this;
		}
	}

	/*
	 * Enumerated types
	 */
	public enum Level {
		/**
		 * Each qualifier is printed inside every log line, e.g. WARN gives "[warn]".
		 */
		INFO("[info]"), DEBUG("[debug]"), WARN("[warn]"), ERROR("[error]"), FATAL(
				"[fatal]");

		private String qualifier;

		private Level(String qualifier) {
			this.qualifier = qualifier;
		}

		public String getQualifier() {
			return qualifier;
		}

	}

	/*
	 * Public methods
	 */
	public void write(Level level, String message) {
		OutputStreamWriter writer = null;
		try {
			// MODE_APPEND keeps earlier entries and creates the file if it does not exist; the
			// writer uses the platform default charset.
			writer = new OutputStreamWriter(openFileOutput(
					DEFAULT_LOG_FILE_NAME, MODE_APPEND));
			writer.write(buildMessage(level, message, null));
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error writing to native log file ["
					+ e.getMessage() + "]", e);
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException ex) {
					// Do nothing. Can't log this can we?
				}
			}
		}
	}
	
	/**
	 * Same as the two-argument write, but the stack trace of t is appended after the message.
	 */
	public void write(Level level, String message, Throwable t) {
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(openFileOutput(
					DEFAULT_LOG_FILE_NAME, MODE_APPEND));
			writer.write(buildMessage(level, message, t));
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error writing to native log file ["
					+ e.getMessage() + "]", e);
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException ex) {
					// Do nothing. Can't log this can we?
				}
			}
		}
	}
	
	public String getUploadContent() {
    	BufferedReader reader = null;
    	StringBuilder buf = new StringBuilder();
    	boolean exception = false;
    	try {
			// A missing file makes openFileInput throw an IOException, which is caught below; the
			// file is then not deleted, the buffer stays empty, and the method returns null.
			reader = new BufferedReader(new InputStreamReader(openFileInput(DEFAULT_LOG_FILE_NAME)));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line terminators, so each line is re-terminated here;
				// postableJSON later splits on the same separator.
				buf.append(line).append(System.getProperty("line.separator"));
			}
		} catch (IOException e) {
			Log.d(LOG_TAG, "Error reading native log file", e);
			exception = true;
    	} finally {
    		if (reader != null) {
    			try {
					reader.close();
				} catch (IOException e) {
					//Eat the exception
				}
    		}
    		// The log file is removed once it has been read without an I/O error
    		if (!exception) {
    			deleteFile(DEFAULT_LOG_FILE_NAME);
    		}
    	}
    	return postableJSON(buf.toString());
    }

	/*
	 * Private methods
	 */
	private String buildMessage(Level level, String msg, Throwable t) {
		StringBuilder strBuilder = new StringBuilder();
		// Produces "<timestamp> - [error] - msg". A stack trace is appended directly after msg
		// with no separator, so its first line shares msg's line and its remaining lines become
		// separate upload entries.
		strBuilder.append(getUTC())
				.append(" - ")
				.append(level.getQualifier())
				.append(" - ").append(msg);
				
		if (t != null) {
			strBuilder.append(writeStackTrace(t));
		}
		strBuilder.append(System.getProperty("line.separator"));
		

	    return strBuilder.toString();
	}

	@SuppressLint("SimpleDateFormat")
	private String getUTC() {
		// Formats the current time in the device's default time zone; Z adds the numeric offset,
		// e.g. +0000.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		return formatter.format(new Date());
	}
	private String writeStackTrace(Throwable t) {
		// 2048 is only the starting capacity; the buffer grows for longer traces.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		PrintStream ps = new PrintStream(baos);
		t.printStackTrace(ps);
		ps.flush();
		ps.close();
		return baos.toString();
	}
	private String postableJSON(String contents) {
    	String postable = null;
    	// Null or empty contents yield a null result rather than an empty JSON object.
    	if (!Util.isEmpty(contents)) {
    		JSONObject jsonObject = new JSONObject();
    		try {
				jsonObject.put("upload", Util.formatDateUTC(new Date()));
				JSONArray entries = new JSONArray();
				// split takes a regex and drops trailing empty strings, so "a\nb\n" gives ["a",
				// "b"] with no empty final entry.
				String[] splitContents = contents.split(System.getProperty("line.separator"));
				if (splitContents != null && splitContents.length > 0) {
					for (String content : splitContents) {
						entries.put(content);
					}
				}
				jsonObject.put("logEntry", entries);
			} catch (JSONException e) {
				// After a failure the partly filled object is still serialized below.
				Log.e(LOG_TAG, "Failed to produce JSON payload", e);
			}
    		postable = jsonObject.toString();
    	}
    	return postable;
    }
	
}
