package com.milerel.kclientlibv40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import relay.RelayServer;

/**
 * SQL steps and a stored procedure on a remote table: RemStock and the function rem_add in
 * PostgreSQL (stubs/relay/start.sh; URL in -Drelay.jdbc), reached through the relay stand-in
 * with the example's remote connection (MFODB 41, MFSYN 7).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSqlTest {

    static final String S = "\u0002";
    static final String QUERY = "TBL(RemStock)" + S + "Select \"RSKNAM\", \"RSKQTY\" From \"RemStock\" Order By \"RSKQTY\"";
    final String url = System.getProperty("relay.jdbc", "jdbc:postgresql://127.0.0.1:55432/relay?user=relay");
    RelayServer relay;
    CMyFormDlg form;

    private String pg(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            if (!st.execute(sql)) {
                return null;
            }
            ResultSet rs = st.getResultSet();
            rs.next();
            return rs.getString(1);
        }
    }

    private void project(String sql, Object... args) {
        new DbQuery(CDadosCarregados.mainDatabase).execute(sql, Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
    }

    @Before
    public void remoteTableAndRelay() throws Exception {
        Class.forName("org.postgresql.Driver");
        pg("Drop Table If Exists \"RemStock\"");
        pg("Create Table \"RemStock\" (\"RSKNAM\" Text, \"RSKQTY\" Integer)");
        pg("Insert Into \"RemStock\" Values ('Bolt', 5), ('Nut', 9)");
        pg("Create Or Replace Function rem_add(n Text, q Integer) Returns void As $$ Insert Into \"RemStock\" Values (n, q) $$ Language SQL");
        relay = RelayServer.start(0, url);
        form = ExampleProject.openForm(1);
        project("Update MFSYN Set SYNPRT = ? Where SYNNUM = 7", relay.getPort());
        project("Insert Into MFTAB (TABTAB, TABIDO, TABIDP, TABSYN) Values (?, ?, ?, ?)", "RemStock", 42, 41, "0");
        project("Insert Into MFSPH (SPHNOM, SPHIDS, SPHIDP) Values (?, ?, ?)", "rem_add", 1, 41);
    }

    @After
    public void stopRelay() throws Exception {
        relay.close();
    }

    private String[] tvars(BatchRunner runner, int from, int to) {
        return Arrays.copyOfRange(runner.variables.m_variaveis, from, to + 1);
    }

    /** Op 59 puts the row count and the first row into variables; op 22 updates the rows. */
    @Test
    public void queryAndUpdateRunOnTheRemoteTable() throws Exception {
        BatchRunner query = ExampleProject.runSteps(form, new int[] {59}, QUERY + S + "TVAR(1)" + S + "TVAR(2)" + S + "TVAR(3)");
        assertEquals(0, query.errorInfo.index);
        assertArrayEquals(new String[] {"2", "Bolt", "5"}, tvars(query, 1, 3));

        BatchRunner update = ExampleProject.runSteps(form, new int[] {22},
                "TBL(RemStock)" + S + "Update \"RemStock\" Set \"RSKQTY\" = \"RSKQTY\" + 10 Where \"RSKNAM\" = 'Nut'" + S + "TVAR(4)");
        assertEquals(0, update.errorInfo.index);
        assertEquals("19", pg("Select \"RSKQTY\" From \"RemStock\" Where \"RSKNAM\" = 'Nut'"));
    }

    /** A data reader (487) on the remote rows: 484 reads the current row, 509 moves to the next. */
    @Test
    public void cursorWalksTheRemoteRows() {
        BatchRunner cursor = ExampleProject.runSteps(form, new int[] {487, 484, 509, 484, 509},
                QUERY + S + "TVAR(1)" + S + "TVAR(2)", "TVAR(3)", "2" + S + "TVAR(4)", "TVAR(5)" + S + "TVAR(6)", "2" + S + "TVAR(7)");
        assertEquals(0, cursor.errorInfo.index);
        assertArrayEquals(new String[] {"2", "2", "Bolt", "1", "Nut", "9", "0"}, tvars(cursor, 1, 7));
    }

    /** Op 41 calls the stored procedure of MFSPH 1 (rem_add) with its parameters. */
    @Test
    public void procedureRunsOnTheRemoteServer() throws Exception {
        BatchRunner call = ExampleProject.runSteps(form, new int[] {41}, "1" + S + "'Cog'" + S + "7");
        assertEquals(call.errorInfo.name, 0, call.errorInfo.index);
        assertEquals("7", pg("Select \"RSKQTY\" From \"RemStock\" Where \"RSKNAM\" = 'Cog'"));
    }

    /** With nothing at the relay's port, the query and the procedure report -201. */
    @Test
    public void refusedRelayPortReportsTheConnectError() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        project("Update MFSYN Set SYNPRT = ? Where SYNNUM = 7", port);
        ExampleProject.assertError(ExampleProject.runSteps(form, new int[] {59}, QUERY + S + "TVAR(1)"),
                -201, "Error connecting to remote database!", "1.3000", 1);
        ExampleProject.assertError(ExampleProject.runSteps(form, new int[] {41}, "1"),
                -201, "Error connecting to remote database!", "1.3009", 1);
    }
}
