/*
 * Keeps a process-wide, in-memory log of ApiError and QBError failures, capped at 300 entries.
 * Each logError call builds an Entry on the caller's thread, then starts a new thread that hands
 * it to the synchronized addEntry, so callers never wait on the list lock. Because those threads
 * may finish in any order, list order can differ from timestamp order.
 */
package com.tellanix.uim.errors;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ErrorLogger {
    private static volatile ErrorLogger instance = null;

    protected ErrorLogger() {}

    private List<Entry> entries = new ArrayList<>();

    /**
     * Uses double-checked locking, and the volatile field makes the constructed instance visible
     * to threads that skip the lock.
     */
    static public ErrorLogger getInstance() {
        if (instance == null) {
            synchronized(ErrorLogger.class) {
                if (instance == null) {
                    instance = new ErrorLogger();
                }
            }
        }
        return instance;
    }

    public void logError(ApiError code, String detail) {
        logError(code, detail, null);
    }

    public void logError(QBError code, String detail) {
        logError(code, detail, null);
    }

    public void logError(final ApiError code, final String detail, final String note) {
        final Entry entry = new Entry();
        entry.code = code.getCode();
        // A null or empty detail keeps the Entry default. The two-argument overloads pass a null
        // note, so their entries keep the empty default note.
        if (!TextUtils.isEmpty(detail)) entry.detail = detail;
        if (!TextUtils.isEmpty(note)) entry.note = note;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                addEntry(entry);
            }
        })).start();
    }

    public void logError(final QBError code, final String detail, final String note) {
        System.out.println(note + " " + detail);
        final Entry entry = new Entry();
        entry.code = code.getCode();
        if (!TextUtils.isEmpty(detail)) entry.detail = detail;
        if (!TextUtils.isEmpty(note)) entry.note = note;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                addEntry(entry);
            }
        })).start();
    }

    private synchronized void addEntry(Entry entry) {
        // Drops the oldest entries first: with 300 entries stored, adding one removes index 0, so
        // the size stays at 300.
        while (entries.size() >= 300) {
            entries.remove(0);
        }
        entries.add(entry);
    }

    class Entry {

        String code = "Undefine";
        String detail = "No detail";
        String note = "";
        final DateTime date = new DateTime(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Asia/Taipei")));

        @Override
        public String toString() {
            return "\n\nCode: " + code + "\n  Detail: " + detail + "\n  Note: " + note + "\n  Date: " + date.toString("yyyy/MM/dd HH:mm:ss");
        }
    }
}
