package com.ralrador.android.common.business.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Schedule;

/**
 * Local store of the appointment events that the month picker counts per day. It is filled from
 * the schedule store's appointments and read through EventContentProvider.
 */
public class CalendarEventDatabase {

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CALENDAR_ID = "calendar_id";
	/** Start of the event, epoch milliseconds. */
	public static final String COLUMN_DTSTART = "dtstart";

	private static final String DATABASE_NAME = "calendar_events";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_CALENDARS = "calendars";
	private static final String TABLE_EVENTS = "events";

	private final SQLiteOpenHelper mHelper;

	public CalendarEventDatabase(Context pContext) {
		mHelper = new SQLiteOpenHelper(pContext, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// No autoincrement: once clearData has emptied the table, the next calendar gets
				// id 1 again, so a picker still holding the uri of the last fill reads the new one.
				db.execSQL("create table " + TABLE_CALENDARS + " (" + COLUMN_ID + " integer primary key);");
				db.execSQL("create table " + TABLE_EVENTS + " (" + COLUMN_ID + " integer primary key, "
						+ COLUMN_CALENDAR_ID + " integer, " + COLUMN_DTSTART + " long);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				db.execSQL("drop table if exists " + TABLE_EVENTS);
				db.execSQL("drop table if exists " + TABLE_CALENDARS);
				onCreate(db);
			}
		};
	}

	/**
	 * Deletes every calendar and event.
	 */
	public void clearData() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.delete(TABLE_EVENTS, null, null);
		db.delete(TABLE_CALENDARS, null, null);
	}

	/**
	 * Adds a calendar holding one event per appointment of the schedule store.
	 *
	 * @return the id of the new calendar.
	 */
	public long populateEvents() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			long calendarId = db.insert(TABLE_CALENDARS, COLUMN_ID, new ContentValues());
			for (Schedule appointment : GlobalHelper.getVaultScheduleManager().getAllAppointments()) {
				ContentValues event = new ContentValues();
				event.put(COLUMN_CALENDAR_ID, calendarId);
				event.put(COLUMN_DTSTART, appointment.getTime());
				db.insert(TABLE_EVENTS, null, event);
			}
			db.setTransactionSuccessful();
			return calendarId;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Events of one calendar, narrowed by the caller's selection.
	 */
	public Cursor queryEvents(long pCalendarId, String[] pProjection, String pSelection, String[] pSelectionArgs, String pSortOrder) {
		String selection = COLUMN_CALENDAR_ID + " = ?";
		String[] args = new String[] { String.valueOf(pCalendarId) };
		if (pSelection != null) {
			selection += " AND (" + pSelection + ")";
			if (pSelectionArgs != null) {
				String[] all = new String[args.length + pSelectionArgs.length];
				System.arraycopy(args, 0, all, 0, args.length);
				System.arraycopy(pSelectionArgs, 0, all, args.length, pSelectionArgs.length);
				args = all;
			}
		}
		return mHelper.getReadableDatabase().query(TABLE_EVENTS, pProjection, selection, args, null, null, pSortOrder);
	}

	public void close() {
		mHelper.close();
	}
}
