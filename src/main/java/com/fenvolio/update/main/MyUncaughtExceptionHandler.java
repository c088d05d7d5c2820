/*
 * Sends exceptions that no thread catches to a log named update_uncaught in the user's home, as
 * SEVERE records carrying the thread name, message and stack trace.
 */
package com.fenvolio.update.main;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Static, so every instance adds its own FileHandler to the same logger; two instances would
     * write each record twice.
     */
    static final Logger log = Logger.getLogger("UncaughtExceptionHandler");

    public MyUncaughtExceptionHandler() {
        FileHandler fh;
        try {
            // If the file cannot be opened the error is ignored and records go only to the parent
            // handlers.
            String pattern = "%h/update_uncaught%g.log";
            fh = new FileHandler(pattern, true);
            fh.setFormatter(new SimpleFormatter());
            log.addHandler(fh);
        } catch (IOException | SecurityException ex) {

        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String msg = String.format("Thread %s: %s", t.getName(), e.getMessage());
        LogRecord info = new LogRecord(Level.SEVERE, msg);
        info.setThrown(e);
        log.log(info);
    }

}
