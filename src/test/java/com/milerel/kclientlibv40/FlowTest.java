package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FlowTest {

    /** Idles the main looper (the job's UI work) until the check holds, or 5 seconds pass. */
    private static boolean waitFor(java.util.function.BooleanSupplier check) throws InterruptedException {
        return ExampleProject.serveUntil(check, 5);
    }

    @Test
    public void aButtonOpensAFormAndShowsTheValueItReturns() throws Exception {
        CMyFormDlg form1 = ExampleProject.openForm(ExampleProject.launch());

        // 'Pick' runs op 1: form 1 starts form 3 for a result (request 2) with LVAR(0) = 'Pear'
        form1.controls.findControl(20).getView().performClick();
        ShadowActivity shadow1 = shadowOf(form1);
        // A one-element array lets the lambda keep the intent across polls.
        Intent[] started = new Intent[1];
        // Each poll takes the next started intent off the queue, so the first one found is kept
        // and never overwritten.
        assertTrue(waitFor(() -> started[0] != null || (started[0] = shadow1.getNextStartedActivity()) != null));
        // A default of 0 makes a missing PAGIDJ extra fail rather than match.
        assertEquals(3, started[0].getIntExtra("PAGIDJ", 0));

        // Form 3 is built from the intent form 1 started, so it gets the same extras.
        CMyFormDlg form3 = Robolectric.buildActivity(CMyFormDlg.class, started[0]).setup().get();
        TextView edit = (TextView) form3.controls.findControl(2).getView();
        assertTrue(waitFor(() -> edit.getText().toString().equals("Pear")));

        // OK stores the edit field in VAR(100) and closes form 3 with RESULT_OK (op 23)
        edit.setText("Apple");
        form3.controls.findControl(3).getView().performClick();
        // OK's step runs on the job, so the finish is waited for before the result is read.
        assertTrue(waitFor(form3::isFinishing));
        ShadowActivity shadow3 = shadowOf(form3);
        assertEquals(android.app.Activity.RESULT_OK, shadow3.getResultCode());
        assertNotNull(shadow3.getResultIntent());
        assertEquals("Apple", shadow3.getResultIntent().getStringArrayExtra("RESULT_VALUES")[0]);

        // Android hands the result to form 1, whose waiting script goes on to set the label
        shadow1.receiveResult(started[0], shadow3.getResultCode(), shadow3.getResultIntent());
        TextView label = (TextView) form1.controls.findControl(1).getView();
        assertTrue(waitFor(() -> label.getText().toString().equals("Picked Apple")));
    }
}
