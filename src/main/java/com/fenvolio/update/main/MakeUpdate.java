/*
 * Copies staged update files from a hidden folder in the user's home into an installation
 * directory read from a config file, showing each file's progress on a bar and then ending the
 * JVM. run calls updateSoftware, which finds the destination, copies update/lib into the
 * destination's lib folder, and then copies the top-level files of update into the destination
 * root. copy moves the bytes and drives the shared bar and file-name display through the fields
 * inc and count, which are reset for each file. Whether the update succeeds or fails, a dialog is
 * shown and the process exits.
 */
package com.fenvolio.update.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class MakeUpdate implements Runnable {

    UpdateUI updateUI;
    JProgressBar bar;
    /**
     * Fixed range of the bar; each file's progress is scaled to 0..1000.
     */
    private final int MAX_BAR = 1000;
    /**
     * Bytes per bar step, recomputed per file; for example a 250000-byte file gives 250, so after
     * 125000 bytes the bar shows 500.
     */
    long inc;//incremento de la barra
    long count;

    public MakeUpdate(JProgressBar bar, UpdateUI updateUI) {
        this.bar = bar;
        this.updateUI = updateUI;

        this.bar.setMaximum(MAX_BAR);
    }

    private void updateSoftware() throws FileNotFoundException, IOException {
        // Holds both url.config and the update staging folder.
        String dirSource = System.getProperty("user.home") + "/.BsPOS/";
        String dirDest = "";
        // la tercera linea de url.config es el directorio de instalacion
        try (BufferedReader br = new BufferedReader(new FileReader(dirSource + "url.config"))) {
            // Index 2 is the third line. A file with fewer lines throws
            // ArrayIndexOutOfBoundsException, reported as a failure in run.
            dirDest = br.lines().toArray()[2].toString() + "/";
        }

        // mkdir creates only this last level, so dirDest itself must already exist or later copies
        // fail.
        File dirLibDest = new File(dirDest + "lib/");
        if (!dirLibDest.exists()) {
            dirLibDest.mkdir();
        }

        // listFiles returns null when the folder is missing, which ends the update with a
        // NullPointerException, reported as a failure in run.
        for (File fichero : new File(dirSource + "update/lib").listFiles()) {
            if (fichero.isFile()) {
                File f = new File(dirDest + "lib/" + fichero.getName());
                // An existing read-only target is made writable so the output stream can overwrite
                // it; the result of setWritable is not checked.
                if (f.isFile() && f.exists() && !f.canWrite()) {
                    f.setWritable(true);
                }
                copy(fichero, f);
            }
        }

        // Second pass: only plain files at the top of update are copied, so the lib subfolder is
        // not copied again here.
        for (File fichero : new File(dirSource + "update").listFiles()) {
            if (fichero.isFile()) {
                File f = new File(dirDest + fichero.getName());
                if (f.isFile() && f.exists() && !f.canWrite()) {
                    f.setWritable(true);
                }
                // Update.jar is left out of the copy to the installation root.
                if (!fichero.getName().equals("Update.jar")) {
                    copy(fichero, f);
                }
            }
        }

    }

    private void copy(File origen, File destino) throws FileNotFoundException, IOException {
        if (origen.isFile()) {
            updateUI.setFileName(origen.getName());

            bar.setValue(0);
            // Files under 1000 bytes give inc 0; the check before setValue skips scaling then, so
            // the bar stays at 0.
            inc = origen.length() / MAX_BAR;
            count = 0;

            byte[] bufer = new byte[1024];
            int longitud;
            try (FileInputStream is = new FileInputStream(origen); FileOutputStream os = new FileOutputStream(destino)) {
                // read returns -1 at end of stream, which ends the loop.
                while ((longitud = is.read(bufer)) > 0) {
                    os.write(bufer, 0, longitud);
                    count += longitud;
                    if (inc > 0) {
                        bar.setValue((int) (count / inc));
                    }
                }
            }
        }
    }

    /**
     * The finally block exits with status 0 on success and failure alike; both failure branches
     * show the same message.
     */
    @Override
    public void run() {
        try {
            updateSoftware();
            updateUI.setVisible(false);
            JOptionPane.showMessageDialog(null, "Se actualizo a la ultima version\n ya puedes abrir el sistema");
            updateUI.dispose();
        } catch (FileNotFoundException ex) {
            Logger.getGlobal().log(Level.SEVERE, ex.getMessage(), ex);
            updateUI.setVisible(false);
            JOptionPane.showMessageDialog(null, "No se ha realizado la actualizacion\nrevise los permisos de usuario");
        } catch (IOException | RuntimeException ex) {
            Logger.getGlobal().log(Level.SEVERE, ex.getMessage(), ex);
            updateUI.setVisible(false);
            JOptionPane.showMessageDialog(null, "No se ha realizado la actualizacion\nrevise los permisos de usuario");
        } finally {
            System.exit(0);
        }
    }

}
