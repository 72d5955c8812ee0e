package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.zip.ZipFile;

/** Form 6 (example/form6.sql): text file, zip, XML and JSON steps. */
@RunWith(RobolectricTestRunner.class)
public class FileStepTest {

    CMyFormDlg form;

    @Before
    public void openFormSix() throws Exception {
        form = ExampleProject.openForm(6);
    }

    /** Clicks a button, then lets the main looper serve the job until the label shows expected, or 5 s pass. */
    private String click(int control, String expected) throws InterruptedException {
        return ExampleProject.click(form, control, expected, 5);
    }

    /**
     * Run: ops 445/267 (method 2, ZipArchive)/268/444 write, zip, extract and read back a text file in
     * the project folder; ops 273/277 read an XML attribute and element, op 535 a JSON key.
     */
    @Test
    public void runWritesZipsExtractsAndReadsFilesXmlAndJson() throws Exception {
        assertEquals("Hello files, pen 12, Porto", click(2, "Hello files, pen 12, Porto"));
        File folder = new File(CDadosCarregados.appPath);
        assertEquals(folder.getAbsolutePath(), new File(form.CalculaExpressaoStr("LVAR(1)", new TempVars())).getAbsolutePath());
        assertTrue(new File(folder, "note.txt").isFile());
        assertTrue(new File(folder, "copy.txt").isFile());
        ZipFile zip = new ZipFile(new File(folder, "note.zip"));
        try {
            assertEquals(1, zip.size());
            assertEquals("note.txt", zip.entries().nextElement().getName());
        } finally {
            zip.close();
        }
    }

    /** Runs steps as ScriptCommands.loadJob builds them on form 6; returns the runner. */
    private BatchRunner run(int[] opcodes, String... params) {
        return ExampleProject.runSteps(form, opcodes, params);
    }

    private static void assertError(BatchRunner runner, int index, String start, String location) {
        ExampleProject.assertError(runner, index, start, location, 1);
    }

    /**
     * Error paths: reading a missing file (444), extracting a missing zip (268), a bad XML document
     * (277) and a bad JSON document (535) each leave -1, the step's message, its location and the
     * step's code in the error state; a good step after a bad one clears it.
     */
    @Test
    public void missingFilesAndBadDocumentsSetTheStepsErrorState() {
        String s = "\u0002";
        String missing = new File(CDadosCarregados.appPath, "missing.txt").getAbsolutePath();
        assertError(run(new int[] { 444 }, "'" + missing + "'" + s + "TVAR(1)" + s + "0"),
                -1, "File not found!", "1.3146");
        assertError(run(new int[] { 268 }, "'" + missing + "'" + s + "'" + missing + ".out'" + s + "''" + s + "TVAR(1)"),
                -1, "File not found!", "1.3136");
        assertError(run(new int[] { 277 }, "'<item><price>12</item>'" + s + "'item/price'" + s + "TVAR(1)"),
                -1, "Error parsing xml!", "1.3165");
        assertError(run(new int[] { 277 }, "'<item><price>12</price></item>'" + s + "'item/cost'" + s + "TVAR(1)"),
                -1, "XML element not found!", "1.3166");
        BatchRunner json = run(new int[] { 535 }, "'{\"city\": \"Porto\"'" + s + "'city'" + s + "TVAR(1)" + s + "TVAR(2)");
        assertError(json, -1, "Error parsing JSON!", "1.3175");
        assertEquals("0", json.variables.m_variaveis[2]);
        assertError(run(new int[] { 535 }, "'{\"city\": \"Porto\"}'" + s + "'town'" + s + "TVAR(1)" + s + "TVAR(2)"),
                -1, "JSON value not found!", "1.3176");

        BatchRunner good = run(new int[] { 535, 535 }, "'{\"city\": \"Porto\"'" + s + "'city'" + s + "TVAR(1)" + s + "TVAR(2)",
                "'{\"city\": \"Porto\"}'" + s + "'city'" + s + "TVAR(1)" + s + "TVAR(2)");
        assertEquals(0, good.errorInfo.index);
        assertEquals("Porto", good.variables.m_variaveis[1]);
    }
}
