package com.milerel.kclientlibv40;

import java.io.File;

/**
 * Object to hold a connection to a database.
 */
public class DbConnection {

    public String label = "";
    
    /**
     * Path to the file where the database resides.
     */
    String path = "";
    
    /**
     * True if the database is verified when it is opened.
     */
    public boolean checkOnOpen = false;
    
    /**
     * True once the connection is open.
     */
    boolean open = false;

    /**
     * Native handle of the SQLite database connection.
     */
    long[] handle = new long[1];
    
    public boolean enabled = true;
    
    /**
     * Password to be used to open the database.
     */
    String password = "";
    
    /**
     * Length of time (milliseconds) to wait when the database is locked.
     */
    int busyTimeout = 1000;
    
    /**
     * True if the built-in project key is to be used instead of the password.
     */
    boolean useProjectKey = false;
    
    /**
     * Set to stop a running copy into a database file.
     */
    volatile boolean cancelled;
    
    /**
     * True to query the backup progress while copying.
     */
    volatile boolean reportProgress;
    
    /**
     * Copy a database between this connection and a database file.
     *
     * @param dbName Name of the database in this connection ("main" if empty).
     *
     * @param newPath Path of the database file.
     *
     * @param lowPriority True to copy 2 pages per step with longer pauses,
     * false to copy 100 pages per step.
     *
     * @param asynchronous True to copy the file into this connection, false to
     * copy this connection into the file.
     *
     * @param usePwd True to use the provided password for the file instead
     * of the connection's password.
     *
     * @param pwd		Password for the file.
     *
     * @return True if successful.
     */
    boolean copyDatabase(String dbName, String newPath, boolean lowPriority,
                         boolean asynchronous, boolean usePwd, String pwd) {

        // Cleared at the start of every call, so a cancel requested before the copy begins has no
        // effect.
        cancelled = false;

        // One-element array so the native open call can hand back the file's handle.
        long[] pNewDb = new long[1];
        pNewDb[0] = 0;

        // Open the file database.
        if (NativeSqlite3.sqlite3Open(newPath, pNewDb) != 0) {
            // Closed even when the open fails, since the open call may still have stored a handle.
            NativeSqlite3.sqlite3Close(pNewDb[0]);
            return false;
        }

        // Key it.
        String _pwd = usePwd ? pwd : password;
        if (NativeSqlite3.sqlite3Key(pNewDb[0], _pwd) != 0) {
            NativeSqlite3.sqlite3Close(pNewDb[0]);
            return false;
        }

        String _dbName = dbName;
        if (_dbName.equals("")) {
            _dbName = "main";
        }

        // Create a backup object; the direction of the copy depends on asynchronous.
        long pBackup;
        // SQLite backup init takes the destination first. When asynchronous is true, this
        // connection is written from the file. Otherwise the file is written from this connection.
        if (asynchronous) {
            pBackup = NativeSqlite3.sqlite3BackupInit(handle[0], _dbName, pNewDb[0], "main");
        }
        else {
            pBackup = NativeSqlite3.sqlite3BackupInit(pNewDb[0], "main", handle[0], _dbName);
        }

        // Zero means no backup object was created. A file that was to be written is deleted so no
        // partial copy is left behind.
        if (pBackup == 0) {
            NativeSqlite3.sqlite3Close(pNewDb[0]);
            if (!asynchronous) {
                new File(newPath).delete();
            }

            return false;
        }

        // Perform the actual backup operation, a few pages at a time.
        int _result;
        // 2 pages per step for low priority and 100 otherwise. The loop below uses the same
        // counts.
        if (lowPriority) {
            _result = NativeSqlite3.sqlite3BackupStep(pBackup, 2);
        }
        else {
            _result = NativeSqlite3.sqlite3BackupStep(pBackup, 100);
        }

        // 0 = SQLITE_OK, 5 = SQLITE_BUSY, 6 = SQLITE_LOCKED
        while ((_result == 0) ||
               (_result == 5) ||
               (_result == 6)) {
                    
            // Only a copy into the file can be cancelled.
            if (!asynchronous && cancelled) {
                // Leaving here with a result of 0 takes the failure path below, which finishes the
                // backup and deletes the partial file.
                break;
            }

            // Pause between steps: 10 ms for low priority, 1 ms otherwise.
            if (lowPriority) {
                CUtil.sleepMillis(10);
            }
            else {
                CUtil.sleepMillis(1);
            }

            CUtil.wakeScreen(CDadosCarregados.m_androidMainActivity);

            if (reportProgress) {
                NativeSqlite3.sqlite3BackupPagecount(pBackup);
                NativeSqlite3.sqlite3BackupRemaining(pBackup);
            }

            if (lowPriority) {
                _result = NativeSqlite3.sqlite3BackupStep(pBackup, 2);
            }
            else {
                _result = NativeSqlite3.sqlite3BackupStep(pBackup, 100);
            }
        }

        // 101 = SQLITE_DONE
        if (_result != 101) {

            // Backup operation failed!
            NativeSqlite3.sqlite3BackupFinish(pBackup);
            NativeSqlite3.sqlite3Close(pNewDb[0]);

            if (!asynchronous) {
                new File(newPath).delete();
            }

            return false;
        }

        // Backup operation completed successfully - finish the backup operation.
        if (NativeSqlite3.sqlite3BackupFinish(pBackup) != 0) {
            NativeSqlite3.sqlite3Close(pNewDb[0]);
            if (!asynchronous) {
                new File(newPath).delete();
            }
            
            return false;
        }

        NativeSqlite3.sqlite3Close(pNewDb[0]);

        return true;
    }
    
    /**
     * Re-open a closed database.
     *
     * @return True if successful.
     */
    boolean reopen() {
      // Repeats the settings stored by the last open(), including any password set later by
      // changePassword().
      return open(path, password, busyTimeout, checkOnOpen, useProjectKey);
    }

    /**
     * Open a database.
     *
     * @param dbPath Path to the file where the database resides.
     *
     * @param pwd	Password to be used to access the database.
     *
     * @param busyTimeout	Length of time (milliseconds) to wait when attempting
     * to access a locked database.
     *
     * @param checkOnOpen  True to verify the database when it is opened.
     *
     * @param useProjectKey True to use the built-in project key,
     * instead of the provided password, to decrypt the database.
     *
     * @return True if successful.
     */
    public boolean open(String dbPath, String pwd, int busyTimeout, boolean checkOnOpen,
                        boolean useProjectKey) {

        // Any connection already held is released first. close() does nothing when the connection
        // is not open.
        close();

        // These are stored before opening is tried, so a failed open still changes what reopen()
        // uses. checkOnOpen is stored only once keying succeeds.
        path = dbPath;
        password = pwd;
        this.busyTimeout = busyTimeout;
        this.useProjectKey = useProjectKey;

        // Attempt to open the connection now.
        if (NativeSqlite3.sqlite3Open(dbPath, handle) != 0) {
            // Failed to open database.
            open = false;
            return false;
        }

        // If the database is protected, set its key.
        int ret = useProjectKey ?
                    NativeSqlite3.sqlite3KeyPrj(handle[0]) :
                    NativeSqlite3.sqlite3Key(handle[0], pwd);

        if (ret != 0) {
            // Closed directly because open is still false here, and close() would return without
            // releasing the handle.
            NativeSqlite3.sqlite3Close(handle[0]);
            open = false;
            return false;
        }

        // Database is open.
        open = true;

        DbQuery query = new DbQuery(this);
        // The temp directory is set before the verify query runs.
        query.execute("PRAGMA temp_store_directory = '" + CDadosCarregados.dataPath + "'");

        this.checkOnOpen = checkOnOpen;
        if (checkOnOpen) {
          // close() runs with open already true, so the native handle is released.
          if (!query.verify()) {
            query.close();
            close();
            return false;
          }
        }

        // Set the busy timeout.
        NativeSqlite3.sqlite3BusyTimeout(handle[0], busyTimeout);

        query.close();

        if (!NativeSqlite3.RegisterUserFunctions(handle[0])) {
            close();
            return false;
        }
        
        return true;
    }

    /**
     * Close the database.
     *
     * @return True if successful.
     */
    public boolean close() {

        // Closing an already closed connection returns true without doing anything. open() relies
        // on this when it calls close() first.
        if (!open) {
            return true;
        }

        if (checkOnOpen) {
            DbQuery query = new DbQuery(this);
            query.flush();
            query.close();
        }
        
        NativeSqlite3.sqlite3Close(handle[0]);
        open = false;
        return true;
    }   // close

    /**
     * @return True if the connection is open.
     */
    boolean isOpen() {
      return open;
    }
    
    /**
     * Change the password used to access the database.
     *
     * @param pwd New password.
     *
     * @return True if successful.
     */
    boolean changePassword(String pwd) {
        // The stored password changes only after the rekey succeeds, so a failed rekey leaves
        // reopen() using the old password.
        if (NativeSqlite3.sqlite3Rekey(handle[0], pwd) != 0) {
            return false;
        }

        password = pwd;

        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Releases the native handle if the object is collected while still open.
            close();
        }
        finally {
            super.finalize();
        }
    }
}
