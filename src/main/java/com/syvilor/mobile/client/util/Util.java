package com.syvilor.mobile.client.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Small helpers shared by the activities, services and plug-ins.
 */
public final class Util {

	/** SVG's "darkblue" (#00008B) as an opaque colour. */
	public static final int SVG_DARK_BLUE = 0xFF00008B;

	private Util() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Looks a parameter up in the query of the intent's data, then in the bundle.
	 * 
	 * @return the value found, or null
	 */
	public static String parseUriParam(Uri data, String name, Bundle bundle) {
		String value = null;
		if (data != null && data.isHierarchical()) {
			value = data.getQueryParameter(name);
		}
		if (isEmpty(value) && bundle != null) {
			value = bundle.getString(name);
		}
		return value;
	}

	/**
	 * Formats the date as ISO-8601 in UTC, e.g. 2014-03-01T17:05:09Z.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatDateUTC(Date date) {
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(date);
	}

	/**
	 * Cuts the array into consecutive slices of at most sliceSize elements.
	 */
	public static <T> ArrayList<T[]> sliceArray(T[] array, int sliceSize) {
		ArrayList<T[]> slices = new ArrayList<T[]>();
		for (int from = 0; from < array.length; from += sliceSize) {
			slices.add(Arrays.copyOfRange(array, from, Math.min(from + sliceSize, array.length)));
		}
		return slices;
	}

	/**
	 * Converts density-independent pixels to pixels of the device's screen.
	 */
	public static int dpiToPixels(Context context, int dpi) {
		return Math.round(dpi * context.getResources().getDisplayMetrics().density);
	}
}
