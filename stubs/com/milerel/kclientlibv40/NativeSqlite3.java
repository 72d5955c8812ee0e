// Stand-in for the native SQLite library (SQLite with keys) behind NativeSqlite3, which no
// registry serves. It hands the work on to the host's SQLite engine (android.database.sqlite)
// under the same C-style calls and result codes. It has no cipher: a plain database opens with
// any key, and a file that isn't a plain SQLite database fails as a wrong key does.
package com.milerel.kclientlibv40;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class NativeSqlite3 {

    static final int SQLITE_OK = 0;
    static final int SQLITE_ERROR = 1;
    static final int SQLITE_CANTOPEN = 14;
    static final int SQLITE_MISUSE = 21;
    static final int SQLITE_NOTADB = 26;
    static final int SQLITE_DONE = 101;

    /** An open connection: the file and, once keyed, the host's database object. */
    static class Connection {
        String path;
        SQLiteDatabase db;
        String error = "";
    }

    /** A copy between two connections, made by sqlite3BackupStep. */
    static class Backup {
        Connection dest, src;
        String destName, srcName;
        int pageCount, remaining;
        int result = SQLITE_OK;
    }

    private static final Map<Long, Object> handles = new HashMap<>();
    private static long lastHandle;

    private static synchronized long register(Object o) {
        handles.put(++lastHandle, o);
        return lastHandle;
    }

    static synchronized Connection connection(long handle) {
        Object o = handles.get(handle);
        return (o instanceof Connection) ? (Connection) o : null;
    }

    private static synchronized Backup backup(long handle) {
        Object o = handles.get(handle);
        return (o instanceof Backup) ? (Backup) o : null;
    }

    /**
     * Only checks that the folder exists; the file itself is opened by sqlite3Key. On failure the
     * handle is 0, unlike sqlite3_open, which still hands out a connection that has to be closed.
     */
    static int sqlite3Open(String path, long[] handle) {
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent == null || !parent.isDirectory()) {
            handle[0] = 0;
            return SQLITE_CANTOPEN;
        }
        Connection c = new Connection();
        c.path = path;
        handle[0] = register(c);
        return SQLITE_OK;
    }

    /** A new or empty file, or one with the plain SQLite header, can be read without a cipher. */
    private static boolean isPlain(String path) {
        File f = new File(path);
        if (!f.exists() || f.length() == 0) {
            return true;
        }
        byte[] header = new byte[16];
        try (InputStream in = new FileInputStream(f)) {
            return in.read(header) == 16 && new String(header, "ISO-8859-1").equals("SQLite format 3\0");
        } catch (IOException e) {
            return false;
        }
    }

    static int sqlite3Key(long handle, String key) {
        Connection c = connection(handle);
        if (c == null) {
            return SQLITE_ERROR;
        }
        if (!isPlain(c.path)) {
            c.error = "file is not a database";
            return SQLITE_NOTADB;
        }
        try {
            if (c.db == null) {
                c.db = SQLiteDatabase.openDatabase(c.path, null,
                        SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS,
                        db -> { });
            }
            return SQLITE_OK;
        } catch (RuntimeException e) {
            c.error = e.getMessage();
            return SQLITE_CANTOPEN;
        }
    }

    /** Whether a statement gives rows back (a query) or only runs (anything else). */
    private static boolean returnsRows(String sql) {
        switch (DatabaseUtils.getSqlStatementType(sql)) {
            case DatabaseUtils.STATEMENT_SELECT:
            case DatabaseUtils.STATEMENT_PRAGMA:
                return true;
            case DatabaseUtils.STATEMENT_OTHER:
                String head = sql.trim().toUpperCase();
                return head.startsWith("WITH") || head.startsWith("VALUES") || head.startsWith("EXPLAIN");
            default:
                return false;
        }
    }

    /**
     * Runs one statement, as sqlite3_get_table does: the rows it gives back go to table[0] (NULL
     * values as null) and their column count to columns[0]. With asQuery it is read as a query
     * whatever its first word is; args are the values of its '?' parameters, or null.
     */
    static int sqlite3GetTable(long handle, String sql, boolean asQuery, String[] args, String[][][] table, int[] columns) {
        Connection c = connection(handle);
        table[0] = new String[0][];
        columns[0] = 0;
        // Statements fail with SQLITE_MISUSE until sqlite3Key or sqlite3KeyPrj has opened the
        // file, whereas the SQLite library runs them on a plain database with no key.
        if (c == null || c.db == null) {
            return SQLITE_MISUSE;
        }
        try {
            if (asQuery || returnsRows(sql)) {
                try (Cursor cursor = c.db.rawQuery(sql, args)) {
                    int n = cursor.getColumnCount();
                    String[][] rows = new String[cursor.getCount()][];
                    for (int r = 0; cursor.moveToNext(); r++) {
                        rows[r] = new String[n];
                        for (int i = 0; i < n; i++) {
                            int type = cursor.getType(i);
                            rows[r][i] = (type == Cursor.FIELD_TYPE_NULL) ? null
                                    : (type == Cursor.FIELD_TYPE_BLOB) ? new String(cursor.getBlob(i), "ISO-8859-1")
                                    : cursor.getString(i);
                        }
                    }
                    table[0] = rows;
                    columns[0] = n;
                }
            } else if (args == null) {
                c.db.execSQL(sql);
            } else {
                c.db.execSQL(sql, args);
            }
            c.error = "";
            return SQLITE_OK;
        } catch (RuntimeException | java.io.UnsupportedEncodingException e) {
            c.error = e.getMessage();
            return SQLITE_ERROR;
        }
    }

    static String sqlite3Errmsg(long handle) {
        Connection c = connection(handle);
        return (c == null) ? "bad database handle" : c.error;
    }

    /** True while no transaction is open. */
    static boolean sqlite3GetAutocommit(long handle) {
        Connection c = connection(handle);
        return c == null || c.db == null || !c.db.inTransaction();
    }

    static int sqlite3KeyPrj(long handle) {
        return sqlite3Key(handle, "");
    }

    /** Without a cipher a database can't be given a key; removing one (an empty key) is a no-op. */
    static int sqlite3Rekey(long handle, String key) {
        Connection c = connection(handle);
        if (c == null || c.db == null) {
            return SQLITE_ERROR;
        }
        if (key != null && !key.isEmpty()) {
            c.error = "encryption is not available";
            return SQLITE_ERROR;
        }
        return SQLITE_OK;
    }

    static int sqlite3Close(long handle) {
        Connection c;
        synchronized (NativeSqlite3.class) {
            c = connection(handle);
            handles.remove(handle);
        }
        if (c != null && c.db != null) {
            c.db.close();
            c.db = null;
        }
        return SQLITE_OK;
    }

    static int sqlite3BusyTimeout(long handle, int ms) {
        Connection c = connection(handle);
        // Gives SQLITE_ERROR before sqlite3Key has opened the file, whereas sqlite3_busy_timeout
        // in the SQLite library accepts any open connection.
        if (c == null || c.db == null) {
            return SQLITE_ERROR;
        }
        try (Cursor cursor = c.db.rawQuery("PRAGMA busy_timeout = " + ms, null)) {
            cursor.moveToFirst();
        }
        return SQLITE_OK;
    }

    /** The project's own SQL functions live in the native library; the host's engine has none to add. */
    static boolean RegisterUserFunctions(long handle) {
        Connection c = connection(handle);
        return c != null && c.db != null;
    }

    private static int pageCount(Connection c, String name) {
        try (Cursor cursor = c.db.rawQuery("PRAGMA \"" + name + "\".page_count", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    static long sqlite3BackupInit(long destHandle, String destName, long srcHandle, String srcName) {
        Backup b = new Backup();
        b.dest = connection(destHandle);
        b.src = connection(srcHandle);
        if (b.dest == null || b.src == null || b.dest.db == null || b.src.db == null) {
            return 0;
        }
        b.destName = destName;
        b.srcName = srcName;
        try {
            b.pageCount = pageCount(b.src, srcName);
        } catch (RuntimeException e) {
            b.dest.error = e.getMessage();
            return 0;
        }
        b.remaining = b.pageCount;
        return register(b);
    }

    /** The file that holds database `name` of a connection. */
    private static String fileOf(Connection c, String name) {
        try (Cursor cursor = c.db.rawQuery("PRAGMA database_list", null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(1).equalsIgnoreCase(name)) {
                    return cursor.getString(2);
                }
            }
        }
        return null;
    }

    /**
     * Copies the whole source database in one step: on the destination connection the source
     * file is attached, every schema object of the destination database is dropped, and the
     * source's tables (with their rows), indexes, views and triggers are created again.
     */
    static int sqlite3BackupStep(long handle, int pages) {
        // pages is ignored and everything is copied in one call, unlike sqlite3_backup_step, which
        // copies at most pages pages per call, or all of them when pages is negative.
        Backup b = backup(handle);
        if (b == null) {
            return SQLITE_ERROR;
        }
        if (b.result != SQLITE_OK) {
            return b.result;
        }
        SQLiteDatabase db = b.dest.db;
        String srcFile = fileOf(b.src, b.srcName);
        if (srcFile == null || srcFile.isEmpty()) {
            b.dest.error = "source database has no file";
            return b.result = SQLITE_ERROR;
        }
        String dest = "\"" + b.destName + "\"";
        try {
            db.execSQL("ATTACH DATABASE ? AS kbackup_src", new Object[]{srcFile});
            try {
                db.beginTransaction();
                try {
                    String[][] old = objects(db, dest);
                    for (String[] o : old) {
                        if (o[0].equals("table") || o[0].equals("view")) {
                            db.execSQL("DROP " + o[0].toUpperCase() + " IF EXISTS " + dest + ".\"" + o[1] + "\"");
                        }
                    }
                    String[][] objs = objects(db, "kbackup_src");
                    for (String[] o : objs) {
                        if (o[0].equals("table")) {
                            db.execSQL(inSchema(o[2], o[0], dest));
                            db.execSQL("INSERT INTO " + dest + ".\"" + o[1] + "\" SELECT * FROM kbackup_src.\"" + o[1] + "\"");
                        }
                    }
                    for (String[] o : objs) {
                        if (!o[0].equals("table")) {
                            db.execSQL(inSchema(o[2], o[0], dest));
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                db.execSQL("DETACH DATABASE kbackup_src");
            }
        } catch (RuntimeException e) {
            b.dest.error = e.getMessage();
            return b.result = SQLITE_ERROR;
        }
        b.remaining = 0;
        return b.result = SQLITE_DONE;
    }

    /** type, name and sql of a schema's objects, tables first, internal ones left out. */
    private static String[][] objects(SQLiteDatabase db, String schema) {
        try (Cursor c = db.rawQuery("SELECT type, name, sql FROM " + schema + ".sqlite_master"
                + " WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%'"
                + " ORDER BY CASE type WHEN 'table' THEN 0 WHEN 'index' THEN 1 WHEN 'view' THEN 2 ELSE 3 END", null)) {
            String[][] out = new String[c.getCount()][];
            for (int i = 0; c.moveToNext(); i++) {
                out[i] = new String[]{c.getString(0), c.getString(1), c.getString(2)};
            }
            return out;
        }
    }

    /** The CREATE statement of an object, made to create it in the given schema. */
    private static String inSchema(String sql, String type, String schema) {
        String head = "CREATE " + type.toUpperCase();
        int at = sql.toUpperCase().indexOf(type.toUpperCase()) + type.length();
        if (type.equals("index") && sql.toUpperCase().startsWith("CREATE UNIQUE")) {
            head = "CREATE UNIQUE INDEX";
        }
        String rest = sql.substring(at).trim();
        if (rest.toUpperCase().startsWith("IF NOT EXISTS")) {
            rest = rest.substring(13).trim();
        }
        return head + " " + schema + "." + rest;
    }

    static int sqlite3BackupPagecount(long handle) {
        Backup b = backup(handle);
        return b == null ? 0 : b.pageCount;
    }

    static int sqlite3BackupRemaining(long handle) {
        Backup b = backup(handle);
        return b == null ? 0 : b.remaining;
    }

    static int sqlite3BackupFinish(long handle) {
        Backup b;
        synchronized (NativeSqlite3.class) {
            b = backup(handle);
            handles.remove(handle);
        }
        return (b == null || b.result == SQLITE_ERROR) ? SQLITE_ERROR : SQLITE_OK;
    }
}
