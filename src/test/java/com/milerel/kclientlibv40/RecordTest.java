package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sysdevmobile.MSSTabletV50.KClientDlg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

/** Form 4 (example/form4.sql): edit fields 1 and 2 bound to table Person, buttons run the record steps. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    CMyFormDlg form;

    private String field(int control) {
        return ((TextView) form.controls.findControl(control).getView()).getText().toString();
    }

    private String person(String sql) {
        DbQuery q = new DbQuery(CDadosCarregados.mainDatabase);
        q.execute(sql);
        q.moveFirst();
        String value = q.readString(0);
        q.close();
        return value;
    }

    /** Clicks a button, then serves the main looper until done says so, or 5 s pass. */
    private void click(int control, Callable<Boolean> done) throws Exception {
        form.controls.findControl(control).getView().performClick();
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void clickUntilShown(int control, final String name) throws Exception {
        click(control, () -> field(2).equals(name));
    }

    /** Next, Next, Previous show Ana, Bruno, Ana; Insert adds the typed row; Delete removes the current one. */
    @Test
    public void recordStepsMoveInsertAndDelete() throws Exception {
        ExampleProject.install(new File("example").getAbsoluteFile(), RuntimeEnvironment.getApplication());
        KClientDlg launcher = Robolectric.buildActivity(KClientDlg.class).setup().get();
        Intent fourth = shadowOf(launcher).getNextStartedActivity();
        fourth.putExtra("PAGIDJ", 4);
        form = Robolectric.buildActivity(CMyFormDlg.class, fourth).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        clickUntilShown(4, "Ana");
        assertEquals("1", field(1));
        assertEquals("Ana", field(2));
        clickUntilShown(4, "Bruno");
        assertEquals("2", field(1));
        assertEquals("Bruno", field(2));
        clickUntilShown(5, "Ana");
        assertEquals("1", field(1));
        assertEquals("Ana", field(2));

        ((TextView) form.controls.findControl(1).getView()).setText("4");
        ((TextView) form.controls.findControl(2).getView()).setText("Dora");
        click(3, () -> person("Select count(*) From Person").equals("4"));
        assertEquals("Dora", person("Select PERNAM From Person Where PERID = 4"));

        clickUntilShown(4, "Bruno");
        click(7, () -> person("Select count(*) From Person").equals("3"));
        assertEquals("0", person("Select count(*) From Person Where PERID = 2"));
        assertEquals("1", person("Select count(*) From Person Where PERID = 4"));
    }
}
