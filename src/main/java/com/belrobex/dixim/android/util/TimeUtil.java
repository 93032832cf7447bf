/*
 * Turns durations in seconds into text, parses colon-separated durations into milliseconds, and
 * parses or reformats date strings. The three date methods share one fallback: when RFC 3339
 * parsing fails, they keep the first three '-' fields and cut the third at 'T'.
 */
package com.belrobex.dixim.android.util;

import android.text.format.Time;
import android.util.TimeFormatException;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	/**
	 * Example: 3725 gives hours 1, minutes 2 and seconds 5, so the result is "01:02:05"; hours of
	 * 100 or more print in full.
	 */
	public static String formatDuration(int seconds) {
		DecimalFormat decimalFormat = new DecimalFormat("00");

		int hours = seconds / 3600;
		int minutes = seconds % 3600 / 60;
		seconds %= 60;

		StringBuilder durationBuilder = new StringBuilder();
		durationBuilder.append(decimalFormat.format(hours));
		durationBuilder.append(":");
		durationBuilder.append(decimalFormat.format(minutes));
		durationBuilder.append(":");
		durationBuilder.append(decimalFormat.format(seconds));

		return durationBuilder.toString();
	}

	/**
	 * Whole minutes, rounded down: 125 gives "2".
	 */
	public static String formatMinutes(int seconds) {
		DecimalFormat decimalFormat = new DecimalFormat("0");

		int minutes = seconds / 60;

		StringBuilder durationBuilder = new StringBuilder();
		durationBuilder.append(decimalFormat.format(minutes));

		return durationBuilder.toString();
	}

	/**
	 * Tries RFC 3339 first. Otherwise it rebuilds the first three '-' fields as "Y-M-D", dropping
	 * anything from 'T' on, and retries. Null when there are fewer than three fields or the retry
	 * fails.
	 */
	public static Long parseDateToMillis(String date){
		if (date == null) {
			return null;
		}
		Time time = new Time();
		try {
			time.parse3339(date);

		} catch (TimeFormatException e) {
			String[] tmpStringArray = date.split("-");
			if (tmpStringArray.length < 3) {
				return null;
			} else {
				int tpos = tmpStringArray[2].indexOf('T');
				if (tpos == -1) { tpos = tmpStringArray[2].length(); }
				String tmpText = tmpStringArray[0]+"-"+tmpStringArray[1]+"-"+tmpStringArray[2].substring(0, tpos);
				try {
					time.parse3339(tmpText);
				} catch (Exception e2) {
					return null;
				}
			}
		}
		// normalize(false) returns the parsed time as milliseconds since the epoch.
		return time.normalize(false);
	}

	public static String formatDateOnly(String date) {
		if (date == null) {
			return null;
		}
		Time time = new Time();
		try {
			time.parse3339(date);

		} catch (TimeFormatException e) {
			String[] tmpStringArray = date.split("-");
			if (tmpStringArray.length < 3) {
				return null;
			} else {
				int tpos = tmpStringArray[2].indexOf('T');
				if (tpos == -1) { tpos = tmpStringArray[2].length(); }
				// The fallback joins the three fields with '/' without checking them, so
				// "ab-cd-efTx" gives "ab/cd/ef".
				return tmpStringArray[0]+"/"+tmpStringArray[1]+"/"+tmpStringArray[2].substring(0, tpos);
			}
		}
		Date formatDate = new Date(time.normalize(false));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		return sdf.format(formatDate);
	}

	public static String formatDateTime(String date) {
		if (date == null) {
			return null;
		}
		Time time = new Time();
		try {
			time.parse3339(date);

		} catch (TimeFormatException e) {
			String[] tmpStringArray = date.split("-");
			if (tmpStringArray.length < 3) {
				return null;
			} else {
				int tpos = tmpStringArray[2].indexOf('T');
				if (tpos == -1) { tpos = tmpStringArray[2].length(); }
				// Unlike the parsed path, this fallback result has no time part.
				return tmpStringArray[0]+"/"+tmpStringArray[1]+"/"+tmpStringArray[2].substring(0, tpos);
			}
		}
		Date formatDate = new Date(time.normalize(false));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		return sdf.format(formatDate);
	}

	/**
	 * Accepts exactly three ':' fields, with hours and minutes as integers and seconds possibly
	 * fractional; anything else gives -1. Example: "1:02:03.5" gives (3600 + 120) * 1000 + 3500 =
	 * 3723500, and any fraction of a millisecond is cut off by the int cast.
	 */
	public static int parseDurationMillis(String duration){
		if (duration == null) {
			return -1;
		}
		String[] timeAll = duration.split(":",0);
		if (timeAll.length==3) {
			try{
				int hours = Integer.parseInt(timeAll[0]);
				int mins = Integer.parseInt(timeAll[1]);
				double secs = Double.parseDouble(timeAll[2]);
				return (3600*hours+60*mins) * 1000 + (int)(1000d*secs);
			}
			catch (NumberFormatException e) {
				return -1;
			}
		}
		else{
			return -1;
		}
	}
}
