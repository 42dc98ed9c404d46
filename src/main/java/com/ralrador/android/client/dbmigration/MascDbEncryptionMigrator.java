/*
 * Rewrites every row of up to five known tables (header, credential, customer, file, icon). Each
 * row is read through a MascDbCursorWrapper built with the current key and written back through
 * one shared MascDbOperationWrapper given the new key. performMigration builds that wrapper and
 * then calls one update method per table. Each update method first checks sqlite_master, so a
 * table that does not exist is skipped. Rows are matched back by rowid, and every update passes
 * the same set of excluded column names. Columns that are not put into the ContentValues, such as
 * credential.secret and customer.data, are not written by these updates.
 */
package com.ralrador.android.client.dbmigration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrador.android.client.MascDbCursorWrapper;
import com.ralrador.android.client.MascDbOperationWrapper;
import com.ralrador.android.client.MascDbWhereStatement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MascDbEncryptionMigrator implements DbMigrator {

    /**
     * Used both in queries and in the sqlite_master check, which compares by exact string
     * equality, so they must match the schema names.
     */
    private static final String HEADER_TABLE = "header";
    private static final String CREDENTIAL_TABLE = "credential";
    private static final String CUSTOMER_TABLE = "customer";
    private static final String FILE_TABLE = "file";
    private static final String ICON_TABLE = "icon";

    /**
     * The MASC DB version prior to encryption being enabled.
     */
    public static final int MASC_DB_VERSION_WITHOUT_ENCRYPTION = 0;

    // Columns that should be excluded from encryption during database migration.
    private final Set<String> mColumnsExcludedFromEncryption = new HashSet<String>();

    /**
     * Fills the exclusion set once per instance; every table update then shares this set, and
     * nothing in this class changes it afterward.
     */
    public MascDbEncryptionMigrator() {

        /* Add columns to exclude from encryption. */
        mColumnsExcludedFromEncryption.add("pwd");
        mColumnsExcludedFromEncryption.add("rowid");
        mColumnsExcludedFromEncryption.add("secret");
        mColumnsExcludedFromEncryption.add("data");

    }

    @Override
    public void performMigration(SQLiteDatabase sqLiteDatabase, byte[] currentKey, byte[] newKey) {

        // Set only when both keys are given.
        boolean encryptionRequired = false;
        // If either key is null, the wrapper is created with encryption off but still receives
        // newKey below, possibly null; a null currentKey likewise goes to every cursor wrapper.
        if (currentKey != null && newKey != null) {
            encryptionRequired = true;
        }
        MascDbOperationWrapper mascDbWrapper = new MascDbOperationWrapper(sqLiteDatabase, encryptionRequired);
        mascDbWrapper.setKey(newKey);

        // A null or closed database means no table is queried or updated, and the method returns
        // without reporting it.
        if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {

            // Encrypt each of the tables and columns as necessary.
            updateHeaderTable(sqLiteDatabase, mascDbWrapper, currentKey);
            // Each call is independent: a missing table is skipped and the remaining tables still
            // run.
            updateCredentialTable(sqLiteDatabase, mascDbWrapper, currentKey);
            updateCustomerTable(sqLiteDatabase, mascDbWrapper, currentKey);
            updateFileTable(sqLiteDatabase, mascDbWrapper, currentKey);
            updateIconTable(sqLiteDatabase, mascDbWrapper, currentKey);
        }
    }

    private void updateIconTable(SQLiteDatabase sqLiteDatabase, MascDbOperationWrapper mascDbWrapper, byte[] currentKey) {
        if (tableExists(sqLiteDatabase, ICON_TABLE)) {
            // Rows come back in rowid order; for each row the name and blob are put back, and the
            // rowid from column 0 selects the row to update.
            Cursor c = sqLiteDatabase.query(ICON_TABLE, new String[]{"rowid", "icon_name", "icon_data"}, null, null, null, null, "rowid");
            MascDbCursorWrapper mascDbCursorWrapper = new MascDbCursorWrapper(c, currentKey);
            if (mascDbCursorWrapper.moveToFirst()) {
                do {
                    int rowId = mascDbCursorWrapper.getInt(0, true);
                    String iconName = mascDbCursorWrapper.getString(1);
                    byte[] data = mascDbCursorWrapper.getBlob(2);
                    ContentValues cv = new ContentValues();
                    cv.put("icon_name", iconName);
                    cv.put("icon_data", data);
                    List<MascDbWhereStatement> whereStatement = new ArrayList<MascDbWhereStatement>();
                    // Every update in this class builds the same single-condition list; for
                    // example, rowId 7 gives the pair "rowid=" and "7".
                    whereStatement.add(new MascDbWhereStatement("rowid=", Integer.toString(rowId), "", false));
                    mascDbWrapper.update(ICON_TABLE, cv, whereStatement, null, mColumnsExcludedFromEncryption);
                } while (mascDbCursorWrapper.moveToNext());
            }
            // The close sits outside the moveToFirst check, so the cursor is closed even when the
            // table has no rows.
            mascDbCursorWrapper.close();
        }
    }

    private void updateFileTable(SQLiteDatabase sqLiteDatabase, MascDbOperationWrapper mascDbWrapper, byte[] currentKey) {
        if (tableExists(sqLiteDatabase, FILE_TABLE)) {
            // Same pattern as the icon table: the name and blob columns are rewritten for each
            // rowid, in rowid order.
            Cursor c = sqLiteDatabase.query(FILE_TABLE, new String[]{"rowid", "file_name", "file_data"}, null, null, null, null, "rowid");
            MascDbCursorWrapper mascDbCursorWrapper = new MascDbCursorWrapper(c, currentKey);
            if (mascDbCursorWrapper.moveToFirst()) {
                do {
                    int rowId = mascDbCursorWrapper.getInt(0, true);
                    String fileName = mascDbCursorWrapper.getString(1);
                    byte[] data = mascDbCursorWrapper.getBlob(2);
                    ContentValues cv = new ContentValues();
                    cv.put("file_name", fileName);
                    cv.put("file_data", data);
                    List<MascDbWhereStatement> whereStatement = new ArrayList<MascDbWhereStatement>();
                    whereStatement.add(new MascDbWhereStatement("rowid=", Integer.toString(rowId), "", false));
                    mascDbWrapper.update(FILE_TABLE, cv, whereStatement, null, mColumnsExcludedFromEncryption);
                } while (mascDbCursorWrapper.moveToNext());
            }
            mascDbCursorWrapper.close();
        }
    }

    private void updateCustomerTable(SQLiteDatabase sqLiteDatabase, MascDbOperationWrapper mascDbWrapper, byte[] currentKey) {
        if (tableExists(sqLiteDatabase, CUSTOMER_TABLE)) {
            // A distinct query with no ordering. Column 2, data, is selected but never read, and
            // because it is in the exclusion set and not put into cv, this update does not rewrite
            // it.
            Cursor c = sqLiteDatabase.query(true, CUSTOMER_TABLE, new String[]{"rowid", "key", "data", "created_time", "modified_time", "accessed_time"}, null, null, null, null, null, null);
            MascDbCursorWrapper mascDbCursorWrapper = new MascDbCursorWrapper(c, currentKey);
            if (mascDbCursorWrapper.moveToFirst()) {
                do {
                    int rowId = mascDbCursorWrapper.getInt(0, true);
                    String key = mascDbCursorWrapper.getString(1);
                    int created_time = mascDbCursorWrapper.getInt(3);
                    int modified_time = mascDbCursorWrapper.getInt(4);
                    int accessed_time = mascDbCursorWrapper.getInt(5);
                    ContentValues cv = new ContentValues();
                    cv.put("key", key);
                    cv.put("created_time", created_time);
                    cv.put("modified_time", modified_time);
                    cv.put("accessed_time", accessed_time);
                    List<MascDbWhereStatement> whereStatement = new ArrayList<MascDbWhereStatement>();
                    whereStatement.add(new MascDbWhereStatement("rowid=", Integer.toString(rowId), "", false));
                    mascDbWrapper.update(CUSTOMER_TABLE, cv, whereStatement, null, mColumnsExcludedFromEncryption);
                } while (mascDbCursorWrapper.moveToNext());
            }
            mascDbCursorWrapper.close();
        }
    }

    private void updateCredentialTable(SQLiteDatabase sqLiteDatabase, MascDbOperationWrapper mascDbWrapper, byte[] currentKey) {
        if (tableExists(sqLiteDatabase, CREDENTIAL_TABLE)) {
            // Selects secret at index 5 but never reads it; secret is excluded and left out of cv,
            // so only the other six data columns are rewritten.
            Cursor c = sqLiteDatabase.query(true, CREDENTIAL_TABLE, new String[]{"rowid", "tokenid", "service", "count", "pwdflag", "secret", "user", "url"}, null, null, null, null, null, null);
            MascDbCursorWrapper mascDbCursorWrapper = new MascDbCursorWrapper(c, currentKey);
            if (mascDbCursorWrapper.moveToFirst()) {
                do {
                    // The indexes follow the projection above (0 rowid, 1 tokenid through 7 url),
                    // so reordering the projection means shifting these indexes too.
                    int rowId = mascDbCursorWrapper.getInt(0, true);
                    String tokenid = mascDbCursorWrapper.getString(1);
                    String service = mascDbCursorWrapper.getString(2);
                    int count = mascDbCursorWrapper.getInt(3);
                    int pwdflag = mascDbCursorWrapper.getInt(4);
                    String user = mascDbCursorWrapper.getString(6);
                    String url = mascDbCursorWrapper.getString(7);
                    ContentValues cv = new ContentValues();
                    cv.put("tokenid", tokenid);
                    cv.put("service", service);
                    cv.put("count", count);
                    cv.put("pwdflag", pwdflag);
                    cv.put("user", user);
                    cv.put("url", url);
                    List<MascDbWhereStatement> whereStatement = new ArrayList<MascDbWhereStatement>();
                    whereStatement.add(new MascDbWhereStatement("rowid=", Integer.toString(rowId), "", false));
                    mascDbWrapper.update(CREDENTIAL_TABLE, cv, whereStatement, null, mColumnsExcludedFromEncryption);
                } while (mascDbCursorWrapper.moveToNext());
            }
            mascDbCursorWrapper.close();
        }
    }

    private void updateHeaderTable(SQLiteDatabase sqLiteDatabase, MascDbOperationWrapper mascDbWrapper, byte[] currentKey) {
        if (tableExists(sqLiteDatabase, HEADER_TABLE)) {
            // Only the row with rowid 1 is read, so the header carries a single version value; if
            // that row is missing, nothing is updated but the cursor is still closed.
            Cursor c = sqLiteDatabase.query(true, HEADER_TABLE, new String[]{"version"}, "rowid=1", null, null, null, null, null);
            MascDbCursorWrapper mascDbCursorWrapper = new MascDbCursorWrapper(c, currentKey);
            if (mascDbCursorWrapper.moveToFirst()) {
                int version = mascDbCursorWrapper.getInt(0);
                ContentValues cv = new ContentValues();
                cv.put("version", version);
                List<MascDbWhereStatement> whereStatement = new ArrayList<MascDbWhereStatement>();
                whereStatement.add(new MascDbWhereStatement("rowid=", "1", "", false));
                // The version read with the current key goes to the wrapper that holds the new
                // key, the same as the data of every other table.
                mascDbWrapper.update(HEADER_TABLE, cv, whereStatement, null, mColumnsExcludedFromEncryption);
            }
            mascDbCursorWrapper.close();
        }
    }

    /**
     * Returns true only when sqlite_master has at least one entry whose tbl_name equals the given
     * name. Any exception during the query is swallowed and reported as false, so the caller then
     * skips that table.
     */
    private boolean tableExists(SQLiteDatabase sqLiteDatabase, String tableName) {
        boolean bExist = false;
        try {
            String strQuery = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'";
            Cursor cursor = sqLiteDatabase.rawQuery(strQuery, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    bExist = true;
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return bExist;
    }
}
