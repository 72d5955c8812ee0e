package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

import relay.RelayServer;

/**
 * Form 4 (example/form4.sql, form4r.sql): edit fields 1 and 2 bound to table Person, 8 and 9 to the
 * remote table Item, buttons run the record steps.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * Set by openForm4 in each test.
     */
    CMyFormDlg form;

    private String field(int control) {
        return ExampleProject.text(form, control);
    }

    /**
     * Returns the first column of the first row as text, so counts compare as strings such as "4".
     * The query must return a row.
     */
    private String person(String sql) {
        DbQuery q = new DbQuery(CDadosCarregados.mainDatabase);
        q.execute(sql);
        q.moveFirst();
        String value = q.readString(0);
        q.close();
        return value;
    }

    /** Clicks a button, then serves the main looper until done says so, or 5 s pass. */
    private void click(int control, BooleanSupplier done) throws Exception {
        ExampleProject.clickUntil(form, control, done, 5);
    }

    /**
     * Steps run as a job on the main looper, so the field shows the name only after the looper
     * serves it.
     */
    private void clickUntilShown(int control, final String name) throws Exception {
        click(control, () -> field(2).equals(name));
    }

    private void openForm4() {
        form = ExampleProject.openForm(ExampleProject.startLauncher(), 4);
    }

    /**
     * Next, Next, Previous show Ana, Bruno, Ana; Update writes the typed name to Ana's row; Insert
     * adds the typed row; Delete removes the current one.
     */
    @Test
    public void recordStepsMoveUpdateInsertAndDelete() throws Exception {
        ExampleProject.install(new File("example").getAbsoluteFile(), RuntimeEnvironment.getApplication());
        openForm4();

        // With no current record, the first Next shows the first row: Ana, PERID 1.
        clickUntilShown(4, "Ana");
        assertEquals("1", field(1));
        assertEquals("Ana", field(2));
        clickUntilShown(4, "Bruno");
        assertEquals("2", field(1));
        assertEquals("Bruno", field(2));
        clickUntilShown(5, "Ana");
        assertEquals("1", field(1));
        assertEquals("Ana", field(2));

        ((TextView) form.controls.findControl(2).getView()).setText("Anna");
        // Update changes only the row, so the wait is on the database, not the field.
        click(11, () -> person("Select PERNAM From Person Where PERID = 1").equals("Anna"));
        assertEquals("Anna", person("Select PERNAM From Person Where PERID = 1"));
        assertEquals("Bruno", person("Select PERNAM From Person Where PERID = 2"));

        ((TextView) form.controls.findControl(1).getView()).setText("4");
        ((TextView) form.controls.findControl(2).getView()).setText("Dora");
        // The count rising from 3 to 4 shows exactly one row was inserted.
        click(3, () -> person("Select count(*) From Person").equals("4"));
        assertEquals("Dora", person("Select PERNAM From Person Where PERID = 4"));

        // Next from Ana shows Bruno, so Delete removes PERID 2 and leaves the new PERID 4.
        clickUntilShown(4, "Bruno");
        click(7, () -> person("Select count(*) From Person").equals("3"));
        assertEquals("0", person("Select count(*) From Person Where PERID = 2"));
        assertEquals("1", person("Select count(*) From Person Where PERID = 4"));
    }

    /** Previous (11) before any record is shown: no current record, -301. */
    @Test
    public void previousWithNoCurrentRecordReportsNotFound() throws Exception {
        ExampleProject.install(new File("example").getAbsoluteFile(), RuntimeEnvironment.getApplication());
        openForm4();
        // Step 11 runs straight after the form opens, before any Next, so there is no current
        // record.
        BatchRunner runner = ExampleProject.runSteps(form, new int[] {11}, "TBL(Person)");
        assertEquals(-301, runner.errorInfo.index);
    }

    /**
     * The remote table Item goes through the relay stand-in (stubs/relay) to PostgreSQL (started by
     * stubs/relay/start.sh; URL in -Drelay.jdbc): Next item shows its rows in fields 8 and 9.
     */
    @Test
    public void remoteTableRowsComeThroughTheRelay() throws Exception {
        // The default is used when -Drelay.jdbc is not given.
        String url = System.getProperty("relay.jdbc", "jdbc:postgresql://127.0.0.1:55432/relay?user=relay");
        Class.forName("org.postgresql.Driver");
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            // Dropped and recreated so each run starts with exactly the two rows below.
            st.executeUpdate("Drop Table If Exists \"Item\"");
            st.executeUpdate("Create Table \"Item\" (\"ITMCOD\" Text, \"ITMNAM\" Text)");
            st.executeUpdate("Insert Into \"Item\" Values ('A1', 'Bolt'), ('B2', 'Nut')");
        }
        // Port 0 gives a free port; the try closes the relay even when an assert fails.
        try (RelayServer relay = RelayServer.start(0, url)) {
            File data = ExampleProject.install(new File("example").getAbsoluteFile(), RuntimeEnvironment.getApplication());
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(data, "Example.db"), null);
            // Set before the form opens so MFSYN row 7 points at this relay's port.
            db.execSQL("Update MFSYN Set SYNPRT = ? Where SYNNUM = 7", new Object[] {relay.getPort()});
            db.close();
            openForm4();
            click(10, () -> field(9).equals("Bolt"));
            assertEquals("A1", field(8));
            assertEquals("Bolt", field(9));
            click(10, () -> field(9).equals("Nut"));
            assertEquals("B2", field(8));
        }
    }
}
