// Stand-in for the QuickBlox Android SDK (com.quickblox.core.io): stream helpers.
package com.quickblox.core.io;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    public static void closeQuietly(InputStream input) {
        if (input == null) return;
        try {
            input.close();
        } catch (IOException ignored) {
        }
    }
}
