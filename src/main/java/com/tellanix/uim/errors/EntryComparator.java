package com.tellanix.uim.errors;

import java.util.Comparator;

/**
 * Needed because each entry is added from its own thread, so list order may differ from call
 * order.
 */
class EntryComparator implements Comparator<ErrorLogger.Entry> {

    // Orders log entries by the time they were created
    @Override
    public int compare(ErrorLogger.Entry e1, ErrorLogger.Entry e2) {
        return e1.date.compareTo(e2.date);
    }

}
