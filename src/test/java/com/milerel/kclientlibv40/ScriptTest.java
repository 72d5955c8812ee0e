package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScriptTest {

    CMyFormDlg form;

    @Before
    public void startTheExample() throws Exception {
        form = ExampleProject.openForm(ExampleProject.launch());
    }

    /** Lets the main looper serve the job's UI work until the text shows, or 5 seconds pass. */
    private String waitForText(TextView view, String expected) throws InterruptedException {
        return ExampleProject.waitForText(view, expected, 5);
    }

    @Test
    public void aClickRunsTheControlsScriptStepByStep() throws Exception {
        ((TextView) form.controls.type2Controls[0].getView()).setText("Ana");
        form.controls.type5Controls[0].getView().performClick();
        TextView label = (TextView) form.controls.type1Controls[0].getView();
        assertEquals("Hello Ana", waitForText(label, "Hello Ana"));
    }

    @Test
    public void expressionsAreSqlOverTheValuesOfTheirReferences() {
        TempVars vars = new TempVars();
        vars.m_variaveis[1] = "O'Brien";
        vars.m_variaveisString[1] = true;
        vars.m_variaveis[2] = "4";
        vars.m_variaveisString[2] = false;
        assertEquals("O'BRIEN", form.CalculaExpressaoStr("upper(TVAR(1))", vars));
        assertEquals("10", form.CalculaExpressaoNum("TVAR(2) * 2 + 2", vars));
        // a clause is not computed: its references become literals
        assertEquals("NAME = 'O''Brien'", form.helper.buildClause("NAME = TVAR(1)", null, true, false, "", vars));
        // text that computes nothing is its own value
        assertEquals("CODE DESC", form.CalculaExpressaoStr("CODE DESC", vars));
    }

    @Test
    public void aConditionIsTrueWhenItsValueIsNotZero() {
        ScriptCommands engine = new ScriptCommands(form.uiHandler, form);
        TempVars vars = new TempVars();
        vars.m_variaveis[0] = "3";
        vars.m_variaveisString[0] = false;
        assertEquals(true, engine.evaluateExpression("TVAR(0) > 2", vars));
        assertEquals(false, engine.evaluateExpression("TVAR(0) = 2", vars));
    }

    /** X13 (script.sql): a while loop sums 1 + 2 + 3, breaks out once over 5, then if/else picks 'big'. */
    @Test
    public void theOpenEventsLoopBreakAndBranchesSetTheLabel() throws Exception {
        TextView label = (TextView) form.controls.findControl(21).getView();
        assertEquals("big 6 at 3", waitForText(label, "big 6 at 3"));
        assertEquals("big 6", form.CalculaExpressaoStr("LVAR(10)", new TempVars()));
    }

    /** Runs steps as ScriptCommands.loadJob builds them; returns TVAR(0). */
    private String runSteps(int[] opcodes, String... params) {
        return ExampleProject.runSteps(form, opcodes, params).variables.m_variaveis[0];
    }

    /** A failing SQL step (22) sets the error state that "if error" (368) tests; a good one clears it. */
    @Test
    public void aFailingStepSetsTheErrorStateTheScriptTests() {
        String s = "\u0002";
        int[] ops = { 22, 368, 88, 25, 88, 369 };
        assertEquals("failed", runSteps(ops, "0" + s + "Delete From NoSuchTable" + s + "TVAR(3)", "",
                "TVAR(0)" + s + "'failed'", "", "TVAR(0)" + s + "'ok'", ""));
        assertEquals("ok", runSteps(ops, "0" + s + "Delete From Fruit Where 1 = 0" + s + "TVAR(3)", "",
                "TVAR(0)" + s + "'failed'", "", "TVAR(0)" + s + "'ok'", ""));
        // the error itself: code and message of the failed statement stay in the runner's error state
        ScannerState[] one = { new ScannerState() };
        one[0].label = "0" + s + "Delete From NoSuchTable" + s + "";
        one[0].offset = 7;
        BatchRunner runner = new BatchRunner(new ScriptCommands(form.uiHandler, form), form, form.uiHandler,
                1, one, new int[] { 22 }, -2, 0, null, null, null);
        runner.run(false);
        assertTrue(runner.errorInfo.index != 0);
        assertTrue(runner.errorInfo.name, runner.errorInfo.name.contains("NoSuchTable"));
        assertEquals(7, runner.errorInfo.code);
    }

    /** Lets the main looper run until a dialog other than previous shows, or 5 seconds pass. */
    private AlertDialog waitForDialog(AlertDialog previous) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d != previous && d.isShowing()) {
                return d;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    /** Ask (script.sql): a message box, then a choice list; the chosen item's number goes to LVAR(11). */
    @Test
    public void askShowsAMessageThenAChoiceThatGoesToTheTarget() throws Exception {
        form.controls.findControl(22).getView().performClick();
        AlertDialog message = waitForDialog(null);
        assertEquals("Choose a fruit next", shadowOf(message).getMessage().toString());
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog choice = waitForDialog(message);
        assertEquals("Pear", shadowOf(choice).getItems()[1].toString());
        shadowOf(choice).clickOnItem(1);
        TextView label = (TextView) form.controls.findControl(23).getView();
        assertEquals("2 Pear", waitForText(label, "2 Pear"));
        assertEquals("2", form.CalculaExpressaoStr("LVAR(11)", new TempVars()));
    }

    /**
     * Critical section (248 enter, 250 leave): a script interrupted while it waits for the section
     * gives up its turn, so once the holder leaves, the next script gets in.
     */
    @Test
    public void anInterruptedWaiterDoesNotBlockTheCriticalSection() throws Exception {
        ExampleProject.runSteps(form, new int[] { 248 }, "");
        BatchRunner[] runs = new BatchRunner[2];
        Thread waiter = new Thread(() -> runs[0] = ExampleProject.runSteps(form, new int[] { 248 }, ""));
        waiter.start();
        assertTrue(ExampleProject.serveUntil(() -> waiter.getState() == Thread.State.WAITING, 5));
        waiter.interrupt();
        assertTrue(ExampleProject.serveUntil(() -> !waiter.isAlive(), 5));
        ExampleProject.assertError(runs[0], -1, "Interrupted while waiting", "1.3299", 1);
        ExampleProject.runSteps(form, new int[] { 250 }, "");
        Thread next = new Thread(() -> runs[1] = ExampleProject.runSteps(form, new int[] { 248, 250 }, "", ""));
        next.start();
        boolean entered = ExampleProject.serveUntil(() -> !next.isAlive(), 5);
        next.interrupt();
        assertTrue("the next script never got the section", entered);
        assertEquals(0, runs[1].errorInfo.index);
    }
}
