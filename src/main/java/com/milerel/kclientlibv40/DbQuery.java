package com.milerel.kclientlibv40;

/**
 * A query on a database connection: runs one SQL statement at a time and keeps the rows it
 * returns. After a statement the current position is before the first row: moveNext or moveFirst
 * reaches it. On failure the statement's error text is in error.
 */
public class DbQuery
{
    DbConnection connection;

    /**
     * Error text of the last statement that failed, "" after one that succeeded.
     */
    public String error = "";

    private String[][] rows = new String[0][];
    private int columnCount = 0;
    private int position = -1;

    public DbQuery(DbConnection connection) {
        this.connection = connection;
    }

    /**
     * Runs a statement. The rows it returns, if any, replace the previous ones.
     */
    public boolean execute(String sql) {
        return execute(sql, false);
    }

    /**
     * Runs a statement; with asQuery its rows are read back whatever its first word is.
     */
    public boolean execute(String sql, boolean asQuery) {
        return run(sql, asQuery, null);
    }

    /**
     * Runs a statement whose values are given apart, one for each '?' in it.
     */
    public boolean execute(String sql, String[] args) {
        return run(sql, false, args);
    }

    private boolean run(String sql, boolean asQuery, String[] args) {
        // Cleared before the open check, so a failed run never leaves the previous rows readable.
        rows = new String[0][];
        columnCount = 0;
        position = -1;
        if (connection == null || !connection.isOpen()) {
            error = "The database is not open!";
            return false;
        }
        // One-element arrays serve as out-parameters for the native call's table and column count.
        String[][][] table = new String[1][][];
        int[] columns = new int[1];
        // A nonzero result is a failure; its message is read from the same handle straight away.
        if (NativeSqlite3.sqlite3GetTable(connection.handle[0], sql, asQuery, args, table, columns) != 0) {
            error = NativeSqlite3.sqlite3Errmsg(connection.handle[0]);
            return false;
        }
        rows = table[0];
        columnCount = columns[0];
        error = "";
        return true;
    }

    public boolean moveFirst() {
        // Moves to 0 even with no rows; it returns false then, and isEof stays true.
        position = 0;
        return rows.length > 0;
    }

    public boolean moveNext() {
        // Stops at rows.length, one past the last row, so repeated calls keep returning false.
        if (position < rows.length) {
            position++;
        }
        return position < rows.length;
    }

    /**
     * Makes row i (0 for the first) the current one.
     */
    public boolean moveTo(int i) {
        if (i < 0 || i >= rows.length) {
            return false;
        }
        position = i;
        return true;
    }

    /** True past the last row, and when there is no row at all. */
    public boolean isEof() {
        // Before the first move position is -1, so isEof is false there unless there are no rows.
        return position >= rows.length || rows.length == 0;
    }

    /** True before the first row. */
    public boolean isBeginning() {
        return position < 0;
    }

    /**
     * Column i (0 for the first) of the current row as text; "" for NULL or past the end.
     */
    public String readString(int i) {
        if (position < 0 || position >= rows.length || i < 0 || i >= columnCount) {
            return "";
        }
        String value = rows[position][i];
        return (value == null) ? "" : value;
    }

    public int getRowCount() {
        return rows.length;
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Starts a transaction; a named one is a savepoint, so it can nest in an open transaction.
     */
    public boolean beginTransaction(String name) {
        // Double quotes in the name are doubled so it stays one quoted identifier: a"b gives
        // "a""b".
        return name.equals("") ? execute("Begin Transaction") : execute("Savepoint \"" + name.replace("\"", "\"\"") + "\"");
    }

    /**
     * Undoes a transaction; a named one is rolled back to its savepoint, which is then released.
     */
    public boolean rollback(String name) {
        if (name.equals("")) {
            return execute("Rollback Transaction");
        }
        String savepoint = "\"" + name.replace("\"", "\"\"") + "\"";
        // Rolling back to a savepoint leaves it open, so it is released after; the release is
        // skipped if the rollback fails.
        return execute("Rollback Transaction To Savepoint " + savepoint) && execute("Release Savepoint " + savepoint);
    }

    public boolean commit() {
        return commit("");
    }

    /**
     * Commits the open transaction, or releases a named savepoint into it; without an open
     * transaction there is nothing to commit.
     */
    public boolean commit(String name) {
        if (!name.equals("")) {
            return execute("Release Savepoint \"" + name.replace("\"", "\"\"") + "\"");
        }
        if (connection == null || !connection.isOpen()) {
            error = "The database is not open!";
            return false;
        }
        // In autocommit mode no transaction is open and SQLite rejects a Commit, so this counts as
        // success.
        if (NativeSqlite3.sqlite3GetAutocommit(connection.handle[0])) {
            error = "";
            return true;
        }
        return execute("Commit Transaction");
    }

    /**
     * Writes what the journal holds into the database file.
     */
    public boolean flush() {
        return execute("PRAGMA wal_checkpoint(FULL)");
    }

    /**
     * Checks the database's integrity.
     */
    public boolean verify() {
        if (!execute("PRAGMA quick_check")) {
            return false;
        }
        // quick_check returns a single row "ok" when it finds nothing; otherwise the first row's
        // text becomes the error.
        moveFirst();
        if (!readString(0).equalsIgnoreCase("ok")) {
            error = readString(0);
            return false;
        }
        return true;
    }

    public void close() {
        // Drops the rows only; the connection stays open.
        rows = new String[0][];
        columnCount = 0;
        position = -1;
    }
}
