package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sysdevmobile.MSSTabletV50.KClientDlg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScriptTest {

    CMyFormDlg form;

    @Before
    public void startTheExample() throws Exception {
        ExampleProject.install(new File("example").getAbsoluteFile(), RuntimeEnvironment.getApplication());
        KClientDlg launcher = Robolectric.buildActivity(KClientDlg.class).setup().get();
        Intent first = shadowOf(launcher).getNextStartedActivity();
        form = Robolectric.buildActivity(CMyFormDlg.class, first).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper serve the job's UI work until the text shows, or 5 seconds pass. */
    private String waitForText(TextView view, String expected) throws InterruptedException {
        for (int i = 0; i < 500 && !view.getText().toString().equals(expected); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return view.getText().toString();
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
}
