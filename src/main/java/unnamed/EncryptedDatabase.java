/*
 * Wraps one SQLCipher database file opened with a password and gives synchronized helpers to
 * query, insert, update and run SQL. Callers build it with a path and password, call open, use the
 * helpers and then close. Every helper checks the shared database field and returns false, null or
 * nothing while it is null. Exceptions are printed and swallowed rather than thrown, so a failure
 * shows only as one of those default results.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class EncryptedDatabase {

    public static final String TAG = EncryptedDatabase.class.getSimpleName();
    private String dbPath;
    private String password;
    private SQLiteDatabase database;

    public EncryptedDatabase(String dbPath, String password) {
        this.dbPath = dbPath;
        this.password = password;
    }

    /**
     * Opens only when no handle is held yet, both path and password are non-empty and the path
     * names an existing regular file. Otherwise database stays null and later calls fall back to
     * their defaults.
     */
    public synchronized void open() {
        if (database == null) {
            try {
                if (!StringUtils.isEmpty(dbPath) && !StringUtils.isEmpty(password)) {
                    File file = new File(dbPath);
                    if (file.exists() && file.isFile()) {
                        database = SQLiteDatabase.openOrCreateDatabase(dbPath, password, null);
                    }
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks the name up in sqlite_master and is true only when at least one table row matches. The
     * cursor is closed in finally even if the query throws.
     */
    public synchronized boolean hasTable(String tablename) {
        boolean result = false;
        if (database != null) {
            Cursor cursor = null;
            try {
                cursor = rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='" + tablename
                        + "';");
                if (cursor.getCount() > 0) {
                    // table found
                    result = true;
                }

            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        }
        return result;
    }

    public synchronized boolean insert(String tableName, ContentValues values) {
        boolean result = false;
        try {
            if (database != null) {
                // SQLCipher insert returns the new row id, or -1 on failure, so a negative value
                // gives false.
                long inc = database.insert(tableName, null, values);
                result = inc >= 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public synchronized boolean update(String tableName, ContentValues values, String whereClause) {
        boolean result = false;
        try {
            if (database != null) {
                // update returns the number of rows changed. Zero also passes inc >= 0, so true
                // means the statement ran, not that a row matched.
                int inc = database.update(tableName, values, whereClause, null);
                result = inc >= 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public synchronized boolean execSql(String sql) {
        try {
            if (database != null) {
                database.execSQL(sql);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized void close() {
        try {
            if (database != null) {
                database.close();
                // Nulling the handle after closing lets open be called again on the same object.
                database = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no database is open or the query fails. The caller owns the returned
     * cursor and closes it.
     */
    public synchronized Cursor rawQuery(String sql) {
        Cursor cursor = null;
        try {
            if (database != null) {
                cursor = database.rawQuery(sql, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Reads the named column from the cursor's current row. A name that getColumnIndex cannot
     * find, or any read error, ends in null.
     */
    public synchronized String getColumnValue(Cursor cursor, String columnName) {
        String value = null;
        try {
            if (cursor != null) {
                value = cursor.getString(cursor.getColumnIndex(columnName));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

}
