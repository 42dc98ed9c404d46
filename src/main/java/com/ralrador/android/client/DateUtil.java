package com.ralrador.android.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The vault server's timestamp form, yyyy-MM-ddTHH:mm:ss.SSS+hh:mm (see VaultAgent.convertDate).
 * Written in UTC with a +00:00 offset, so every value has the same width and sorts as text.
 */
public class DateUtil {
	private static final String WRITE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'";
	private static final String READ_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/**
	 * The current time in the server's form.
	 */
	public static String GetUTCdatetimeAsString() {
		return DateToString(new Date());
	}

	public static String DateToString(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(WRITE_FORMAT, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}

	/**
	 * Reads the server's form with any offset ("Z" counts as +00:00). Returns null for null or
	 * text of another form.
	 */
	public static Date StringDateToDate(String s) {
		if (s == null) {
			return null;
		}
		String text = s.trim();
		// SimpleDateFormat's Z reads +hhmm, so the colon of the offset is dropped first.
		if (text.endsWith("Z")) {
			text = text.substring(0, text.length() - 1) + "+0000";
		} else if (text.length() > 3 && text.charAt(text.length() - 3) == ':') {
			text = text.substring(0, text.length() - 3) + text.substring(text.length() - 2);
		}
		SimpleDateFormat sdf = new SimpleDateFormat(READ_FORMAT, Locale.US);
		sdf.setLenient(false);
		try {
			return sdf.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
