package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DbQueryTest {

    DbConnection db;
    File dir;

    @Before
    public void open() {
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        CDadosCarregados.dataPath = dir.getPath();
        db = new DbConnection();
        assertTrue(db.open(new File(dir, "test.db").getPath(), "", 1000, true, false));
        DbQuery q = new DbQuery(db);
        assertTrue(q.execute("Create Table T (K INT, V NTEXT)"));
        assertTrue(q.execute("Insert Into T Values (1, 'one'), (2, NULL), (3, 'three')"));
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void readsRowsToTheEnd() {
        DbQuery q = new DbQuery(db);
        assertTrue(q.execute("Select K, V From T Order By K"));
        assertEquals(3, q.getRowCount());
        assertEquals(2, q.getColumnCount());
        // a statement leaves the position before the first row
        assertTrue(q.isBeginning());
        assertFalse(q.isEof());
        assertEquals("", q.readString(1));
        assertTrue(q.moveNext());
        assertEquals("one", q.readString(1));
        assertTrue(q.moveNext());
        assertEquals("", q.readString(1)); // NULL reads as ""
        assertTrue(q.moveNext());
        assertFalse(q.moveNext());
        assertTrue(q.isEof());
        assertEquals("", q.readString(0));
        assertTrue(q.moveTo(1));
        assertEquals("2", q.readString(0));
        assertFalse(q.moveTo(3));
        assertTrue(q.moveFirst());
        assertEquals("1", q.readString(0));
    }

    @Test
    public void aFailedStatementLeavesItsErrorAndNoRows() {
        DbQuery q = new DbQuery(db);
        assertFalse(q.execute("Select * From Missing"));
        assertTrue(q.error, q.error.contains("no such table"));
        assertEquals(0, q.getRowCount());
        assertTrue(q.isEof());
        assertTrue(q.execute("Select Count(*) From T"));
        q.moveFirst();
        assertEquals("", q.error);
        assertEquals("3", q.readString(0));
    }

    @Test
    public void namedTransactionsRollBackAndCommit() {
        DbQuery q = new DbQuery(db);
        assertTrue(q.beginTransaction("load"));
        assertTrue(q.execute("Delete From T"));
        assertTrue(q.rollback("load"));
        assertTrue(q.execute("Select Count(*) From T"));
        q.moveFirst();
        assertEquals("3", q.readString(0));

        assertTrue(q.beginTransaction(""));
        assertTrue(q.execute("Delete From T Where K = 1"));
        assertTrue(q.commit());
        assertTrue(q.commit()); // nothing left to commit
        assertTrue(q.execute("Select Count(*) From T"));
        q.moveFirst();
        assertEquals("2", q.readString(0));
    }

    @Test
    public void aClosedConnectionRunsNothing() {
        db.close();
        DbQuery q = new DbQuery(db);
        assertFalse(q.execute("Select 1"));
        assertFalse(q.error.isEmpty());
    }

    @Test
    public void copiesADatabaseToAFileAndBack() throws Exception {
        File copy = new File(dir, "copy.db");
        assertTrue(db.copyDatabase("", copy.getPath(), false, false, false, ""));

        DbConnection other = new DbConnection();
        assertTrue(other.open(copy.getPath(), "", 1000, true, false));
        DbQuery q = new DbQuery(other);
        assertTrue(q.execute("Select V From T Where K = 3"));
        q.moveFirst();
        assertEquals("three", q.readString(0));
        assertTrue(q.execute("Update T Set V = 'drei' Where K = 3"));
        other.close();

        // and back: the file replaces this connection's database
        assertTrue(db.copyDatabase("main", copy.getPath(), true, true, false, ""));
        q = new DbQuery(db);
        assertTrue(q.execute("Select V From T Where K = 3"));
        q.moveFirst();
        assertEquals("drei", q.readString(0));
    }

    @Test
    public void aFileThatIsNotAPlainDatabaseFailsAsAWrongKeyDoes() throws Exception {
        File locked = new File(dir, "locked.db");
        try (FileOutputStream out = new FileOutputStream(locked)) {
            out.write(new byte[4096]); // not a plain SQLite header: ciphered, or not a database
        }
        assertFalse(new DbConnection().open(locked.getPath(), "secret", 1000, false, false));
    }
}
