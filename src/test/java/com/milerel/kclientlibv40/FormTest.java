/*
 * Tests the example project's first form under Robolectric on an hdpi screen; before each test the
 * example is installed, the launcher started and the form it names opened. The tests check where
 * controls land and how they look, what edit, check box, radio, combo and list controls give back,
 * the date masks, and a round trip through the numeric keypad. A recursive depth-first search
 * finds views in the window by type and text. For the keypad tests, clicking control 24 starts a
 * keypad activity for a result; the test builds that activity, presses a button and hands its
 * result back to the form.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * At hdpi one dp is 1.5 px, so the 480 x 800 dp screen is 720 x 1200 px and every design unit
 * scales by 1.5: a label 30 px from the left sits 20 units in, and Save's top of 840 px is 560
 * units.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-hdpi")
public class FormTest {

    CMyFormDlg form;

    @Before
    public void startTheExample() throws Exception {
        form = ExampleProject.openForm(ExampleProject.launch());
    }

    private View find(Class<?> type, String text) {
        return find(form.getWindow().getDecorView(), type, text);
    }

    /**
     * Pre-order search that returns the first match, so a parent is tested before its children and
     * earlier siblings before later ones; text null matches any view of the type. A non-null text
     * casts the view to TextView, so type must then be a TextView kind.
     */
    private static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theFirstFormShowsItsControlsWhereMfpgdPutsThemScaledToTheScreen() {
        // design units are scaled from the design size (480 x 800) to the screen (720 x 1200 here)
        View label = find(StyledTextView.class, "Name:");
        assertNotNull(label);
        assertEquals(30, label.getLeft());
        assertEquals(30, label.getTop());
        assertEquals(300, label.getWidth());
        // With text null this is the first EditTextWidget in tree order, which the tests take to
        // be the name field.
        View edit = find(EditTextWidget.class, null);
        assertNotNull(edit);
        assertEquals(105, edit.getTop());
        assertEquals(450, edit.getWidth());
        assertNotNull(find(CheckBox.class, "Member"));
        Button save = (Button) find(Button.class, "Save");
        assertNotNull(save);
        assertEquals(840, save.getTop());
        assertEquals("Example", form.getTitle().toString());
    }

    @Test
    public void theNameFieldIsDrawnFramed() {
        // PGDBDR 1: the stock edit box, not a flat white box on the white form
        assertFalse(find(EditTextWidget.class, null).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void aValueTypedAndAChoiceMadeAreWhatTheControlsGiveBack() {
        EditControl name = form.controls.type2Controls[0];
        ((TextView) name.getView()).setText("Ana");
        assertEquals("Ana", name.getValue());
        // MFPGD's maximum length (PGDMXL 20) holds for the text field
        ((TextView) name.getView()).setText("abcdefghijklmnopqrstuvwxy");
        // Twenty-five letters go in, and getValue gives back the first 20, the PGDMXL limit.
        assertEquals("abcdefghijklmnopqrst", name.getValue());

        CompoundButtonField member = form.controls.type3Controls[0];
        ((CheckBox) member.getView()).setChecked(true);
        assertEquals("Y", member.getText2());
        ((CheckBox) member.getView()).setChecked(false);
        assertEquals("N", member.getText2());
    }

    @Test
    public void theOpenEventLoadsTheOptionsAndAChoiceGivesItsValue() throws Exception {
        // the form's open event (X13) runs step 138 on a worker thread, which reads MFPGR
        ExampleProject.serveUntil(() -> form.controls.type8Controls[0].getCount() > 0, 5);
        RadioGroupField size = form.controls.type4Controls[0];
        assertEquals(2, size.getCount());
        ((RadioButton) find(RadioButton.class, "Large")).performClick();
        assertEquals("Large", size.getValue());
        assertEquals("L", size.getText2());

        ComboField colour = form.controls.type6Controls[0];
        ((Spinner) colour.getView()).setSelection(colour.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Green", colour.getValue());
        assertEquals("G", colour.getText2());

        ListControl fruit = form.controls.type8Controls[0];
        ListView list = (ListView) find(form.getWindow().getDecorView(), ListView.class, null);
        // Position 1 is the second row, Pear, whose stored value is P.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pear", fruit.getValue());
        assertEquals("P", fruit.getText2());
    }

    @Test
    public void aDateFieldShowsItsInputMaskAndKeepsItsOutputMask() {
        EditControl date = form.controls.type2Controls[0];
        date.kind = 3;
        date.inputMask = "DD/MM/YYYY";
        date.outputMask = "YYYY-MM-DD";
        // setCaption takes the value in the output mask and shows it in the input mask;
        // commitValue turns the typed 01/02/2027 (DD/MM/YYYY) back into 2027-02-01.
        date.setCaption("2026-12-31");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("31/12/2026", ((TextView) date.getView()).getText().toString());
        ((TextView) date.getView()).setText("01/02/2027");
        date.commitValue();
        assertEquals("2027-02-01", date.rawValue);
    }
    /** keypad.sql: clicks 'Key' and waits for the keypad its step 39 starts; returns the keypad's intent. */
    private Intent clickKeyAndWaitForTheKeypad() throws InterruptedException {
        form.controls.findControl(24).getView().performClick();
        // Up to 500 polls about 10 ms apart, roughly 5 s. Each poll takes the next
        // started-for-result intent, so an intent for a class outside the CTecl prefix is read and
        // dropped.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
            if (asked != null && asked.intent.getComponent().getClassName().startsWith(CTeclAlNum.class.getPackage().getName() + ".CTecl")) {
                return asked.intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no keypad started");
    }

    /** Closes the keypad with its first (OK) or second (Cancel) button and hands its result to the form. */
    private void answer(Intent asked, int button) {
        CTeclAlNum keypad = (CTeclAlNum) Robolectric.buildActivity(CTeclNum.class, asked).setup().get();
        keypad.editor.setText("150");
        // The buttons' row is found as the parent of the window's first Button; child 0 is OK and
        // child 1 Cancel.
        ViewGroup buttons = (ViewGroup) find(keypad.getWindow().getDecorView(), Button.class, null).getParent();
        buttons.getChildAt(button).performClick();
        shadowOf(form).receiveResult(asked, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
    }

    @Test
    public void theNumericKeypadPutsTheNumberTypedInTheEditFieldWithinItsMaximum() throws Exception {
        Intent asked = clickKeyAndWaitForTheKeypad();
        assertEquals(CTeclNum.class.getName(), asked.getComponent().getClassName());
        answer(asked, 0);
        TextView field = (TextView) form.controls.type2Controls[0].getView();
        // The keypad sent 150, but the field shows 100 because the number is held to the field's
        // maximum.
        assertEquals("100", ExampleProject.waitForText(field, "100", 5));
    }

    @Test
    public void aCancelledKeypadLeavesTheFieldAndSetsTheErrorTheScriptTests() throws Exception {
        answer(clickKeyAndWaitForTheKeypad(), 1);
        // The script tests the error from the cancelled keypad and writes "cancelled" into
        // LVAR(12); the field stays empty.
        ExampleProject.serveUntil(() -> form.CalculaExpressaoStr("LVAR(12)", new TempVars()).equals("cancelled"), 5);
        assertEquals("cancelled", form.CalculaExpressaoStr("LVAR(12)", new TempVars()));
        assertEquals("", ((TextView) form.controls.type2Controls[0].getView()).getText().toString());
    }
}
