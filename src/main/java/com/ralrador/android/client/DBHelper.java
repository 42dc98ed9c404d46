/*
 * Stores one integer, the server index, in a private SQLite database named appdata. The
 * constructor looks for that name in Context.databaseList and runs INIT_CREATE only when the name
 * is absent. setServerIndex clears the table and inserts one row, and getServerIndex reads the
 * lowest-rowid row, returning 0 if there is none.
 */
package com.ralrador.android.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBHelper {

	private final static String INIT_TABLE = "init";
	private final static String INIT_CREATE = "create table " + INIT_TABLE + " (rowid integer primary key autoincrement, server_index integer)";
	
	private final static String DATABASE_NAME = "appdata";
	private SQLiteDatabase db;
	
	public DBHelper(Context ctx) {
		int i;
		String[] dbs = ctx.databaseList ();
		// If no entry matches, i ends equal to dbs.length; an empty list gives 0 == 0 and so also
		// counts as absent.
		for (i = 0; i < dbs.length; i++) {
			if (dbs[i].equals(DATABASE_NAME)) {
				break;
			}
		}
		// create the table only when the database did not exist yet
		if (i >= dbs.length) {
			db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);			
			db.execSQL(INIT_CREATE);
		} else {
			db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		}
	}

	public void close() {
		db.close();
	}
	void deleteDatabase() {
		
	}

	public static void deleteDatabase(Context ctx) {
		VaultClient.deleteDatabase(ctx, DATABASE_NAME);
	}
	
	public void setServerIndex(int commId) {
		delInitData();
		ContentValues initialValues = new ContentValues();
		initialValues.put("server_index", commId);
		// The delete and the insert are not in one transaction; a failed insert returns -1 instead
		// of throwing, which leaves the table empty, so getServerIndex then returns 0.
		db.insert(INIT_TABLE, null, initialValues);
	}
	
	public int getServerIndex() {
		Cursor c = db.query(INIT_TABLE, new String[] {"server_index"}, null, null, null, null, "rowid");
		int commId = 0;
		try {
			if (c.moveToFirst()) {
				commId = c.getInt(0);
			}
		} finally {
			try {
				c.close();
			} catch (Exception e) { }
		}
		return commId;
	}
	
	public void delInitData() {
		db.delete(INIT_TABLE, null, null);
	}
	
}
