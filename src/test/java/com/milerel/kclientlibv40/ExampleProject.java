package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.sysdevmobile.MSSTabletV50.KClientDlg;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Lays out a project folder (KClient.ini, the project's SQL and its <project>.KIU files) in the
 * launcher's data folder: the settings file and the files are copied and the project database is
 * built from schema.sql, then the other .sql files in name order. Also the tests' shared steps:
 * opening a form of the example, serving the main looper while a job runs, running script steps.
 */
public class ExampleProject {

    public static File install(File projectDir, Context context) throws IOException {
        File data = context.getExternalFilesDir(null);
        data.mkdirs();
        File ini = new File(projectDir, "KClient.ini");
        Files.copy(ini.toPath(), new File(data, "KClient.ini").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        IniFile settings = new IniFile();
        settings.load(ini.getPath());
        // The database file is named by KConfig/Project and sits in the data folder.
        File db = new File(data, settings.getValue("KConfig", "Project", ""));
        // the project's files (its <project>.KIU folder), e.g. the pictures its forms show
        String project = settings.getValue("KConfig", "Project", "");
        // Drops the last extension: 'Demo.db' gives 'Demo.KIU', and a name without a dot is kept
        // whole.
        File files = new File(projectDir, project.replaceAll("\\.[^.]*$", "") + ".KIU");
        File[] shipped = files.listFiles();
        // listFiles gives null when the folder is missing, and then nothing is copied.
        if (shipped != null) {
            new File(data, files.getName()).mkdirs();
            for (File f : shipped) {
                Files.copy(f.toPath(), new File(new File(data, files.getName()), f.getName()).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Each install starts from an empty database; otherwise the tables and rows of an earlier
        // install would remain.
        db.delete();
        SQLiteDatabase sqlite = SQLiteDatabase.openOrCreateDatabase(db, null);
        try {
            // schema.sql is left out here and run first, so the other scripts find its tables.
            File[] scripts = projectDir.listFiles((dir, name) -> name.endsWith(".sql") && !name.equals("schema.sql"));
            // Files sort by path, and all share one folder, so this is name order.
            Arrays.sort(scripts);
            run(sqlite, new File(projectDir, "schema.sql"));
            for (File script : scripts) {
                run(sqlite, script);
            }
        } finally {
            sqlite.close();
        }
        return data;
    }

    /** Runs a script's statements: each ends with ';' at the end of a line; '--' lines are comments. */
    static void run(SQLiteDatabase db, File script) throws IOException {
        StringBuilder statement = new StringBuilder();
        // With CRLF line ends each line keeps its '\r'; the trims below ignore it.
        for (String line : new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8).split("\n")) {
            if (line.trim().startsWith("--")) {
                continue;
            }
            statement.append(line).append('\n');
            // A statement may span lines and runs only when a line ends with ';'. A ';' inside a
            // line doesn't split it.
            if (line.trim().endsWith(";")) {
                db.execSQL(statement.toString());
                statement.setLength(0);
            }
        }
    }

    /** Starts the launcher on the project installed last; returns the intent it starts its first form with. */
    static Intent startLauncher() {
        KClientDlg launcher = Robolectric.buildActivity(KClientDlg.class).setup().get();
        // The form isn't created here; the tests build it from this intent.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Installs the example project (example/), then starts the launcher: see startLauncher. */
    static Intent launch() throws IOException {
        install(new File("example").getAbsoluteFile(), RuntimeEnvironment.getApplication());
        return startLauncher();
    }

    /** Opens the form the launcher's intent names, then idles the main looper. */
    static CMyFormDlg openForm(Intent started) {
        CMyFormDlg form = Robolectric.buildActivity(CMyFormDlg.class, started).setup().get();
        // Runs what setup posted to the main looper before the form is used.
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    /** Opens form page (PAGIDJ) with the launcher's intent, then idles the main looper. */
    static CMyFormDlg openForm(Intent started, int page) {
        started.putExtra("PAGIDJ", page);
        return openForm(started);
    }

    /** Installs the example project, starts the launcher and opens form page. */
    static CMyFormDlg openForm(int page) throws IOException {
        return openForm(launch(), page);
    }

    /** Sets the project variable VAR(n) to value, as if read from the database. */
    static void setVar(int n, Object value) {
        // Stored as text, so ports and other numbers become strings.
        CDadosCarregados.dbFieldValues[n] = String.valueOf(value);
        CDadosCarregados.dbFieldFlags[n] = false;
    }

    /** The text a control (a label, a field) of the form shows. */
    static String text(CMyFormDlg form, int control) {
        return ((TextView) form.controls.findControl(control).getView()).getText().toString();
    }

    /** Serves the main looper (a job's UI work) until done holds, or seconds pass; returns done. */
    static boolean serveUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        // At 10 ms per round, seconds * 100 rounds last about that many seconds. Each round idles
        // the looper so UI work posted by a worker runs.
        for (int i = 0; i < seconds * 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked again so a condition met in the last round still counts.
        return done.getAsBoolean();
    }

    /** Clicks a control of the form, then serves the main looper until done holds, or seconds pass. */
    static boolean clickUntil(CMyFormDlg form, int control, BooleanSupplier done, int seconds) throws InterruptedException {
        form.controls.findControl(control).getView().performClick();
        return serveUntil(done, seconds);
    }

    /** Serves the main looper until view shows expected, or seconds pass; returns what it shows. */
    static String waitForText(TextView view, String expected, int seconds) throws InterruptedException {
        serveUntil(() -> view.getText().toString().equals(expected), seconds);
        return view.getText().toString();
    }

    /** Serves the main looper until label 1 of the form shows expected, or seconds pass; returns what it shows. */
    static String waitForLabel(CMyFormDlg form, String expected, int seconds) throws InterruptedException {
        return waitForText((TextView) form.controls.findControl(1).getView(), expected, seconds);
    }

    /** Clicks a button, then serves the main looper until label 1 shows expected, or seconds pass; returns what it shows. */
    static String click(CMyFormDlg form, int control, String expected, int seconds) throws InterruptedException {
        form.controls.findControl(control).getView().performClick();
        return waitForLabel(form, expected, seconds);
    }

    /** A runner of steps as ScriptCommands.loadJob builds them on the form: step i has params[i], offset i + 1. */
    static BatchRunner runner(CMyFormDlg form, int[] opcodes, String... params) {
        ScannerState[] steps = new ScannerState[params.length];
        for (int i = 0; i < steps.length; i++) {
            steps[i] = new ScannerState();
            steps[i].label = params[i];
            steps[i].offset = i + 1;
        }
        return new BatchRunner(new ScriptCommands(form.uiHandler, form), form, form.uiHandler,
                steps.length, steps, opcodes, -2, 0, null, null, null);
    }

    /** Runs steps (see runner) on this thread; returns the runner. */
    static BatchRunner runSteps(CMyFormDlg form, int[] opcodes, String... params) {
        BatchRunner runner = runner(form, opcodes, params);
        runner.run(false);
        return runner;
    }

    /**
     * Starts steps (see runner) as the form starts a job: on a thread of their own, the steps that
     * don't wait running in passes on the UI thread; serve the main looper until it is finished.
     */
    static BatchRunner startSteps(CMyFormDlg form, int[] opcodes, String... params) {
        BatchRunner runner = runner(form, opcodes, params);
        // run(true), as the form's jobs run; the caller must serve the main looper for the UI
        // passes.
        new Thread(() -> runner.run(true), "job").start();
        return runner;
    }

    /** Asserts a step's error state: its index, a message starting with start, its location and the step's code. */
    static void assertError(BatchRunner runner, int index, String start, String location, int code) {
        assertEquals(index, runner.errorInfo.index);
        // Only the start is compared, and the full message becomes the failure text.
        assertTrue(runner.errorInfo.name, runner.errorInfo.name.startsWith(start));
        assertEquals(location, runner.errorInfo.value);
        assertEquals(code, runner.errorInfo.code);
    }
}
