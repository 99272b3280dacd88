/*
 * Resolves each setting through three layers: changed values first, then the MIDlet's application
 * properties, then defaults parsed from a bundled resource. The constructor loads the defaults and
 * the persisted changes once. set edits the changed table and, when asked, rewrites all of it to
 * one RMS record, in the same key=value text that parse reads back.
 */
package com.pelvazo.app;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import appkit.j2me.base.midlet.MidletHolder;

/**
 * The app's settings: a changed value (kept in RMS when persisted), else the descriptor's
 * attribute of that name with '-' for '.', else the default shipped in /settings.properties.
 */
public final class Settings {
    private static final String STORE = "settings";

    private final Hashtable defaults;
    private final Hashtable changed;

    Settings() {
        // A missing resource makes getResourceAsStream return null and readAll fail, so
        // readResource returns no bytes and the defaults are empty.
        defaults = parse(readResource("/settings.properties"));
        byte[] stored = AppManager.loadRecord(STORE, STORE);
        changed = stored == null ? new Hashtable() : parse(stored);
    }

    public String get(String key) {
        String value = (String) changed.get(key);
        MIDlet midlet = MidletHolder.getInstance();
        if (value == null && midlet != null)
            value = midlet.getAppProperty(key.replace('.', '-'));
        return value != null ? value : (String) defaults.get(key);
    }

    public String getString(String key) {
        return get(key);
    }

    public String getProperty(String key) {
        return get(key);
    }

    /** True only for "true" */
    public boolean getBoolean(String key) {
        return "true".equals(get(key));
    }

    /** 0 when missing or not a number */
    public int getInt(String key) {
        // The cast keeps only the low 32 bits of a larger value.
        return (int) getLong(key);
    }

    public long getLong(String key) {
        try {
            // A null value throws NullPointerException at trim and a non-number throws
            // NumberFormatException; both are RuntimeExceptions and give 0.
            return Long.parseLong(get(key).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Sets a value; persist keeps every changed value in RMS now */
    public synchronized void set(String key, String value, boolean persist) {
        if (value == null)
            changed.remove(key);
        else
            changed.put(key, value);
        // Persisting writes the whole changed table, not just this key, so an earlier unpersisted
        // change is saved too.
        if (persist) {
            StringBuffer out = new StringBuffer();
            for (Enumeration e = changed.keys(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                out.append(k).append('=').append(changed.get(k)).append('\n');
            }
            AppManager.saveRecord(STORE, STORE, AppManager.utf8(out.toString()));
        }
    }

    public void put(String key, String value, boolean persist) {
        set(key, value, persist);
    }

    /** key=value lines; # starts a comment */
    static Hashtable parse(byte[] data) {
        Hashtable table = new Hashtable();
        String text = AppManager.text(data);
        for (int start = 0; start < text.length();) {
            int end = text.indexOf('\n', start);
            // trim also removes a trailing carriage return, so files with CRLF line ends parse the
            // same way.
            String line = text.substring(start, end == -1 ? text.length() : end).trim();
            int eq = line.indexOf('=');
            // eq > 0 drops lines with no key; splitting at the first '=' keeps any later '=' in
            // the value, so "a=b=c" gives key "a" and value "b=c".
            if (eq > 0 && !line.startsWith("#"))
                table.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            start = end == -1 ? text.length() : end + 1;
        }
        return table;
    }

    static byte[] readResource(String path) {
        try {
            return HttpClient.readAll(Settings.class.getResourceAsStream(path));
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
