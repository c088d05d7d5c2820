/*
 * Entry point that sets up logging first and then builds, shows and starts UpdateUI on the event
 * dispatch thread. If logging setup throws, the UI is never started and the error goes only to the
 * global logger.
 */
package com.fenvolio.update.main;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Update {

    public static void main(String[] args) {
        try {
            logProperties();
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    UpdateUI updateUI = new UpdateUI();
                    updateUI.setVisible(true);
                    updateUI.startUpdates();
                }
            });
        } catch (SecurityException | IOException ex) {
            Logger.getGlobal().log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public static void logProperties() throws SecurityException, IOException {
        // Installed before the file handler, so uncaught exceptions on any thread, including the
        // event thread, reach the update_uncaught log.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
        String pattern = "%h/update%g.log";

        // Rotating append log of up to 3 files of 10485760 bytes each, with %g numbering them 0 to
        // 2.
        FileHandler fileHandler = new FileHandler(pattern, 1024 * 1024 * 10, 3, true);
        fileHandler.setLevel(Level.ALL);
        fileHandler.setFormatter(new SimpleFormatter());
        Logger.getGlobal().addHandler(fileHandler);
        // Without this the global logger inherits the root level, and records below INFO would
        // never reach the handler.
        Logger.getGlobal().setLevel(Level.ALL);
        Logger.getGlobal().getHandlers()[0].setLevel(Level.ALL);
    }
}
