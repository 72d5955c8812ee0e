/*
 * Installs the example project into a fresh data folder before each test, runs the launcher, and
 * checks what it leaves: the Intent for the first form and the databases, design size and terminal
 * configuration recorded in CDadosCarregados.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class KClientDlgTest {

    File data;

    @Before
    public void installExample() throws Exception {
        // Runs before every test, so each starts from a freshly installed example; the first-run
        // test depends on this to find no .KDB file.
        data = ExampleProject.install(new File("example").getAbsoluteFile(), RuntimeEnvironment.getApplication());
    }

    private Intent launch() {
        return ExampleProject.startLauncher();
    }

    @Test
    public void startsTheFirstFormOfTheProjectOnItsDatabases() {
        Intent form = launch();

        assertNotNull(form);
        assertEquals(CMyFormDlg.class.getName(), form.getComponent().getClassName());
        assertEquals(1, form.getIntExtra("PAGIDJ", -1));
        assertTrue(form.getBooleanExtra("FIRST_FORM", false));
        // The form receives the same launch timestamp the launcher records in CDadosCarregados.
        assertEquals(CDadosCarregados.lastTimestamp, form.getLongExtra("m_lauchTimeStamp", 0));
        DbQuery pages = new DbQuery(CDadosCarregados.mainDatabase);
        assertTrue(pages.execute("Select PAGTIT From MFPAG Order By PAGIDJ"));
        pages.moveNext();
        assertEquals("Example", pages.readString(0));
        // With no design size set in KClient.ini the form size is 480 by 800;
        // aFirstFormSettingWins shows the override.
        assertEquals(480, CDadosCarregados.formWidth);
        assertEquals(800, CDadosCarregados.formHeight);
    }

    @Test
    public void createsTheTerminalConfigurationOnTheFirstRunAndReadsItOnTheNext() {
        File[] before = data.listFiles((dir, name) -> name.endsWith(".KDB"));
        // A fresh install has no .KDB file, and one launch creates exactly one: the configuration
        // database with terminal code 1, an MFSYN table and a ToPDA folder.
        assertEquals(0, before.length);
        launch();
        assertEquals(1, data.listFiles((dir, name) -> name.endsWith(".KDB")).length);
        DbQuery config = new DbQuery(CDadosCarregados.configDatabase);
        assertEquals("1", CUtil.readSetting(config, "COD", null));
        assertTrue(config.execute("Select Count(*) From MFSYN"));
        assertTrue(new File(data, "ToPDA").isDirectory());

        // the next start reads the configuration that is there
        assertTrue(CUtil.saveSetting(config, "COD", "7", true));
        // Storing COD 7 and launching again shows the second start reads the existing
        // configuration instead of recreating it with code 1.
        launch();
        assertEquals("7", CDadosCarregados.terminalCode);
    }

    @Test
    public void aFirstFormSettingWins() throws Exception {
        // FirstForm=2 makes the launcher open page 2, and DesignWidth and DesignHeight replace the
        // 480 by 800 design size.
        java.nio.file.Files.write(new File(data, "KClient.ini").toPath(),
                "[KConfig]\nProject=Example.db\nFirstForm=2\nDesignWidth=600\nDesignHeight=1000\n".getBytes());
        Intent form = launch();
        assertEquals(2, form.getIntExtra("PAGIDJ", -1));
        assertEquals(600, CDadosCarregados.formWidth);
        assertEquals(1000, CDadosCarregados.formHeight);
    }
}
