package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The form screen on a project of its own: the example's schema, a 240 x 400 page and the rows each test gives. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class OwnProjectTest {

    /** Lays out the project (page 1, 240 x 400, and the rows of sql), starts the launcher and opens its first form. */
    private static CMyFormDlg open(String sql) throws Exception {
        File dir = Files.createTempDirectory("own").toFile();
        Files.copy(new File("example/schema.sql").toPath(), new File(dir, "schema.sql").toPath());
        Files.write(new File(dir, "KClient.ini").toPath(), "[KConfig]\nProject=Own.db\n".getBytes());
        Files.write(new File(dir, "own.sql").toPath(), ("INSERT INTO MFPAG (PAGIDJ, PAGWDT, PAGHGT, PAGFPG, PAGTIT, PAGBCR, PAGHDD, PAGEVN)\n"
                + "VALUES (1, 240, 400, 1, 'Own', '230230230', 1, 'X13');\n" + sql).getBytes());
        ExampleProject.install(dir, RuntimeEnvironment.getApplication());
        return ExampleProject.openForm(ExampleProject.startLauncher());
    }

    /** An MFPGD row of page 1: id, type, x, y, width, height, text colour (PGDFNC), PGDIPT, the rest's columns and values. */
    private static String control(int id, int type, int x, int y, int w, int h, String colour, String kind, String columns, String values) {
        return "INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC, PGDBCR, PGDFOR, PGDPID, PGDIPT"
                + columns + ")\nVALUES (1, " + id + ", " + type + ", " + x + ", " + y + ", " + w + ", " + h + ", 1, '1', '10', '" + colour
                + "', '255255255', " + id + ", 0, '" + kind + "'" + values + ");\n";
    }

    @Test
    public void aDesignOf240By400FillsA480By800Screen() throws Exception {
        CMyFormDlg form = open(control(1, 1, 60, 100, 60, 40, "000000000", "", ", PGDTXT", ", 'Block'"));
        View block = form.controls.findControl(1).getView();
        assertEquals(120, block.getLeft());
        assertEquals(240, block.getRight());
        assertEquals(200, block.getTop());
        assertEquals(80, block.getHeight());
    }

    @Test
    public void aNumericFieldIsANumberInExpressions() throws Exception {
        CMyFormDlg form = open(control(14, 2, 10, 10, 100, 30, "000000000", "2", "", ""));
        ((TextView) form.controls.findControl(14).getView()).setText("7");
        assertEquals("0", form.CalculaExpressaoNum("CTRL(14) > 40", null));
        assertEquals("1", form.CalculaExpressaoNum("CTRL(14) < 40", null));
    }

    @Test
    public void aListValueSetByTheScriptShowsChecked() throws Exception {
        CMyFormDlg form = open(control(8, 8, 10, 10, 200, 150, "000000000", "", ", PGDOPT", ", '2'")
                + "INSERT INTO MFPGR (PGRIDJ, PGRIDC, PGRRSP, PGRSCR, PGRPOS) VALUES (1, 8, 'S', 'Small', 1), (1, 8, 'M', 'Medium', 2), (1, 8, 'L', 'Large', 3);\n"
                + "INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR) VALUES (1, -2, 'X13', 1, 138, 1, '');\n");
        ListView list = ((ListControl) form.controls.findControl(8)).listView;
        assertTrue(ExampleProject.serveUntil(() -> list.getChildCount() == 3, 5));
        ExampleProject.runSteps(form, new int[] { 88 }, "CTRL(8)\u0002'M'");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("M", form.controls.findControl(8).getText2());
        assertEquals(true, ((Checkable) list.getChildAt(1)).isChecked());
        assertEquals(false, ((Checkable) list.getChildAt(0)).isChecked());
    }

    @Test
    public void tableRowsAreDrawnInTheCellColourNotTheHeaderColour() throws Exception {
        CMyFormDlg form = open("CREATE TABLE Fruit (name NTEXT);\nINSERT INTO Fruit (name) VALUES ('Apple'), ('Pear');\n"
                + control(9, 9, 10, 10, 220, 160, "000000255", "", ", PGDTOS, PGDSHD, PGDSFS, PGDSFC, PGDSBC",
                        ", '2', '1', '10', '255255255', '000000000'")
                + "INSERT INTO MFPTD (PTDIDC, PTDORD, PTDPAR, PTDLBL, PTDTXT, PTDWDT, PTDIPT, PTDALI, PTDVSB, PTDVAR, PTDLVR, PTDIDP, PTDSCI)\n"
                + "VALUES (9, 1, 0, 'Name', 'Name', 200, 1, 1, 1, -1, -1, 'Fruit', 'name');\n"
                + "INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR) VALUES (1, -2, 'X13', 1, 138, 1, '');\n");
        ListView list = ((ColumnControl) form.controls.findControl(9)).listView;
        assertTrue(ExampleProject.serveUntil(() -> list.getAdapter() != null && list.getChildCount() == 2, 5));
        TextView pear = (TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(0);
        assertEquals("Pear", pear.getText().toString());
        assertEquals(Color.rgb(0, 0, 255), pear.getCurrentTextColor());
    }

    @Test
    public void aTwoColumnChartDrawsBothColumns() throws Exception {
        CMyFormDlg form = open("CREATE TABLE Sales (month NTEXT, north INT, south INT);\n"
                + "INSERT INTO Sales VALUES ('Jan', 10, 30), ('Feb', 20, 40);\n"
                + control(12, 12, 10, 10, 220, 200, "000000000", "", ", PGDSTP, PGDTOS, PGDCTB, PGDCCL, PGDSFD, PGDIM2",
                        ", '6', '2', 'Sales', 'month', 'north' || char(2) || 'south', '''North''' || char(2) || '''South'''")
                + "INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR) VALUES (1, -2, 'X13', 1, 138, 1, '');\n");
        XYPlot plot = (XYPlot) form.controls.findControl(12).getView();
        assertTrue(ExampleProject.serveUntil(() -> plot.getSeriesSet().size() == 2, 5));
        List<String> drawn = new ArrayList<>();
        for (XYSeries series : plot.getSeriesSet()) {
            drawn.add(series.getTitle() + " " + series.getY(0) + " " + series.getY(1));
        }
        assertTrue(drawn.toString(), drawn.contains("North 10.0 20.0"));
        assertTrue(drawn.toString(), drawn.contains("South 30.0 40.0"));
    }

    @Test
    public void aFailingTableQueryInStep138TripsTheLastStepFailedBranch() throws Exception {
        CMyFormDlg form = open(control(9, 9, 10, 10, 220, 160, "000000000", "", ", PGDTOS, PGDNOM", ", '2', 'tblGone'")
                + "INSERT INTO MFPTD (PTDIDC, PTDORD, PTDPAR, PTDLBL, PTDTXT, PTDWDT, PTDIPT, PTDALI, PTDVSB, PTDVAR, PTDLVR, PTDIDP, PTDSCI)\n"
                + "VALUES (9, 1, 0, 'Name', 'Name', 200, 1, 1, 1, -1, -1, 'Gone', 'name');\n");
        String s = "\u0002";
        BatchRunner runner = ExampleProject.runSteps(form, new int[] { 138, 368, 88, 25, 88, 369 }, "", "",
                "TVAR(0)" + s + "'failed'", "", "TVAR(0)" + s + "'ok'", "");
        assertEquals("failed", runner.variables.m_variaveis[0]);
        // the step's own error state: the table's error, at the step's code
        runner = ExampleProject.runSteps(form, new int[] { 138 }, "");
        ExampleProject.assertError(runner, -2, "Error refreshing controls!\r\nError refreshing Table(tblGone)!", "1.1", 1);
        assertTrue(runner.errorInfo.name, runner.errorInfo.name.contains("no such table"));
    }
}
