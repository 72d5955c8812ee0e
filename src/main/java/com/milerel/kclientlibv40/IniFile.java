package com.milerel.kclientlibv40;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings file of "[Section]" headers and "Key=Value" lines; ';' and '#' start comments.
 * Sections and keys are matched without regard to case.
 */
public class IniFile
{
    private final Map<String, String> values = new HashMap<>();

    /**
     * Reads the file; a file that can't be read leaves no settings.
     */
    public boolean load(String path) {
        values.clear();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String section = "";
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq > 0) {
                    values.put(key(section, line.substring(0, eq).trim()), line.substring(eq + 1).trim());
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String getValue(String section, String name, String defaultValue) {
        String v = values.get(key(section, name));
        return (v == null) ? defaultValue : v;
    }

    private static String key(String section, String name) {
        return section.toLowerCase() + "\u0000" + name.toLowerCase();
    }
}
