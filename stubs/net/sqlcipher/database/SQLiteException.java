// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException: the error SQLiteDatabase reports when a
// database cannot be opened (it wraps the platform's android.database.sqlite.SQLiteException).
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
