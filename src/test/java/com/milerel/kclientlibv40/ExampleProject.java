package com.milerel.kclientlibv40;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Lays out a project folder (KClient.ini, the project's SQL and its <project>.KIU files) in the
 * launcher's data folder: the settings file and the files are copied and the project database is
 * built from schema.sql, then the other .sql files in name order.
 */
public class ExampleProject {

    public static File install(File projectDir, Context context) throws IOException {
        File data = context.getExternalFilesDir(null);
        data.mkdirs();
        File ini = new File(projectDir, "KClient.ini");
        Files.copy(ini.toPath(), new File(data, "KClient.ini").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        IniFile settings = new IniFile();
        settings.load(ini.getPath());
        File db = new File(data, settings.getValue("KConfig", "Project", ""));
        // the project's files (its <project>.KIU folder), e.g. the pictures its forms show
        String project = settings.getValue("KConfig", "Project", "");
        File files = new File(projectDir, project.replaceAll("\\.[^.]*$", "") + ".KIU");
        File[] shipped = files.listFiles();
        if (shipped != null) {
            new File(data, files.getName()).mkdirs();
            for (File f : shipped) {
                Files.copy(f.toPath(), new File(new File(data, files.getName()), f.getName()).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        db.delete();
        SQLiteDatabase sqlite = SQLiteDatabase.openOrCreateDatabase(db, null);
        try {
            File[] scripts = projectDir.listFiles((dir, name) -> name.endsWith(".sql") && !name.equals("schema.sql"));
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
        for (String line : new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8).split("\n")) {
            if (line.trim().startsWith("--")) {
                continue;
            }
            statement.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                db.execSQL(statement.toString());
                statement.setLength(0);
            }
        }
    }
}
