package com.sysdevmobile.MSSTabletV50;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.milerel.kclientlibv40.CDadosCarregados;
import com.milerel.kclientlibv40.CMyFormDlg;
import com.milerel.kclientlibv40.CUtil;
import com.milerel.kclientlibv40.DbConnection;
import com.milerel.kclientlibv40.DbQuery;
import com.milerel.kclientlibv40.IniFile;
import com.milerel.kclientlibv40.TerminalLogin;

/**
 * The launcher: sets the runtime going on the project that KClient.ini names ([KConfig] Project,
 * a database file in the data folder), then starts the project's first form and, when that form
 * closes, releases the resources and finishes.
 */
public class KClientDlg extends Activity {

    static final int REQUEST_FIRST_FORM = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CDadosCarregados.mainDialog = this;
        CDadosCarregados.currentActivity = this;
        CDadosCarregados.m_androidMainActivity = this;
        CDadosCarregados.appContext = getApplicationContext();
        CDadosCarregados.uiThreadId = android.os.Process.myTid();
        // All later paths are built under this folder.
        CDadosCarregados.dataPath = getExternalFilesDir(null).getAbsolutePath();
        CDadosCarregados.density = getResources().getDisplayMetrics().density;
        CDadosCarregados.terminalLogin = new TerminalLogin();
        CDadosCarregados.initialize(this);

        IniFile settings = new IniFile();
        settings.load(CUtil.normalizePath(CDadosCarregados.dataPath + "\\KClient.ini"));
        String project = settings.getValue("KConfig", "Project", "");
        // On this error, as on the one below, the activity stays open with the message. No form
        // starts and finish() is not called.
        if (project.equals("")) {
            CUtil.showMessage("No project: KClient.ini names none ([KConfig] Project).", this);
            return;
        }
        DbConnection db = new DbConnection();
        if (!db.open(CUtil.normalizePath(CDadosCarregados.dataPath + "\\" + project), "", CDadosCarregados.K_DB_FIELDS, false, true)) {
            CUtil.showMessage("Error. Unable to open the project " + project + ".", this);
            return;
        }
        CDadosCarregados.mainDatabase = db;
        CDadosCarregados.appDatabase = db;
        // Only the last extension is dropped: "Shop.v2.db" gives "Shop.v2", and a name with no dot
        // is kept as it is.
        CDadosCarregados.projectName = project.contains(".") ? project.substring(0, project.lastIndexOf('.')) : project;
        CDadosCarregados.appPath = CUtil.normalizePath(CDadosCarregados.dataPath + "\\" + CDadosCarregados.projectName + ".KIU");
        // the project's own folder, where the forms keep their files
        new java.io.File(CDadosCarregados.appPath).mkdirs();

        // The first form: the setting, else the page marked first (PAGFPG), else the lowest page.
        // The design size the forms scale from: the settings, else the first form's size.
        int firstForm = CUtil.StringToInt(settings.getValue("KConfig", "FirstForm", "0"));
        CDadosCarregados.formWidth = CUtil.StringToInt(settings.getValue("KConfig", "DesignWidth", "0"));
        CDadosCarregados.formHeight = CUtil.StringToInt(settings.getValue("KConfig", "DesignHeight", "0"));
        DbQuery q = new DbQuery(db);
        // If the query fails, firstForm keeps the setting's value and the design size stays as
        // read from the settings.
        if (q.execute("Select PAGIDJ, PAGWDT, PAGHGT From MFPAG Order By PAGFPG Desc, PAGIDJ")) {
            q.moveFirst();
            // With no FirstForm setting (0), the loop stops at the first row. If the setting names
            // a page that is not in MFPAG, the loop runs to the end, and firstForm and the design
            // size stay as the settings gave them.
            while (!q.isEof() && firstForm > 0 && CUtil.StringToInt(q.readString(0)) != firstForm) {
                q.moveNext();
            }
            if (!q.isEof()) {
                firstForm = CUtil.StringToInt(q.readString(0));
                // The page's size replaces both values when either setting is missing or 0, so
                // both must be set to take effect.
                if (CDadosCarregados.formWidth <= 0 || CDadosCarregados.formHeight <= 0) {
                    CDadosCarregados.formWidth = CUtil.StringToInt(q.readString(1));
                    CDadosCarregados.formHeight = CUtil.StringToInt(q.readString(2));
                }
            }
        }
        q.close();
        // unit mode 3: the forms scale from the design size to the screen (CMyFormDlg.computeRange)
        CDadosCarregados.printCopies = 3;

        CDadosCarregados.lastTimestamp = System.currentTimeMillis();
        Intent intent = new Intent(this, CMyFormDlg.class);
        // The same timestamp is kept globally and passed to the form.
        intent.putExtra("m_lauchTimeStamp", CDadosCarregados.lastTimestamp);
        intent.putExtra("PAGIDJ", firstForm);
        intent.putExtra("FIRST_FORM", true);
        startActivityForResult(intent, REQUEST_FIRST_FORM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code counts, including a cancel, so closing the first form always ends the
        // app.
        if (requestCode == REQUEST_FIRST_FORM) {
            CDadosCarregados.releaseResources();
            finish();
        }
    }
}
