/*
 * Checks that IniFile reads bracketed sections of key=value lines and that getValue matches
 * section and key names whatever their case, returning the given default for a missing key or
 * file.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class IniFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsValuesBySectionWithoutRegardToCase() throws Exception {
        File f = folder.newFile("KClient.ini");
        // Comment lines starting with ';' and '#', spaces around '=', and Project in two sections
        // make each lookup prove trimming and keeping to its own section.
        Files.write(f.toPath(), ("; comment\n[KConfig]\nProject = A.db\nDemoMode=Y\n# other\n[Other]\nProject=B.db\n").getBytes());
        IniFile ini = new IniFile();
        ini.load(f.getPath());
        assertEquals("A.db", ini.getValue("kconfig", "PROJECT", ""));
        assertEquals("B.db", ini.getValue("Other", "Project", ""));
        assertEquals("Y", ini.getValue("KConfig", "DemoMode", "N"));
        assertEquals("N", ini.getValue("KConfig", "FirstForm", "N"));
    }

    @Test
    public void aMissingFileGivesTheDefaults() {
        IniFile ini = new IniFile();
        // load reports a missing file by returning false.
        assertFalse(ini.load(new File(folder.getRoot(), "none.ini").getPath()));
        assertEquals("x", ini.getValue("KConfig", "Project", "x"));
    }
}
