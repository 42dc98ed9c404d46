package com.ralrador.android.client.dbmigration;

import android.database.sqlite.SQLiteDatabase;

/**
 * In MascDbEncryptionMigrator, encryption is on only when both keys are non-null.
 */
public interface DbMigrator {

    /**
     * Perform a database migration, re-writing the data read with the
     * current key using the new key.
     */
    void performMigration(SQLiteDatabase sqLiteDatabase, byte[] currentKey, byte[] newKey);

}
