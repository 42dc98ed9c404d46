/*
 * Stores the client's tokens, app configuration, icons, files and customer records in one SQLite
 * database named "credentials", guarded by a user password. The password's SHA-1 hash,
 * Base64-encoded, is kept in header row 1, and the same bytes are the key given to
 * MascDbOperationWrapper and MascDbCursorWrapper. Token secrets and customer data are also
 * AES-encrypted with SECRET plus a password before they are stored. The constructor creates any
 * missing tables. Then createHeader, savePassword, testPassword or setPasswd must set mPasswd,
 * because most reads derive their key from it. A password change, or first use of a version 0
 * database, runs MascDbEncryptionMigrator to re-encrypt existing rows.
 */
package com.ralrador.android.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import com.ralrador.android.client.dbmigration.MascDbEncryptionMigrator;
import com.ralrador.android.client.model.OtaConfigItem;
import com.ralrador.android.client.model.TokenInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.util.encoders.Base64;

/**
 * This is the class that implements database functionality for the Client
 * Core.
 * 
 */
class MascDbHelper {
    /**
     * One row of the customer table. The three times are stored as integer columns, and data holds
     * the plaintext bytes after getCustomerData has decrypted them with AES.
     */
    static class CustomerData {
        public long created;
        public long modified;
        public long accessed;
        public int rowid;
        public String key;
        public byte[] data;
    }

    /**
     * Token storage: secret holds Base64 of the AES ciphertext, and pwdflag holds a TokenFlag
     * packed with toLong.
     */
    private static final String CREDENTIAL_TABLE = "credential";
    private static final String CREDENTIAL_CREATE = "create table " +
        CREDENTIAL_TABLE +
        " (rowid integer primary key autoincrement, tokenid text not null, " +
        "service text not null, count integer, pwdflag integer, secret " +
        "text not null, user text, url text);";

    /**
     * Name/value configuration pairs, looked up by name; use_default is stored as 1 or 0.
     */
    private static final String APP_CONFIG_TABLE = "appconfig";
    private static final String APP_CONFIG_CREATE = "create table " +
        APP_CONFIG_TABLE +
        " (rowid integer primary key autoincrement, name text not null, " +
        "value text not null,use_default integer);";

    /**
     * Icon blobs keyed by name. addIcon and deleteIcon treat the start of a name as a group prefix
     * that can be replaced or deleted as a whole.
     */
    private static final String ICON_TABLE = "icon";
    private static final String ICON_CREATE = "create table " +
    ICON_TABLE +
    " (rowid integer primary key autoincrement, icon_name text not null, " +
    "icon_data blob);";

    private static final String FILE_TABLE = "file";
    private static final String FILE_CREATE = "create table " +
    FILE_TABLE +
    " (rowid integer primary key autoincrement, file_name text not null, " +
    "file_data blob);";

    /**
     * Opaque customer records keyed by key. Data is Base64 of AES ciphertext and the times are
     * epoch-style longs supplied by the caller.
     */
    private static final String CUSTOMER_TABLE = "customer";
    private static final String CUSTOMER_CREATE = "create table " +
    CUSTOMER_TABLE +
    " (rowid integer primary key autoincrement, key text not null, " +
    "data text not null,created_time integer,modified_time integer" +
    ",accessed_time integer);";

    /**
     * Holds a single row with rowid 1: version, pwd (Base64 SHA-1 of the password) and count
     * (consecutive failed password checks).
     */
    private static final String HEADER_TABLE = "header";
    private static final String HEADER_CREATE = "create table " +
        HEADER_TABLE +
        " (rowid integer primary key, version integer, pwd text not " +
        "null, count integer);";

    private static final String DATABASE_NAME = "credentials";
    /**
     * Written to SQLite's user_version by createHeader and by handleDbMigration. A database still
     * at 0 is treated as unencrypted and gets migrated.
     */
    private static final int DATABASE_VERSION = 1;

    private SQLiteDatabase db;
    /**
     * Static, so one value is shared by all instances. It is the prefix of every AES secret used
     * for token secrets and customer data, so changing it makes existing ciphertext unreadable.
     */
    private static String SECRET = "";
    /**
     * Current plaintext password. It must be non-null before any method that calls
     * getEncryptionKey(mPasswd), since that method calls getBytes on it.
     */
    private String mPasswd;


    /**
     * Performs inserts, updates, deletes and queries with the key set by setKey, skipping the
     * columns in the exclude set passed to each call.
     */
    private final MascDbOperationWrapper mDbOperationWrapper;
    /**
     * Wall-clock millis of the last successful savePassword or testPassword; it stays 0 until one
     * of them succeeds.
     */
    private long lastPwdTimestamp;
    /**
     * Reserved appconfig row name that holds the last OTA configuration update marker alongside
     * the ordinary parameters.
     */
    private static String APP_CONFIG_LAST_UPDATE_NAME ="__config_last_update__";
    
    
    
    
    /**
     * Columns passed to the wrapper as not to be encrypted. pwd is read back through plain
     * db.query in testPassword and getPassword, and secret and data already hold AES ciphertext.
     */
    Set<String> mColumnsExcludedFromEncryption;

    /**
     * Opens or creates the private database, then adds each missing table. Each create has its own
     * try block, so one failure does not stop the rest.
     */
    MascDbHelper(Context ctx) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        try {
            if (!isTableExists(HEADER_TABLE)) {
                db.execSQL(HEADER_CREATE);
            }
        } catch (Exception e) {
        }

        try {
            if (!isTableExists(CREDENTIAL_TABLE)) {
                db.execSQL(CREDENTIAL_CREATE);
            }
        } catch (Exception e) {
        }

        try {
            if (!isTableExists(APP_CONFIG_TABLE)) {
                db.execSQL(APP_CONFIG_CREATE);
            }
        } catch (Exception e) {
        }

        try {
            if (!isTableExists(ICON_TABLE)) {
                db.execSQL(ICON_CREATE);
            }
        } catch (Exception e) {
        }

        try {
            if (!isTableExists(FILE_TABLE)) {
                db.execSQL(FILE_CREATE);
            }
        } catch (Exception e) {
        }

        try {
            if (!isTableExists(CUSTOMER_TABLE)) {
                db.execSQL(CUSTOMER_CREATE);
            }
        } catch (Exception e) {
        }

        // Built after the tables exist and before the wrapper. Callers pass it, sometimes with
        // count added, to every wrapper insert and update.
        mColumnsExcludedFromEncryption = new HashSet<String>();
        mColumnsExcludedFromEncryption.add("pwd");
        mColumnsExcludedFromEncryption.add("rowid");
        mColumnsExcludedFromEncryption.add("secret");
        mColumnsExcludedFromEncryption.add("data");

        // The wrapper starts without a key; createHeader, savePassword or testPassword install one
        // with setKey.
        mDbOperationWrapper = new MascDbOperationWrapper(db,true);
        // The device ID is read only when SECRET is null. Otherwise the existing static value is
        // kept for this and later instances.
        if (SECRET == null) {
            TelephonyManager tfTelephonyManager =
                    (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            SECRET = tfTelephonyManager.getDeviceId();
        }
    }

    /**
     * Looks the name up in sqlite_master. Returns false when the database is closed, the query
     * throws or no row matches. The name is joined into the SQL text directly.
     */
    boolean isTableExists(String tableName) {
        boolean isExists = false;
        if (isDbReadyToUse()) {
            try {
                Cursor cur = db.rawQuery("" +
                    "select DISTINCT tbl_name from sqlite_master where tbl_name = '"
                    + tableName + "'", null);
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        isExists = true;
                        cur.close();
                    } else {
                        cur.close();
                    }
                }
            } catch (Exception localException) {
            }
        }
        return isExists;
    }

    /**
     * Closes only an open handle, so calling it twice is harmless.
     */
    void close() {
        if (isDbReadyToUse()) {
            db.close();
        }
    }

    /**
     * Guard used by almost every method: a null or closed handle makes reads return empty or null
     * results and writes do nothing.
     */
    private boolean isDbReadyToUse() {
        return db != null && db.isOpen(); 
    }
    
    /**
     * Delegates to MascClientApi with this helper's database name.
     */
    static boolean deleteDatabase(Context ctx) {
        return MascClientApi.deleteDatabase(ctx, DATABASE_NAME);
    }
    

    /**
     * True once header row 1 exists, meaning createHeader or savePassword has run. False when the
     * database is closed.
     */
    boolean initialized() {
        boolean result = false;

        if (isDbReadyToUse()) {
            Cursor cur = db.query(true, HEADER_TABLE, new String[] {
                "version", "pwd", "count" }, "rowid=1", null, null,
                null, null, null);
            if (cur.getCount() > 0) {
                result = true;
            }
            cur.close();
        }

        return result;
    }

    /**
     * Writes header row 1 with the Base64 SHA-1 of the password and a zero failure count. It also
     * sets mPasswd and the wrapper key, then marks the database as version 1 so later password
     * checks skip the initial encryption migration.
     */
    void createHeader(String password) {
        if (isDbReadyToUse()) {
            ContentValues initialValues = new ContentValues();
            SHA1Crypto crypto = new SHA1Crypto();
            byte[] hashed = crypto.getHash(password.getBytes());

            initialValues.put("rowid", Integer.valueOf(1));
            initialValues.put("version", Integer.valueOf(1));
            initialValues.put("pwd", new String(Base64.encode(hashed)));
            initialValues.put("count", Integer.valueOf(0));
            mPasswd = password;
            // The key must be set before the insert so the wrapper can encrypt any column that is
            // not excluded.
            mDbOperationWrapper.setKey(getEncryptionKey(password));
            // count joins the exclusions here, as in savePasswordCount, so the failure counter
            // stays plain for getPasswordCount, whose cursor wrapper has a null key.
            Set<String> excludeColumns = new HashSet<String>();
            excludeColumns.addAll(mColumnsExcludedFromEncryption);
            excludeColumns.add("count");
            mDbOperationWrapper.insert(HEADER_TABLE, null, initialValues, excludeColumns);
            db.setVersion(DATABASE_VERSION);
        }
    }

    /**
     * Returns the Base64 text bytes of SHA-1(password), not the raw 20-byte hash. The result is
     * identical to the pwd value stored in the header, so the stored hash and the table key are
     * the same bytes.
     */
    private byte[] getEncryptionKey(String password) {
        SHA1Crypto crypto = new SHA1Crypto();
        byte[] hashed = crypto.getHash(password.getBytes());
        byte[] base64hash = Base64.encode(hashed);
        return base64hash;
    }

    /**
     * Sets a new password. Migration must run first, while mPasswd still holds the old password,
     * so rows are decrypted with the old key and re-encrypted with the new one. Only then do the
     * wrapper key, header pwd, mPasswd and failure count change.
     */
    void savePassword(String password) {
        if (isDbReadyToUse()) {
            // Save password count and last password change time
            byte[] base64hash = getEncryptionKey(password);

            
            // With a non-empty mPasswd that differs from password, existing rows are re-encrypted.
            // On a version 0 database, rows are encrypted from plaintext.
            handleDbMigration(mPasswd, password);
            
            mDbOperationWrapper.setKey(base64hash);
            ContentValues updatePwdArgs = new ContentValues();
            updatePwdArgs.put("pwd", new String(base64hash));
            List<MascDbWhereStatement> whereStatement = new ArrayList<MascDbWhereStatement>();
            whereStatement.add(new MascDbWhereStatement("rowid=", "1", "",false));
            mDbOperationWrapper.update(HEADER_TABLE, updatePwdArgs, whereStatement, null, mColumnsExcludedFromEncryption);
            lastPwdTimestamp = System.currentTimeMillis();
            mPasswd = password;

            // A successful password set clears the failed-attempt counter.
            savePasswordCount(0);

        }
    }

    /**
     * Picks a migration from SQLite's user_version and the two passwords. Example: version 0 gives
     * performMigration(db, null, newKey), even when a current password exists, because doEncrypt
     * is checked first. Example: version 1 with current "a" and new "b" gives performMigration(db,
     * key("a"), key("b")). Version 1 with the same or an empty current password does nothing.
     */
    private void handleDbMigration(String currentPassword, String newPassword) {

        boolean doEncrypt = false;
        boolean doReEncrypt = false;

        int oldVersion = db.getVersion();

        // Any version other than 0 or 1 leaves both flags false unless the password-change test
        // below sets doReEncrypt.
        if ((oldVersion == 1)) {
            // Database already encrypted. No need to migrate
            doEncrypt = false;
            doReEncrypt = false;
        } else if (oldVersion == 0) {
            doEncrypt = true;
        }

        if (currentPassword != null && !currentPassword.isEmpty() && newPassword != null && !newPassword.equals(currentPassword)) {
            // Password being changed. Re-encrypt all data with new password
            doReEncrypt = true;
        } 

        MascDbEncryptionMigrator migrator = new MascDbEncryptionMigrator();

        if (doEncrypt) {
            migrator.performMigration(db, null, getEncryptionKey(newPassword));
        } else if (doReEncrypt) {
            migrator.performMigration(db,getEncryptionKey(currentPassword), getEncryptionKey(newPassword));
        }
        
        // The version is bumped only after a migration, so a database at version 0 is encrypted
        // once and then stays at 1.
        if(doEncrypt || doReEncrypt) {
            db.setVersion(DATABASE_VERSION);
        }
    }
    

    /**
     * Returns the decoded header hash (the raw SHA-1 bytes of the password) as a String, or null
     * when header row 1 is missing. It reads the database without checking that it is open.
     */
    String getPassword() {

        Cursor cur = db.query(true, HEADER_TABLE, new String[] { "pwd" },
                "rowid=1", null, null, null, null, null);
        String result = null;
        if (cur.moveToFirst()) {
            // The stored value is Base64, so decoding yields the 20 hash bytes, not the password.
            byte[] pwd = Base64.decode(cur.getString(0).getBytes());
            result = new String(pwd);
        }
        cur.close();
        return result;
    }

    /**
     * Checks password against the stored hash. If header row 1 is missing, the password is adopted
     * through savePassword and true is returned. On a match, the key, mPasswd, timestamp and
     * failure count are refreshed. On a mismatch, count is incremented and false is returned.
     */
    boolean testPassword(String password) {
        boolean result = false;

        if (isDbReadyToUse()) {
            byte[] pass = password.getBytes();
            SHA1Crypto crypto = new SHA1Crypto();
            byte[] hashed = crypto.getHash(pass);

            Cursor cur = db.query(true, HEADER_TABLE, new String[] { "pwd" },
                    "rowid=1", null, null, null, null, null);
            if (cur.moveToFirst()) {
                byte[] base64pwd = cur.getString(0).getBytes();
                byte[] pwd = Base64.decode(base64pwd);
                int i, size;

                // Compares the first 20 bytes, the SHA-1 digest length, of the decoded stored hash
                // and the fresh hash. The first differing byte ends the loop with result false.
                for (i = 0, size = 20, result = true; i < size; i++) {
                    if (pwd[i] != hashed[i]) {
                        // Increment password failure count. Should do it
                        // on this before breaking out of hashed pwd match
                        savePasswordCount(getPasswordCount() + 1);
                        result = false;
                        break;
                    }
                }

                // On a match, migration still runs. When mPasswd held a different non-empty
                // password, or the database is at version 0, the data is re-encrypted under this
                // password's key before the key is switched.
                if (result) {
                    // Re-encrypt DB using new password hash
                    byte[] base64hash = getEncryptionKey(password);                

                    handleDbMigration(mPasswd, password);
                    
                    mDbOperationWrapper.setKey(base64hash);
                    lastPwdTimestamp = System.currentTimeMillis();
                    mPasswd = password;
                    savePasswordCount(0);
                }
            } else {
                savePassword(password);
                result = true;
            }
            cur.close();
        }
        return result;
    }

    /**
     * Returns the failure count from header row 1, or -1 when the database is closed or the row is
     * missing. The cursor wrapper is given a null key, consistent with count being stored
     * unencrypted.
     */
    int getPasswordCount() {
        int rtn = -1;

        if (isDbReadyToUse()) {
            Cursor cur = db.query(true, HEADER_TABLE,
                new String[] { "count" }, "rowid=1", null, null,
                null, null, null);
            MascDbCursorWrapper wrapper = new MascDbCursorWrapper(cur, null);
            if (wrapper.moveToFirst()) {
                rtn = wrapper.getInt(0);
            }
            wrapper.close();
        }
        return rtn;
    }

    /**
     * Overwrites count in header row 1 through the wrapper, with count excluded from encryption.
     * Does nothing when the database is closed.
     */
    private void savePasswordCount(int cnt) {
        ContentValues updatePwdArgs = new ContentValues();
        updatePwdArgs.put("count", Integer.valueOf(cnt));
        
        if(isDbReadyToUse()) {
            List<MascDbWhereStatement> whereStatement = new ArrayList<MascDbWhereStatement>();
            whereStatement.add(new MascDbWhereStatement("rowid=", "1", "",false));
            Set<String> excludeColumns = new HashSet<String>();
            excludeColumns.addAll(mColumnsExcludedFromEncryption);
            excludeColumns.add("count");
            mDbOperationWrapper.update(HEADER_TABLE, updatePwdArgs, whereStatement,  null, excludeColumns); 
           
        }
    } 

    
    long getLastPwdTimestamp() {
        return lastPwdTimestamp;
    }
    
    /**
     * Inserts a token row. The secret is AES-encrypted with SECRET, plus mPassword when passFlag
     * is set, then stored as Base64 text. Reads must use the same password for these tokens or
     * decryption fails.
     */
    void createCredential(Token cred, String mPassword) {
        if (isDbReadyToUse()) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("tokenid", cred.tokenId);
            initialValues.put("service", cred.service);
            initialValues.put("count", Long.valueOf(cred.count));
            // Packs passFlag, type and timestep into one long; see TokenFlag.toLong for the bit
            // layout.
            initialValues.put("pwdflag", Long.valueOf(
                (new TokenFlag(cred.passFlag, cred.type,cred.timestep)).toLong()));


            String secret = SECRET;
            if (cred.passFlag) {
                secret += mPassword;
            } 
            AesPkcs5Crypto aesCrypto = new AesPkcs5Crypto(secret);
            byte[] encodedSecret = aesCrypto.encrypt(cred.secret);
            initialValues.put("secret", new String(Base64.encode(encodedSecret)));

            initialValues.put("user", cred.user);
            initialValues.put("url", cred.url);

            mDbOperationWrapper.insert(CREDENTIAL_TABLE, null, initialValues, mColumnsExcludedFromEncryption);   
        }
    }

    
    /**
     * Reads every token row in table order. pwdflag is unpacked to decide whether mPassword joins
     * SECRET as the AES secret. The cursor wrapper uses a key from mPasswd, the stored password,
     * while AES uses the mPassword argument. Returns an empty array when the database is closed.
     */
    Token[] fetchAllCredentials(String mPassword) throws DvException {
        if (!isDbReadyToUse()) {
            return new Token[0];
        }
        ArrayList<Token> ret = new ArrayList<Token>();

        Cursor cursor = db.query(CREDENTIAL_TABLE, new String[] {
            "tokenid", "service", "count", "pwdflag", "secret", "user", "url"}, 
            null, null, null, null, null);

        MascDbCursorWrapper c = new MascDbCursorWrapper(cursor,getEncryptionKey(mPasswd));

        try {
            if (c.moveToFirst()) {
                do {
                    Token cred = new Token();
                    cred.tokenId = c.getString(0);
                    cred.service = c.getString(1);
                    cred.count = c.getInt(2);

                    TokenFlag tokenFlag = new TokenFlag(c.getLong(3));
                    cred.passFlag = tokenFlag._needPwd;
                    cred.type = tokenFlag._type;
                    cred.timestep = tokenFlag._timestep;

                    String secret = SECRET;
                    if (cred.passFlag) {
                        secret += mPassword;
                    }

                    // The secret column is read with the wrapper's two-argument getString, then
                    // Base64-decoded into AES ciphertext.
                    byte[] decoded = Base64.decode(c.getString(4,true).getBytes());
                    AesPkcs5Crypto aes = new AesPkcs5Crypto(secret);
                    cred.secret = aes.decrypt(decoded);

                    cred.user = c.getString(5);
                    cred.url = c.getString(6);
                    ret.add(cred);
                } while (c.moveToNext());
            }
        } finally {
            try {
                c.close();
            } catch (Exception e) {
            }
        }

        Token[] resultArray = new Token[ret.size()];
        ret.toArray(resultArray);
        return resultArray;
    }

    /**
     * Lists tokenid and service for each token. Returns an empty array when the database is
     * closed, but null when the table has no rows, because list is only allocated after
     * moveToFirst succeeds.
     */
    TokenInfo[] getServiceList() {
        if (!isDbReadyToUse()) {
            return new TokenInfo[]{};
        }

        TokenInfo[] list = null;

        Cursor cursor = db.query(CREDENTIAL_TABLE, new String[] {
            "tokenid", "service" }, null, null, null, null, null);

        MascDbCursorWrapper c = new MascDbCursorWrapper(cursor,getEncryptionKey(mPasswd));
        try {
            int numRows = c.getCount();
            if (c.moveToFirst()) {
                // Sized from getCount, and the loop advances exactly numRows times, so every row
                // fills one slot.
                list = new TokenInfo[numRows];
                for (int i = 0; i < numRows; i++) {
                    list[i] = new TokenInfo();
                    list[i].setTokenId(c.getString(0));
                    list[i].setService(c.getString(1));
                    c.moveToNext();
                }
            }
        } finally {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
        return list;
    }

    /**
     * Loads one token by tokenid. Returns null when the database is closed or no row matches. A
     * decrypted secret whose length is not a multiple of 20 throws DvException: 20 or 40 bytes
     * pass, 32 bytes throws.
     */
    Token getToken(String tokenId, String mPassword) throws DvException {
        if (!isDbReadyToUse()) {
            return null;
        }
        Token cred = null;
        List<MascDbWhereStatement> condition = new ArrayList<MascDbWhereStatement>();
        condition.add(new MascDbWhereStatement("tokenid='",tokenId,"'"));
        
        Cursor cursor = mDbOperationWrapper.query(true, CREDENTIAL_TABLE, new String[] {
            "tokenid", "service", "count", "pwdflag", "secret", "user", "url"},
            condition, null, null, null, null, null);
        
        MascDbCursorWrapper c = new MascDbCursorWrapper(cursor,getEncryptionKey(mPasswd));
        try {
            if (c.moveToFirst()) {
                cred = new Token();
                cred.tokenId = c.getString(0);
                cred.service = c.getString(1);
                cred.count = c.getInt(2);
                long rawFlag = c.getLong(3);
                TokenFlag tokenFlag = new TokenFlag(rawFlag);
                cred.passFlag = tokenFlag._needPwd;
                cred.type = tokenFlag._type;
                cred.timestep = tokenFlag._timestep;

                String secret = SECRET;
                if (cred.passFlag) {
                    secret += mPassword;
                }

                byte[] encoded = c.getString(4,true).getBytes();
                byte[] decoded = Base64.decode(encoded);
                AesPkcs5Crypto aes = new AesPkcs5Crypto(secret);
                cred.secret = aes.decrypt(decoded);

                // The cursor is closed here before the throw; the finally block closes it again
                // inside its own try, so the second close cannot mask the exception.
                if ((cred.secret.length % 20) != 0) {
                    c.close();
                    throw new DvException(24843);

                }

                cred.user = c.getString(5);
                cred.url = c.getString(6);
            }
        } finally {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
        return cred;
    }

    /**
     * Rewrites the token row whose tokenid matches cred.tokenId, re-encrypting the secret the same
     * way createCredential does. If the password flag changed, the new secret is encrypted under
     * the new combination.
     */
    void updateToken(Token cred, String mPassword) {
        if (isDbReadyToUse()) {
            ContentValues args = new ContentValues();
            args.put("tokenid", cred.tokenId);
            args.put("service", cred.service);
            args.put("count", Long.valueOf(cred.count));
            TokenFlag flag = new TokenFlag(cred.passFlag, cred.type,cred.timestep);
            args.put("pwdflag", Long.valueOf(flag.toLong()));

            String secret = SECRET;
            if (cred.passFlag) {
                secret += mPassword;
            }
            AesPkcs5Crypto aesCrypto = new AesPkcs5Crypto(secret);
            byte[] encodedSecret = aesCrypto.encrypt(cred.secret);
            args.put("secret", new String(Base64.encode(encodedSecret)));

            args.put("user", cred.user);
            args.put("url", cred.url);

            List<MascDbWhereStatement> whereClause = new ArrayList<MascDbWhereStatement>();
            whereClause.add(new MascDbWhereStatement("tokenid='", cred.tokenId,"'" ));
            mDbOperationWrapper.update(CREDENTIAL_TABLE, args, whereClause, null,mColumnsExcludedFromEncryption);
            
        }
    }

    /**
     * Deletes the token rows matching tokenId. Nothing happens when the database is closed.
     */
    void deleteToken(String tokenId) {
        if (isDbReadyToUse()) {
            List<MascDbWhereStatement> whereClause = new ArrayList<MascDbWhereStatement>();
            whereClause.add(new MascDbWhereStatement("tokenid='", tokenId,"'" ));            
            mDbOperationWrapper.delete(CREDENTIAL_TABLE, whereClause, null);  
        }
    }

    
 

    /**
     * Plain insert without the wrapper, so configuration values are stored unencrypted. Only
     * addAppConfigPara calls it, after checking that no row has this name.
     */
    private void insertAppConfigPara(OtaConfigItem item) {
        if(isDbReadyToUse()) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("name", item.getName());
            initialValues.put("value", item.getValue());
            initialValues.put("use_default", (item.isUseDefault()) ? Integer.valueOf(1) : Integer.valueOf(0));
            
            db.insert(APP_CONFIG_TABLE, null, initialValues);           
        }
    }

    /**
     * Updates every row with the item's name. For names ending in .image or .icon, a changed
     * non-empty old value is first used as a prefix to delete the icons stored under it.
     */
    void updateAppConfigPara(OtaConfigItem item) {
        if(isDbReadyToUse()) {
        
            
            if ((item.getName().endsWith(".image")) || (item.getName().endsWith(".icon"))) {
                
                final Cursor c = db.query(APP_CONFIG_TABLE,
                        new String[] { "value" }, "name=?",
                        new String[] { item.getName() }, null, null, "rowid");
                
                
                try {
                    if (c.moveToFirst()) {
                        String value = c.getString(0);
                        // Example: old value "img/a" and new value "img/b" delete icons named
                        // "img/a%". If the old value is empty or equals the new value, the icons
                        // are kept.
                        if ((value != null) && (!value.equals("")) && (!value.equals(item.getValue()))) {
                            deleteIcon(value);
                        }
                    } 
                } finally {
                    try {
                        c.close();
                    } catch (Exception e) {
                    }
                }
            }
            ContentValues args = new ContentValues();

            args.put("name", item.getName());
            args.put("value", item.getValue());
            args.put("use_default", (item.isUseDefault()) ? Integer.valueOf(1) : Integer.valueOf(0));

            db.update(APP_CONFIG_TABLE, args, "name=?", new String[] { item.getName() });
        }
    } 

    /**
     * Inserts the item when no row has its name, otherwise updates the existing row.
     */
    void addAppConfigPara(OtaConfigItem item) {
        if(isDbReadyToUse()) {
            final Cursor cursor = db.query(APP_CONFIG_TABLE,
                    new String[] { "name" }, "name=?",
                    new String[] { item.getName() }, null, null, "rowid");



            try {
                if (cursor.getCount() == 0) {
                    insertAppConfigPara(item);
                } else {
                    updateAppConfigPara(item);
                }
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
            
        }
    }
    
    void deleteAllAppConfig() {
        if(isDbReadyToUse()) {
            db.delete(APP_CONFIG_TABLE, null, null);
            
        }
    }

    /**
     * Returns the first row for name, ordered by rowid, as an item with value and use_default;
     * use_default counts as true only when it equals 1. Returns null when the database is closed,
     * no row matches or the query throws.
     */
    OtaConfigItem getAppConfigPara(String name) {
        if(!isDbReadyToUse()) {
            return null;
        }
        
        List<MascDbWhereStatement> selecWhereClause = new ArrayList<MascDbWhereStatement>();
        selecWhereClause.add(new MascDbWhereStatement("name='", name,"'" ));

        OtaConfigItem item = null;
        Cursor cursor = null;
        try {
            
            cursor = db.query(APP_CONFIG_TABLE, new String[] {
                    "value", "use_default" }, "name=?", new String[] { name },
                    null, null, "rowid");


            if(cursor.moveToFirst()) {
                String value;
                boolean useDefault;

                item = new OtaConfigItem();
                value = cursor.getString(0);
                useDefault = (cursor.getInt(1) == 1) ? true : false;
                item.setValue(value);
                item.setUseDefault(useDefault);
                item.setName(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        
        return item;
    } 

    /**
     * Returns all configuration rows, empty when the database is closed. An exception mid-read is
     * swallowed and the rows gathered so far are returned.
     */
    List<OtaConfigItem> getAllAppConfigPara() {
        if(!isDbReadyToUse()) {
            return new ArrayList<OtaConfigItem>();
        }
        
        List<OtaConfigItem> paraList = new ArrayList<OtaConfigItem>();
        Cursor cursor = null;
        try {

            cursor = db.query(APP_CONFIG_TABLE, new String[] { "name",
                    "value" , "use_default" }, null, null,
                    null, null, null);
            if (cursor.moveToFirst()) {
                String name;
                String value;
                boolean useDefault;
                do {
                    name = cursor.getString(0);
                    value = cursor.getString(1);
                    useDefault = (cursor.getInt(2) == 1) ? true : false;
                    paraList.add(new OtaConfigItem(name, value, useDefault));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        return paraList;
    }  



    /**
     * Null when the reserved last-update row is missing; otherwise the row is fetched a second
     * time to read its value.
     */
    String getOtaConfigLastUpdate() {
        String ret = null ;
        OtaConfigItem item = getAppConfigPara(APP_CONFIG_LAST_UPDATE_NAME );
        if (item != null) {
            ret = getAppConfigPara(APP_CONFIG_LAST_UPDATE_NAME ).getValue();
        }
        return ret;
    }

    /**
     * Stores lastUpdate under the reserved name with use_default true, inserting or updating
     * through addAppConfigPara.
     */
    void updateOtaConfigLastUpdate(String lastUpdate) {
        OtaConfigItem item = new OtaConfigItem(APP_CONFIG_LAST_UPDATE_NAME, lastUpdate, true);
        addAppConfigPara(item);
    }    
    
    /**
     * Drops and recreates appconfig, which discards every parameter and the last-update marker.
     * Errors are printed and ignored.
     */
    void recreateOtaConfig() {
        if(isDbReadyToUse()) {
            try {
                db.execSQL("drop table appconfig;");
                db.execSQL(APP_CONFIG_CREATE);  
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    

    /**
     * Stores an icon after deleting its group. The group prefix ends at the last '=', otherwise
     * the last '_', otherwise the second-to-last '/'. Example: "logo_v2.png" has '_' at 4, so all
     * names like "logo_%" are deleted before insertion.
     */
    void addIcon(String iconName,byte[] iconData) {
        if(isDbReadyToUse()) {
            
            int pos = iconName.lastIndexOf('=');
            if(pos == -1) {
                pos = iconName.lastIndexOf('_'); 
            }
            // The '/' search runs twice on a shrinking prefix. "a/b/c.png" ends with pos 1, giving
            // the prefix "a/". "a/c.png" ends with pos -1, so nothing is deleted.
            if(pos == -1) {
                String imagePrefix = iconName;
                for(int i=0;i<2;i++) {
                    pos = imagePrefix.lastIndexOf('/');
                    if(pos != -1) {
                        imagePrefix = imagePrefix.substring(0, pos);
                    }
                }
            }
            if(pos != -1) {

                List<MascDbWhereStatement> whereClause = new ArrayList<MascDbWhereStatement>();
                whereClause.add(new MascDbWhereStatement("icon_name like '",iconName.substring(0, pos+1),"%'" ));
                mDbOperationWrapper.delete(ICON_TABLE, whereClause, null);
            }
            // When a prefix delete ran, it also removed any row with this exact name, since the
            // prefix starts that name. So the update branch is reached only when no prefix was
            // found.
            List<MascDbWhereStatement> select = new ArrayList<MascDbWhereStatement>();
            select.add(new MascDbWhereStatement("icon_name='", iconName,"'" ));
            Cursor cursor = mDbOperationWrapper.query(false, ICON_TABLE, new String[] {
                "icon_data" }, select, null, null, null, "rowid",null); 
            
            
            try {

                ContentValues args = new ContentValues();
                args.put("icon_name", iconName);
                args.put("icon_data", iconData);

                if (cursor.getCount() > 0) {

                    List<MascDbWhereStatement> update = new ArrayList<MascDbWhereStatement>();
                    update.add(new MascDbWhereStatement("icon_name='",iconName,"'" ));                     

                    mDbOperationWrapper.update(ICON_TABLE, args, update, null, mColumnsExcludedFromEncryption); 
                    
                    
                } else {
                    mDbOperationWrapper.insert(ICON_TABLE, null, args, mColumnsExcludedFromEncryption);
                }
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        
        }
    } 
    
    /**
     * Deletes every icon whose name starts with prefix. A null or empty prefix is ignored, so it
     * can never match all rows.
     */
    void deleteIcon(String prefix) {
        if((isDbReadyToUse()) && (prefix != null) && (!prefix.equals(""))) {
            List<MascDbWhereStatement> whereClause = new ArrayList<MascDbWhereStatement>();
            whereClause.add(new MascDbWhereStatement("icon_name in (select icon_name from icon where icon_name like '",prefix,"%')" ));
            
            mDbOperationWrapper.delete(ICON_TABLE, whereClause, null); 
        }
    } 
        
    /**
     * True when at least one icon row has exactly this name; false when none does or the database
     * is closed.
     */
    boolean isIconExists(String iconName) {
        
        boolean rtn = false;
        
        if(isDbReadyToUse()) {
            List<MascDbWhereStatement> select = new ArrayList<MascDbWhereStatement>();
            select.add(new MascDbWhereStatement("icon_name='", iconName,"'" ));
            Cursor cursor = mDbOperationWrapper.query(false, ICON_TABLE, new String[] {
                "icon_name" }, select, null, null, null, "rowid",null); 
            MascDbCursorWrapper wrapper = new MascDbCursorWrapper(cursor,getEncryptionKey(mPasswd));
            try {
                if (wrapper.moveToFirst()) {
                    rtn = true;
                }
            } finally {
                try {
                    wrapper.close();
                } catch (Exception e) {
                }
            }
        }
        
        return rtn;
    }
    
    /**
     * Returns the first matching icon's bytes by rowid order, or null when none exists or the
     * database is closed.
     */
    byte[] getIcon(String iconName) {
        
        byte[] iconData = null;
        
        if(isDbReadyToUse()) {
            List<MascDbWhereStatement> select = new ArrayList<MascDbWhereStatement>();
            select.add(new MascDbWhereStatement("icon_name='", iconName,"'"));
           
            Cursor cursor = mDbOperationWrapper.query(false, ICON_TABLE, new String[] {
                "icon_data" }, select, null, null, null, "rowid",null); 
            MascDbCursorWrapper wrapper = new MascDbCursorWrapper(cursor,getEncryptionKey(mPasswd));
            try {
                if (wrapper.moveToFirst()) {
                    iconData = wrapper.getBlob(0);
                }
            } finally {
                try {
                    wrapper.close();
                } catch (Exception e) {
                }
            }
        }
        
        return iconData;
    }    
    
    
    /**
     * Returns all icon names in rowid order. With zero rows the loop does not run, so the
     * unchecked moveToFirst is harmless.
     */
    ArrayList<String> getAllIconNames() {
        if(!isDbReadyToUse()) {
            return new ArrayList<String>();
        }
        
        ArrayList<String> result = new ArrayList<String>();

        Cursor cursor = db.query(ICON_TABLE, new String[] {
                "icon_name" }, null, null, null, null,"rowid");

        MascDbCursorWrapper c = new MascDbCursorWrapper(cursor,getEncryptionKey(mPasswd));
        try {
            int numRows = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < numRows; i++) {
                result.add(c.getString(0));
                c.moveToNext();
            }
        } finally {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
        return result;
    } 
    
    

    /**
     * Same group-replace logic as addIcon, applied to the file table: names before the last '=',
     * '_' or second-to-last '/' are deleted first, then the file is inserted or updated.
     */
    void addFile(String fileName,byte[] fileData) {
        if(isDbReadyToUse()) {
            int pos = fileName.lastIndexOf('=');
            if(pos == -1) {
                pos = fileName.lastIndexOf('_'); 
            }
            if(pos == -1) {
                String filePrefix = fileName;
                for(int i=0;i<2;i++) {
                    pos = filePrefix.lastIndexOf('/');
                    if(pos != -1) {
                        filePrefix = filePrefix.substring(0, pos);
                    }
                }
            }
            if(pos != -1) {
                List<MascDbWhereStatement> whereClause = new ArrayList<MascDbWhereStatement>();
                whereClause.add(new MascDbWhereStatement("file_name like '",fileName.substring(0, pos+1),"%'" ));
                mDbOperationWrapper.delete(FILE_TABLE, whereClause, null);
                
            }
            List<MascDbWhereStatement> select = new ArrayList<MascDbWhereStatement>();
            select.add(new MascDbWhereStatement("file_name='", fileName,"'" ));
            Cursor cursor = mDbOperationWrapper.query(false, FILE_TABLE, new String[] {
                "file_data" }, select, null, null, null, "rowid",null); 
            
            MascDbCursorWrapper c = new MascDbCursorWrapper(cursor,getEncryptionKey(mPasswd));
            try {
                
                ContentValues args = new ContentValues();
                args.put("file_name", fileName);
                args.put("file_data", fileData);

                if (c.getCount() > 0) {
                    
                    List<MascDbWhereStatement> update = new ArrayList<MascDbWhereStatement>();
                    update.add(new MascDbWhereStatement("file_name='",fileName,"'" ));
                    mDbOperationWrapper.update(FILE_TABLE, args, update, null,mColumnsExcludedFromEncryption);
                    
                } else {
                    mDbOperationWrapper.insert(FILE_TABLE, null, args, mColumnsExcludedFromEncryption);
                }
            } finally {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }        
        }
    }

    /**
     * Deletes files whose names start with prefix. A null or empty prefix is ignored.
     */
    void deleteFile(String prefix) {
        if((isDbReadyToUse()) && (prefix != null) && (!prefix.equals(""))) {
            List<MascDbWhereStatement> whereClause = new ArrayList<MascDbWhereStatement>();
            whereClause.add(new MascDbWhereStatement("file_name in (select file_name from file where file_name like '",prefix,"%')" ));
            mDbOperationWrapper.delete(FILE_TABLE, whereClause, null); 
        }
    }

    /**
     * Returns the first matching file's bytes by rowid order, or null.
     */
    byte[] getFile(String fileName) {
        byte[] fileData = null;
        if(isDbReadyToUse()) {
            List<MascDbWhereStatement> select = new ArrayList<MascDbWhereStatement>();
            select.add(new MascDbWhereStatement("file_name='", fileName,"'" ));
            
            Cursor cursor = mDbOperationWrapper.query(false, FILE_TABLE, new String[] {
                "file_data" }, select, null, null, null, "rowid",null);
                        
            MascDbCursorWrapper wrapper = new MascDbCursorWrapper(cursor,getEncryptionKey(mPasswd));
            try {
                if (wrapper.moveToFirst()) {
                    fileData = wrapper.getBlob(0);
                }
            } finally {
                try {
                    wrapper.close();
                } catch (Exception e) {
                }
            }
        }
        return fileData;

    }
    
    /**
     * False when the database is closed or no row has this key, otherwise true.
     */
    boolean isCustomerDataExists(String pKey) throws DvException {
        boolean rtn = true;
        
        if (isDbReadyToUse()) {
            

            List<MascDbWhereStatement> whereClause = new ArrayList<MascDbWhereStatement>();
            whereClause.add(new MascDbWhereStatement("key='",pKey,"'" ));
            Cursor cursor = mDbOperationWrapper.query(true, CUSTOMER_TABLE, new String[] { "key" }, whereClause, null, null, null, null, null);

            try {
                
                if (!cursor.moveToFirst()) {
                    rtn = false;
                }
                                                   
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        } else {
             rtn = false;
        }

        return rtn;
        
    }
    
    /**
     * Loads a customer record by key and decrypts data with AES using SECRET + pass, whatever any
     * token flag says. Returns null when nothing matches. The cursor wrapper's key comes from
     * mPasswd, not from pass.
     */
    CustomerData getCustomerData(String pKey,String pass) throws DvException {
        
        CustomerData customerData = null;
        
        if (isDbReadyToUse()) {
            
            List<MascDbWhereStatement> whereClause = new ArrayList<MascDbWhereStatement>();
            whereClause.add(new MascDbWhereStatement("key='",pKey,"'" ));
            Cursor c = mDbOperationWrapper.query(true, CUSTOMER_TABLE, new String[] {
                "rowid","key","data","created_time","modified_time","accessed_time"}, whereClause,
                    null, null, null, null, null);
            MascDbCursorWrapper cursor = new MascDbCursorWrapper(c,getEncryptionKey(mPasswd));
            try {
                if (cursor.moveToFirst()) {
                    customerData = new CustomerData();
                    customerData.rowid = cursor.getInt(0);
                    customerData.key = cursor.getString(1);
                    String encData = cursor.getString(2,true);
                    customerData.created = cursor.getLong(3);
                    customerData.modified = cursor.getLong(4);
                    customerData.accessed = cursor.getLong(5); 
                    
                    String secret = SECRET;
                    secret += pass;
                    byte[] decoded = Base64.decode(encData);
                    AesPkcs5Crypto aes = new AesPkcs5Crypto(secret);
                    customerData.data = aes.decrypt(decoded);
                    
                }
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }

        }


        return customerData;
    }
    
    /**
     * Overwrites the row with the matching key, re-encrypting data with SECRET + pass. rowid is
     * not written, so the row keeps its identity.
     */
    void updateCustomerData(CustomerData pCustomerData,String pass) {
        
        if (isDbReadyToUse()) {
                    
            ContentValues updateValues = new ContentValues();
            
            updateValues.put("key", pCustomerData.key);
            updateValues.put("created_time", pCustomerData.created);
            updateValues.put("modified_time", pCustomerData.modified);
            updateValues.put("accessed_time", pCustomerData.accessed);

            String secret = SECRET;
            secret += pass;
            AesPkcs5Crypto aesCrypto = new AesPkcs5Crypto(secret);
            byte[] encodedData = aesCrypto.encrypt(pCustomerData.data);
            updateValues.put("data", new String(Base64.encode(encodedData)));
                    
            List<MascDbWhereStatement> whereClause = new ArrayList<MascDbWhereStatement>();
            whereClause.add(new MascDbWhereStatement("key='",pCustomerData.key, "'" ));
            mDbOperationWrapper.update(CUSTOMER_TABLE, updateValues, whereClause, null,mColumnsExcludedFromEncryption); 
            
        }
   

    }
    
    /**
     * Inserts a new record with data encrypted as in updateCustomerData. Nothing here checks for
     * an existing key; callers can use isCustomerDataExists first.
     */
    void insertCustomerData(CustomerData pCustomerData,String pass) {
        if (isDbReadyToUse()) {
                    
            ContentValues initialValues = new ContentValues();
            
            initialValues.put("key", pCustomerData.key);
            initialValues.put("created_time", pCustomerData.created);
            initialValues.put("modified_time", pCustomerData.modified);
            initialValues.put("accessed_time", pCustomerData.accessed);

            String secret = SECRET;
            secret += pass;
            AesPkcs5Crypto aesCrypto = new AesPkcs5Crypto(secret);
            byte[] encodedData = aesCrypto.encrypt(pCustomerData.data);
            initialValues.put("data", new String(Base64.encode(encodedData)));
                    
            mDbOperationWrapper.insert(CUSTOMER_TABLE, null, initialValues,mColumnsExcludedFromEncryption);            
            
        }
 
        
    }
    
    /**
     * Removes the rows with this key.
     */
    void deleteCustomerData(String pKey) {
        if (isDbReadyToUse()) {

            List<MascDbWhereStatement> whereClause = new ArrayList<MascDbWhereStatement>();
            whereClause.add(new MascDbWhereStatement("key='",pKey, "'" ));
            mDbOperationWrapper.delete(CUSTOMER_TABLE, whereClause, null);

        }
    }

    String getPasswd() {
        return mPasswd;
    }

    /**
     * Clears the in-memory password.
     */
    void resetPasswd() {
        mPasswd = "";
    }

    /**
     * Sets the password used for cursor and wrapper keys without touching the stored hash or
     * running a migration.
     */
    void setPasswd(String passwd) {
        mPasswd = passwd;
    }



    /**
     * Packs a token's password flag, type and time step into the long stored in pwdflag and
     * unpacks it again.
     */
    static class TokenFlag {
        boolean _needPwd;
        byte _type;
        int _timestep;
        TokenFlag(boolean needPwd, byte type, int timestep) {
            _needPwd = needPwd;
            _type = type;
            _timestep = timestep;
        }

        /**
         * Bit 0 is needPwd, bits 1 and up are type, and bits 16 and up are timestep. Example:
         * true, type 2, timestep 30 gives 1 | 4 | 1966080 = 1966085.
         */
        long toLong() {
            long ret = 0L;
            ret |= _needPwd ? 1L : 0L;
            ret |= (long)(_type << 1);
            ret |= (_timestep << 16);
            return ret;
        }

        /**
         * Reverses toLong, keeping 3 bits of type and 16 bits of timestep. Example: 1966085 yields
         * needPwd true, (983042 & 7) = 2 and (1966085 >> 16) = 30.
         */
        TokenFlag(long data) {
            _needPwd = ((data & 0x1) != 0);
            _type = (byte)((data >> 1) & 0x7);
            _timestep = (int)((data >> 16) & 0xFFFF);
        }
    }


}
