/*
 * Turns plain create, read, update and delete calls into SQLiteDatabase calls that store values in
 * encrypted form once a key has been set. Writes pass their ContentValues through encrypt(), which
 * AES-encrypts each value not excluded by a per-call or constructor-wide column set; strings
 * become Base64 text and other values become blobs. Where clauses arrive as lists of
 * MascDbWhereStatement and are joined into one SQL string, with values encrypted the same way when
 * both the wrapper and the statement say the stored value is encrypted. setKey must be called
 * before any value is encrypted.
 */
package com.ralrador.android.client;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrador.android.client.dbmigration.MascDbMigratorHelper;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Set;

import org.bouncycastle.util.encoders.Base64;

/**
 * Wrapper used by the mASC programmer to perform CRUD operations on the db
 * without all the hassle that an AES encryption imply.
 * 
 */
public class MascDbOperationWrapper {

    /**
     * Single-byte charset used to turn ciphertext bytes into a String and back; it maps each byte
     * to exactly one char, so no byte is lost on the round trip.
     */
    private final String CHARSET_NAME = "ISO-8859-1";
    private final SQLiteDatabase mDb;
    private AesPkcs5Crypto mCrypto;
    /**
     * When true, where-values flagged as encrypted are encrypted before matching; the one-argument
     * constructor sets it to true.
     */
    private final boolean mDbContentAlreadyEncrypted;

    /**
     * Columns whose values are always written in plain form; may be null, which means no column is
     * excluded.
     */
    private final Set<String> mColsExcludedFromEncryption;

    /**
     * Stays null until setKey is called, and while it is null insert and update write values
     * unchanged.
     */
    private byte[] key;

    public MascDbOperationWrapper(SQLiteDatabase db) {
        this(db, true);
    }

    public MascDbOperationWrapper(SQLiteDatabase db, boolean contentAlreadyEnc) {
    	this(db, contentAlreadyEnc, null);
    }

    public MascDbOperationWrapper(SQLiteDatabase db, boolean contentAlreadyEnc, Set<String> colsExcludedFromEncryption) {
        mDb = db;
        mDbContentAlreadyEncrypted = contentAlreadyEnc;
        mColsExcludedFromEncryption = colsExcludedFromEncryption;
    }

    /**
     * Results come back as a raw Cursor, so encrypted columns have to be decrypted by the caller,
     * for example through MascDbCursorWrapper.
     */
    public Cursor query(boolean distinct, String table, String[] columns,
            List<MascDbWhereStatement> aSelection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        String selection = buildSelectionString(aSelection);
        return mDb.query(distinct, table, columns, selection,
                selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * An empty or null list yields a null where clause, which SQLiteDatabase.delete treats as
     * deleting every row of the table.
     */
    public int delete(String table,
            List<MascDbWhereStatement> aWhereClause, String[] whereArgs) {
        String whereClause = buildSelectionString(aWhereClause);
        return mDb.delete(table, whereClause, whereArgs);
    }

    public long insert(String table, String nullColumnHack,
            ContentValues values) {
    	return insert(table, nullColumnHack,values,null);
    }
    
    /**
     * noEncryptionCols adds to the constructor's excluded set for this call only; without a key
     * the values are inserted as given.
     */
    public long insert(String table, String nullColumnHack,
            ContentValues values, Set<String> noEncryptionCols) {
        ContentValues encryptedVal;
        if (keyProvided())
            encryptedVal = encrypt(values, noEncryptionCols);
        else
            encryptedVal = values;
        return mDb.insert(table, nullColumnHack, encryptedVal);
    }

    public int update(String table, ContentValues values,
            List<MascDbWhereStatement> aWhereClause, String whereArgs[]) {
        return update(table,values,aWhereClause,whereArgs, null);
    }
    
    /**
     * Same encryption rules as insert; only the SET values go through encrypt(), while where
     * values follow buildSelectionString.
     */
    public int update(String table, ContentValues values,
            List<MascDbWhereStatement> aWhereClause, String whereArgs[], Set<String> noEncryptionCols) {
        ContentValues encValues;
        if (keyProvided()){
            encValues = encrypt(values, noEncryptionCols);
        }else{
            encValues = values;
        }
        String whereClause = buildSelectionString(aWhereClause);
        return mDb.update(table, encValues, whereClause, whereArgs);
    }

    /**
     * Appends left, value and right of each statement with nothing in between, so the pieces must
     * carry their own operators, quotes and AND/OR. Example: left "name = '", value "O'Brien",
     * right "'" on a plain value gives name = 'O''Brien'. Returns null instead of an empty string
     * so no WHERE clause is sent.
     */
    private String buildSelectionString(List<MascDbWhereStatement> aSelection) {
        StringBuilder whereStatement = new StringBuilder();
        if (aSelection != null)
            for (MascDbWhereStatement statement : aSelection) {
                whereStatement.append(statement.getLeft());
                if (mDbContentAlreadyEncrypted
                        && statement.isValueEncryptedInDb()) {
                    // Encrypts and Base64-encodes the value exactly as encrypt() does for String
                    // columns, so the result can be compared with the stored text.
                    try {
                        byte[] plain = statement.getValueFromDb().getBytes(
                                CHARSET_NAME);
                        byte[] enc = mCrypto.encrypt(plain);
                        String tmp = new String(enc, CHARSET_NAME);
                        tmp = new String(Base64.encode(tmp
                                .getBytes(CHARSET_NAME)));
                        whereStatement.append(tmp);
                    } catch (UnsupportedEncodingException e) {
                    }
                } else {
                    // Doubling single quotes keeps the value inside its quoted literal; the Base64
                    // text from the other branch contains no quotes.
                    whereStatement.append(statement.getValueFromDb().replace("'", "''"));
                }
                whereStatement.append(statement.getRight());
            }
        return whereStatement.toString().isEmpty() ? null : whereStatement
                .toString();
    }

    /**
     * Builds a new ContentValues and leaves the caller's unchanged. Integer and Short are widened
     * to Long and Float to Double before conversion, so they share the Long and Double byte
     * formats; for excluded columns the widened value is stored plain. Encrypted non-string values
     * are stored as blobs. Values of a type not listed here are not copied into the result.
     */
    private ContentValues encrypt(ContentValues cv, Set<String> noEncryptionCols) {
        ContentValues ret = new ContentValues();
        Set<String> keys = cv.keySet();
        for (String key : keys) {
            Object o = cv.get(key);
            // Null stays SQL NULL and is never encrypted, whatever the exclusion sets say.
            if (o == null) {
                ret.putNull(key);
                continue;
            }
            if (o instanceof String) {
                String tmp = (String) o;
                // Do not encrypt if is forced by the caller or if the
                // encryption is globally disable for that column.
                if ((noEncryptionCols != null && noEncryptionCols.contains(key)) || this.isColumnGloballyExcludedFromEncryption(key)) {
                    ret.put(key, tmp);
                    continue;
                }
                byte[] bString = new byte[0];
                try {
                    // ISO-8859-1 is a charset every Java platform must support, so these catches
                    // are not expected to run.
                    bString = mCrypto.encrypt(tmp.getBytes(CHARSET_NAME));
                } catch (UnsupportedEncodingException e) {
                }
                try {
                    // Ciphertext bytes pass through an ISO-8859-1 String unchanged and are then
                    // Base64-encoded so they can live in a text column.
                    byte[] t = Base64.encode(new String(bString, CHARSET_NAME)
                            .getBytes(CHARSET_NAME));
                    String base64Encoded = new String(t, CHARSET_NAME);
                    ret.put(key, base64Encoded);
                } catch (UnsupportedEncodingException e) {
                }

            } else if (o instanceof Long) {
                // Do not encrypt if is forced by the caller or if the
                // encryption is globally disable for that column.
                if ((noEncryptionCols != null && noEncryptionCols.contains(key)) || this.isColumnGloballyExcludedFromEncryption(key)) {
                    ret.put(key, (Long) o);
                    continue;
                }
                // The number becomes bytes before AES encryption; MascDbCursorWrapper decodes such
                // blobs with ByteBuffer.getLong after decrypting them.
                byte[] value = MascDbMigratorHelper.longToBytes((Long) o);
                byte[] ready = mCrypto.encrypt(value);
                ret.put(key, ready);
            } else if (o instanceof Integer) {
                Long tmp = new Long(((Integer) o).intValue());
                // Do not encrypt if is forced by the caller or if the
                // encryption is globally disable for that column.
                if ((noEncryptionCols != null && noEncryptionCols.contains(key)) || this.isColumnGloballyExcludedFromEncryption(key)) {
                    ret.put(key, tmp);
                    continue;
                }
                byte[] value = MascDbMigratorHelper.longToBytes(tmp);
                byte[] ready = mCrypto.encrypt(value);
                ret.put(key, ready);
            } else if (o instanceof Short) {
                Long tmp = new Long(((Short) o).shortValue());
                // Do not encrypt if is forced by the caller or if the
                // encryption is globally disable for that column.
                if ((noEncryptionCols != null && noEncryptionCols.contains(key)) || this.isColumnGloballyExcludedFromEncryption(key)) {
                    ret.put(key, new Long(((Short) o).shortValue()));
                    continue;
                }
                byte[] value = MascDbMigratorHelper.longToBytes(tmp);
                byte[] ready = mCrypto.encrypt(value);
                ret.put(key, ready);
            } else if (o instanceof Byte) {
                // Do not encrypt if is forced by the caller or if the
                // encryption is globally disable for that column.
                if ((noEncryptionCols != null && noEncryptionCols.contains(key)) || this.isColumnGloballyExcludedFromEncryption(key)) {
                    ret.put(key, (Byte) o);
                    continue;
                }
                byte[] value = MascDbMigratorHelper.byteToBytes((Byte) o);
                byte[] ready = mCrypto.encrypt(value);
                ret.put(key, ready);
            } else if (o instanceof Double) {
                // Do not encrypt if is forced by the caller or if the
                // encryption is globally disable for that column.
                if ((noEncryptionCols != null && noEncryptionCols.contains(key)) || this.isColumnGloballyExcludedFromEncryption(key)) {
                    ret.put(key, (Double) o);
                    continue;
                }
                byte[] value = MascDbMigratorHelper.doubleToBytes((Double) o);
                byte[] ready = mCrypto.encrypt(value);
                ret.put(key, ready);
            } else if (o instanceof Float) {
                Double tmp = new Double(((Float) o).doubleValue());
                // Do not encrypt if is forced by the caller or if the
                // encryption is globally disable for that column.
                if ((noEncryptionCols != null && noEncryptionCols.contains(key)) || this.isColumnGloballyExcludedFromEncryption(key)) {
                    ret.put(key, tmp);
                    continue;
                }
                byte[] value = MascDbMigratorHelper.doubleToBytes(tmp);
                byte[] ready = mCrypto.encrypt(value);
                ret.put(key, ready);
            } else if (o instanceof Boolean) {
                // Do not encrypt if is forced by the caller or if the
                // encryption is globally disable for that column.
                if ((noEncryptionCols != null && noEncryptionCols.contains(key)) || this.isColumnGloballyExcludedFromEncryption(key)) {
                    ret.put(key, (Boolean) o);
                    continue;
                }
                byte[] value = MascDbMigratorHelper.booleanToBytes((Boolean) o);
                byte[] ready = mCrypto.encrypt(value);
                ret.put(key, ready);
            } else if (o instanceof byte[]) {
                // Do not encrypt if is forced by the caller or if the
                // encryption is globally disable for that column.
                if ((noEncryptionCols != null && noEncryptionCols.contains(key)) || this.isColumnGloballyExcludedFromEncryption(key)) {
                    byte[] value = (byte[]) o;
                    ret.put(key, value);
                    continue;
                }
                byte[] value = (byte[]) o;
                byte[] ready = mCrypto.encrypt(value);
                ret.put(key, ready);
            }
        }
        return ret;
    }
    
    public byte[] getKey() {
        return key;
    }

    /**
     * Creates a new cipher on each call; from then on insert, update and encrypted where values
     * use this key.
     */
    public void setKey(byte[] key) {
        this.key = key;
        mCrypto = new AesPkcs5Crypto(key);
    }
    
    /**
     * True only after setKey has stored a non-null key together with its cipher.
     */
    private boolean keyProvided() {
        return key != null && mCrypto != null;
    }
    
	/**
	 * Checks the set given to the constructor; a null set excludes nothing.
	 */
	private boolean isColumnGloballyExcludedFromEncryption(String key){
		return mColsExcludedFromEncryption != null && mColsExcludedFromEncryption.contains(key);
	}
    
}
