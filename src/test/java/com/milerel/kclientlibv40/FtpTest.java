package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Form 14 (example/form14.sql): FTP steps through ftp.FtpConnection against Apache FtpServer on
 * loopback (user 'kiu', password 'secret', home a temp folder), on the port held in VAR(204).
 */
@RunWith(RobolectricTestRunner.class)
public class FtpTest {

    CMyFormDlg form;
    FtpServer server;
    File home;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @Before
    public void openFormFourteen() throws Exception {
        home = temp.newFolder("home");
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setFile(temp.newFile("users.properties"));
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("kiu");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        userManager.save(user);
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        int port = freePort();
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        factory.setUserManager(userManager);
        server = factory.createServer();
        server.start();

        Intent intent = ExampleProject.launch();
        ExampleProject.setVar(204, port);
        form = ExampleProject.openForm(intent, 14);
    }

    @After
    public void stopServer() {
        if (CDadosCarregados.ftpConnection != null) {
            CDadosCarregados.ftpConnection.close();
            CDadosCarregados.ftpConnection = null;
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Clicks a button, then lets the main looper serve the job until the label shows expected, or 10 s pass. */
    private String click(int control, String expected) throws InterruptedException {
        return ExampleProject.click(form, control, expected, 10);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Up: ops 445/110/112 write ftpup.txt in the project folder, connect and upload it as up.txt,
     * which the server's folder then holds; Down: ops 110/111/444 download up.txt (here changed on
     * the server) to ftpdown.txt and show its text in the label.
     */
    @Test
    public void upAndDownTransferTheFile() throws Exception {
        assertEquals("Uploaded", click(2, "Uploaded"));
        assertEquals("Hello FTP", read(new File(home, "up.txt")));

        Files.write(new File(home, "up.txt").toPath(), "From the server".getBytes(StandardCharsets.UTF_8));
        assertEquals("From the server", click(3, "From the server"));
        assertEquals("From the server", read(new File(CDadosCarregados.appPath, "ftpdown.txt")));
    }

    /** Rename (op 132) turns the server's up.txt into moved.txt; Delete (op 131) removes moved.txt. */
    @Test
    public void renameAndDeleteChangeTheServersFolder() throws Exception {
        Files.write(new File(home, "up.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        assertEquals("Renamed", click(4, "Renamed"));
        assertFalse(new File(home, "up.txt").exists());
        assertEquals("x", read(new File(home, "moved.txt")));

        assertEquals("Deleted", click(5, "Deleted"));
        assertFalse(new File(home, "moved.txt").exists());
    }

    /** Runs steps as ScriptCommands.loadJob builds them on form 14; returns the runner. */
    private BatchRunner run(int[] opcodes, String... params) {
        return ExampleProject.runSteps(form, opcodes, params);
    }

    /**
     * Connection refused: with VAR(204) on a closed port, Up's connect fails and the label shows
     * 'No connection'; op 110 leaves -1 'Unable to connect to 127.0.0.1!' at 1.3427 and no
     * connection, so a download (op 111) then fails with -912 at 1.3323.
     */
    @Test
    public void refusedConnectionTakesTheErrorBranch() throws Exception {
        int port = freePort();
        ExampleProject.setVar(204, port);
        assertEquals("No connection", click(2, "No connection"));
        assertNull(CDadosCarregados.ftpConnection);

        String s = "\u0002";
        BatchRunner runner = run(new int[] { 110 }, "'127.0.0.1'" + s + port + s + "'kiu'" + s + "'secret'" + s + "2000");
        assertEquals(-1, runner.errorInfo.index);
        assertTrue(runner.errorInfo.name, runner.errorInfo.name.startsWith("Unable to connect to 127.0.0.1!"));
        assertEquals("1.3427", runner.errorInfo.value);
        assertEquals(1, runner.errorInfo.code);

        runner = run(new int[] { 111 }, "'up.txt'" + s + "'" + CDadosCarregados.appPath + "/none.txt'" + s + "0");
        assertEquals(-912, runner.errorInfo.index);
        assertEquals("Not connected to an FTP server!", runner.errorInfo.name);
        assertEquals("1.3323", runner.errorInfo.value);
        assertFalse(new File(CDadosCarregados.appPath, "none.txt").exists());
    }
}
