package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Form 5 (example/form5.sql): SQL steps into targets, a rolled-back transaction, a backup restored. */
@RunWith(RobolectricTestRunner.class)
public class SqlStepTest {

    CMyFormDlg form;

    @Before
    public void openFormFive() throws Exception {
        form = ExampleProject.openForm(5);
    }

    /** Clicks a button, then lets the main looper serve the job until the label shows expected, or 5 s pass. */
    private String click(int control, String expected) throws InterruptedException {
        return ExampleProject.click(form, control, expected, 5);
    }

    private String lvar(int n) {
        return form.CalculaExpressaoStr("LVAR(" + n + ")", new TempVars());
    }

    private String count() {
        return form.CalculaExpressaoStr("(Select count(*) From sqlStock)", new TempVars());
    }

    /** Query: op 59 puts count(*) and sum() of the first row in TVAR(2)/LVAR(1), op 510 the names in LVAR(2). */
    @Test
    public void queryPutsTheSqlResultIntoTargetsAndTheLabel() throws Exception {
        assertEquals("3 items, 60 in all: Apple, Nut, Pear", click(2, "3 items, 60 in all: Apple, Nut, Pear"));
        assertEquals("60", lvar(1));
        assertEquals("Apple, Nut, Pear", lvar(2));
    }

    /** Rollback: ops 211, 22, 59, 213: the row inserted inside the transaction is gone after it. */
    @Test
    public void rollbackUndoesTheInsertOfTheTransaction() throws Exception {
        assertEquals("inserted 1, in 4, after 3", click(3, "inserted 1, in 4, after 3"));
        assertEquals("3", count());
        assertEquals("0", form.CalculaExpressaoStr("(Select count(*) From sqlStock Where STKNAM = 'Plum')", new TempVars()));
    }

    /** Backup: op 82 copies the database to <project>.KIU/sqlStock.bak, op 490 copies it back over a change. */
    @Test
    public void backupThenRestoreBringsBackTheChangedRow() throws Exception {
        assertEquals("changed 99, restored 10", click(4, "changed 99, restored 10"));
        File backup = new File(CDadosCarregados.appPath, "sqlStock.bak");
        assertEquals(backup.getAbsolutePath(), new File(lvar(3)).getAbsolutePath());
        assertTrue(backup.isFile());
        assertEquals("10", form.CalculaExpressaoStr("(Select STKQTY From sqlStock Where STKNAM = 'Apple')", new TempVars()));
    }

    /** Runs steps as ScriptCommands.loadJob builds them on form 5; returns the runner. */
    private BatchRunner run(int[] opcodes, String... params) {
        return ExampleProject.runSteps(form, opcodes, params);
    }

    /**
     * Bad SQL in a query step (59): the step's error state holds -103, the SQLite message with the
     * statement, location 1.3003 and the step's code; "if error" (368) sees it; a good query clears it.
     */
    @Test
    public void badSqlSetsTheStepsErrorStateThatIfErrorTests() {
        String s = "\u0002";
        BatchRunner bad = run(new int[] { 59 }, "0" + s + "Select count(* From sqlStock" + s + "TVAR(1)" + s + "TVAR(2)");
        assertEquals(-103, bad.errorInfo.index);
        assertTrue(bad.errorInfo.name, bad.errorInfo.name.startsWith("Error executing an SQL query!"));
        assertTrue(bad.errorInfo.name, bad.errorInfo.name.endsWith("Select count(* From sqlStock"));
        assertEquals("1.3003", bad.errorInfo.value);
        assertEquals(1, bad.errorInfo.code);

        int[] ops = { 59, 368, 88, 25, 88, 369 };
        assertEquals("failed", run(ops, "0" + s + "Select count(* From sqlStock" + s + "TVAR(1)", "",
                "TVAR(0)" + s + "'failed'", "", "TVAR(0)" + s + "'ok ' || TVAR(1)", "").variables.m_variaveis[0]);
        BatchRunner good = run(ops, "0" + s + "Select count(*) From sqlStock" + s + "TVAR(1)", "",
                "TVAR(0)" + s + "'failed'", "", "TVAR(0)" + s + "'ok ' || TVAR(1)", "");
        assertEquals("ok 1", good.variables.m_variaveis[0]);
        assertEquals(0, good.errorInfo.index);
    }
}
