package com.syvilor.mobile.client.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface.OnClickListener;

import com.syvilor.mobile.client.R;

/**
 * Builds the native dialogs of the application. The caller shows them.
 */
public final class DialogBuilder {

	private DialogBuilder() {
	}

	/**
	 * A dialog asking for the user's name and password (layout login); the OK handler reads them
	 * from the dialog. A cancel button is added only with a cancel handler.
	 */
	public static AlertDialog buildLogin(Activity activity, boolean cancelable, OnClickListener okHandler, OnClickListener cancelHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.alert_login_title)
				.setView(activity.getLayoutInflater().inflate(R.layout.login, null))
				.setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, okHandler);
		if (cancelHandler != null) {
			builder.setNegativeButton(android.R.string.cancel, cancelHandler);
		}
		return builder.create();
	}

	/**
	 * A yes/no alert.
	 */
	public static AlertDialog buildAlert(Activity activity, int titleResId, int messageResId, boolean cancelable, OnClickListener yesHandler, OnClickListener noHandler) {
		return new AlertDialog.Builder(activity)
				.setTitle(titleResId)
				.setMessage(messageResId)
				.setCancelable(cancelable)
				.setPositiveButton(R.string.button_yes, yesHandler)
				.setNegativeButton(R.string.button_no, noHandler)
				.create();
	}
}
