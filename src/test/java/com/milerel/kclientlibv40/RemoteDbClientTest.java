package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import relay.RelayServer;

/**
 * RemoteDbClient against the relay stand-in (stubs/relay) on a free loopback port, which serves the
 * PostgreSQL database that stubs/relay/start.sh starts (URL in -Drelay.jdbc).
 */
public class RemoteDbClientTest {

    private RelayServer relay;
    private final RemoteDbClient client = new RemoteDbClient();

    @Before
    public void startRelay() throws Exception {
        String url = System.getProperty("relay.jdbc", "jdbc:postgresql://127.0.0.1:55432/relay?user=relay");
        Class.forName("org.postgresql.Driver");
        Connection c = DriverManager.getConnection(url);
        Statement st = c.createStatement();
        st.executeUpdate("Drop Table If Exists ITEMS");
        st.executeUpdate("Create Table ITEMS (CODE Text, NAME Text, QTY Integer)");
        st.executeUpdate("Insert Into ITEMS Values ('A1', 'Bolt', 10), ('B2', 'Line one\nline two', 5),"
                + " ('C3', NULL, 7)");
        st.close();
        c.close();
        relay = RelayServer.start(0, url, "relay-secret");
    }

    @After
    public void stopRelay() {
        if (relay != null) relay.close();
    }

    @Test
    public void queryRoundTrip() {
        // CMyFormDlg's call shape, with the passwords sent encrypted
        IntHolder handle = new IntHolder(0);
        StringHolder error = new StringHolder("");
        int rc = client.connect(handle, relay.getPort(), "127.0.0.1", 5, 10, 0, "relay-secret", true, "",
                7, "USER1", CDadosCarregados.DatabaseType.ODBC, "DBSERVER", "STOCK", "sa", "db-pass",
                "", "", "", "", "", "", error, "");
        assertEquals(error.value, 0, rc);
        assertTrue(handle.value > 0);
        int h = handle.value;

        assertEquals(0, client.execute(h, "Select CODE, NAME, QTY From ITEMS Order By CODE"));
        assertEquals(3, client.getRowCount(h));
        assertEquals(3, client.getColumnCount(h));
        assertTrue(client.isBeginning(h));

        StringHolder value = new StringHolder("");
        assertTrue(client.moveFirst(h));
        assertEquals(0, client.fetchString(h, 0, value));
        assertEquals("A1", value.value);
        client.fetchString(h, 2, value);
        assertEquals("10", value.value);
        assertTrue(client.moveNext(h));
        client.fetchString(h, 1, value);
        assertEquals("Line one\nline two", value.value);
        assertTrue(client.moveNext(h));
        client.fetchString(h, 1, value);
        assertEquals("", value.value);
        assertFalse(client.isEof(h));
        assertFalse(client.moveNext(h));
        assertTrue(client.isEof(h));

        // the rows as a remote table holds them, still there after close
        String[] rows = client.getResult(h);
        client.close(h);
        assertEquals(3, rows.length);
        assertEquals("A1\u0005Bolt\u000510", rows[0]);
        assertEquals("C3\u0005\u00057", rows[2]);
        assertEquals(0, client.getRowCount(h));
    }

    @Test
    public void errorsComeBackWithTheirText() throws Exception {
        // DatabaseConnection's call shape
        IntHolder handle = new IntHolder(0);
        StringHolder error = new StringHolder("");
        int rc = client.connect(handle, relay.getPort(), "127.0.0.1", 5, 0, 0, "relay-secret", false, "",
                7, "TERMINAL-7", CDadosCarregados.DatabaseType.OLEDB, "DS", "STOCK", "sa", "", 30, "", 0, "",
                false, false, error, true);
        assertEquals(error.value, 0, rc);
        int h = handle.value;

        assertTrue(client.execute(h, "Select * From NO_SUCH_TABLE") > 0);
        StringHolder text = new StringHolder("");
        client.getLastError(h, text);
        assertTrue(text.value, text.value.contains("no_such_table\" does not exist"));
        client.close(h);

        // a wrong password is refused by the relay
        rc = client.connect(handle, relay.getPort(), "127.0.0.1", 5, 0, 0, "wrong", false, "",
                7, "TERMINAL-7", CDadosCarregados.DatabaseType.OLEDB, "DS", "STOCK", "sa", "", 30, "", 0, "",
                false, false, error, true);
        assertTrue(rc > 0);
        assertEquals(-1, handle.value);
        assertTrue(error.value, error.value.contains("password"));

        // nothing listening: refused, with the address in the text
        ServerSocket probe = new ServerSocket(0);
        int freePort = probe.getLocalPort();
        probe.close();
        rc = client.connect(handle, freePort, "127.0.0.1", 2, 0, 0, "relay-secret", false, "",
                7, "TERMINAL-7", CDadosCarregados.DatabaseType.OLEDB, "DS", "STOCK", "sa", "", 30, "", 0, "",
                false, false, error, true);
        assertTrue(rc < 0);
        assertEquals(-1, handle.value);
        assertTrue(error.value, error.value.contains("127.0.0.1:" + freePort));
        assertNotEquals(0, client.execute(-1, "Select 1"));
    }
}
