/*
 * Serves the appointment events stored by CalendarEventDatabase to other components, read only. A
 * uri built by constructUri carries the calendar id as its second path segment; query checks the
 * uri's shape, takes that id and hands the caller's projection, selection and sort order to
 * CalendarEventDatabase.queryEvents, which also limits the rows to that calendar. The database
 * helper is made once in onCreate and used by every later query. Every write method throws.
 */
package com.ralrador.android.nativeapp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ralrador.android.common.business.helper.CalendarEventDatabase;

import java.util.List;

/**
 * Serves the appointment events of CalendarEventDatabase to the month picker, read only. A
 * calendar's events are at content://&lt;package&gt;.calendarevents/calendars/&lt;id&gt;/events.
 */
public class EventContentProvider extends ContentProvider {

	/** The type of a calendar's event list; the month picker's intent filter names it. */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ralrador.calendar.event";

	private static final String AUTHORITY_SUFFIX = ".calendarevents";
	private static final String PATH_CALENDARS = "calendars";
	private static final String PATH_EVENTS = "events";

	private CalendarEventDatabase mDatabase;

	/**
	 * @return the uri of the events of one calendar.
	 */
	public static Uri constructUri(Context pContext, long pCalendarId) {
		// The authority is the package name plus the suffix, so it matches this app's provider;
		// for id 3 the path is calendars/3/events.
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
				.authority(pContext.getPackageName() + AUTHORITY_SUFFIX)
				.appendPath(PATH_CALENDARS).appendPath(String.valueOf(pCalendarId)).appendPath(PATH_EVENTS)
				.build();
	}

	@Override
	public boolean onCreate() {
		// Only the helper object is made here, which keeps provider start-up cheap.
		mDatabase = new CalendarEventDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!isEventsUri(uri)) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		// For calendars/3/events the segments are [calendars, 3, events], so segment 1 gives id 3;
		// a segment that is not a number makes parseLong throw NumberFormatException.
		long calendarId = Long.parseLong(uri.getPathSegments().get(1));
		return mDatabase.queryEvents(calendarId, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Any uri other than a calendar's event list has no type.
		return isEventsUri(uri) ? CONTENT_TYPE : null;
	}

	private static boolean isEventsUri(Uri uri) {
		List<String> segments = uri.getPathSegments();
		// Exactly three segments are needed, so calendars/3 or calendars/3/events/7 are both
		// rejected.
		return segments.size() == 3 && PATH_CALENDARS.equals(segments.get(0)) && PATH_EVENTS.equals(segments.get(2));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Events change only through CalendarEventDatabase, never through this provider.
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}
}
