package net.sqlcipher;

/**
 * Stand-in for SQLCipher's SQLException (see database/SQLiteDatabase): the unchecked error type
 * the app catches around its queries.
 */
public class SQLException extends RuntimeException {
    public SQLException() {
    }

    public SQLException(String message) {
        super(message);
    }
}
