package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Values handed back to a calling script, and the status of the mail steps, on a project of the
 * test's own: form A (1) has label 1 and the buttons Open (2), Run (3) and Mail (4); form B (2)
 * closes from its open event with op 23.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnValuesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    CMyFormDlg formA;

    /** An MFACT row (ACTIDA = order); params are joined by char(2), and \u0001 in them is a quote. */
    private static String step(int form, int control, String event, int order, int opcode, String... params) {
        return "(" + form + ", " + control + ", '" + event + "', " + order + ", " + opcode + ", " + order + ", '"
                + String.join("' || char(2) || '", params).replace("\u0001", "''") + "')";
    }

    /** An MFPGD row of form A: a label (type 1) or a button (type 5, event X1). */
    private static String control(int id, int type, int y, String text) {
        return "(1, " + id + ", " + type + ", 20, " + y + ", 300, 50, 1, '1', '20', '000000000', '-1', " + id + ", '" + text
                + "', 'c" + id + "', 0, 0, '0', '', '', '', '', '', '" + (type == 5 ? "X1" : "") + "')";
    }

    @Before
    public void openFormA() throws Exception {
        File dir = temp.newFolder("own");
        Files.copy(new File("example/schema.sql").toPath(), new File(dir, "schema.sql").toPath());
        Files.write(new File(dir, "KClient.ini").toPath(), "[KConfig]\nProject=Own.db\n".getBytes(StandardCharsets.UTF_8));
        String page = "INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,"
                + " PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL) VALUES ";
        String sql = page + "(1, 1, 480, 800, 'A', 1, 'A', 0, '255255255', '', '', 1, 0, '', 0, 0, 0, 0, '0'),\n"
                + " (2, 1, 480, 800, 'B', 0, 'B', 0, '255255255', '', '', 1, 0, 'X13', 0, 0, 0, 0, '0');\n"
                + "INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,"
                + " PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN) VALUES "
                + control(1, 1, 20, "") + ", " + control(2, 5, 80, "Open") + ", " + control(3, 5, 140, "Run") + ", "
                + control(4, 5, 200, "Mail") + ";\n"
                + "INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR) VALUES "
                // Open: form B with LVAR(0) = 'Hi'; B returns LVAR(0) || ' back' and 6 * 7
                + step(1, 2, "X1", 1, 1, "2", "\u0001Hi\u0001") + ", "
                + step(1, 2, "X1", 2, 88, "CTRL(1)", "LVAR(0) || \u0001 \u0001 || LVAR(1)") + ", "
                + step(2, -2, "X13", 1, 23, "LVAR(0) || \u0001 back\u0001", "6 * 7") + ", "
                // Run: op 568 runs form A's event E1, which returns one value with op 491, into TVAR(1)
                + step(1, 3, "X1", 1, 568, "", "\u0001E1\u0001", "TVAR(1)") + ", "
                + step(1, 3, "X1", 2, 88, "CTRL(1)", "\u0001Got \u0001 || TVAR(1)") + ", "
                + step(1, -2, "E1", 1, 491, "\u0001Sum \u0001 || (3 + 4)") + ", "
                // Mail: 167 fails (no POP3 session); 167 again, then 168 ends no session well: 'failed' only
                + step(1, 4, "X1", 1, 167, "1") + ", " + step(1, 4, "X1", 2, 368, "") + ", "
                + step(1, 4, "X1", 3, 88, "TVAR(1)", "\u0001failed\u0001") + ", " + step(1, 4, "X1", 4, 369, "") + ", "
                + step(1, 4, "X1", 5, 167, "1") + ", " + step(1, 4, "X1", 6, 168, "") + ", " + step(1, 4, "X1", 7, 368, "") + ", "
                + step(1, 4, "X1", 8, 88, "TVAR(1)", "TVAR(1) || \u0001 still\u0001") + ", " + step(1, 4, "X1", 9, 369, "") + ", "
                + step(1, 4, "X1", 10, 88, "CTRL(1)", "TVAR(1)") + ";\n";
        Files.write(new File(dir, "own.sql").toPath(), sql.getBytes(StandardCharsets.UTF_8));
        ExampleProject.install(dir, RuntimeEnvironment.getApplication());
        formA = ExampleProject.openForm(ExampleProject.startLauncher());
    }

    /** Op 1 opens B and waits; B's op 23 hands back two values, which land in A's LVAR(0), LVAR(1). */
    @Test
    public void calledFormHandsBackTwoValues() throws Exception {
        ShadowActivity shadowA = shadowOf(formA);
        Intent[] started = new Intent[1];
        assertTrue(ExampleProject.clickUntil(formA, 2, () -> started[0] != null || (started[0] = shadowA.getNextStartedActivity()) != null, 5));
        CMyFormDlg formB = Robolectric.buildActivity(CMyFormDlg.class, started[0]).setup().get();
        assertTrue(ExampleProject.serveUntil(formB::isFinishing, 5));
        shadowA.receiveResult(started[0], shadowOf(formB).getResultCode(), shadowOf(formB).getResultIntent());
        assertEquals("Hi back 42", ExampleProject.waitForLabel(formA, "Hi back 42", 5));
    }

    /** Op 568 runs a script whose op 491 hands back a value into op 568's target. */
    @Test
    public void calledScriptHandsBackAValue() throws Exception {
        assertEquals("Got Sum 7", ExampleProject.click(formA, 3, "Got Sum 7", 5));
    }

    /** A good 168 after a failed 167 clears "last step failed" (368). */
    @Test
    public void goodDisconnectClearsTheFailure() throws Exception {
        assertEquals("failed", ExampleProject.click(formA, 4, "failed", 5));
    }
}
