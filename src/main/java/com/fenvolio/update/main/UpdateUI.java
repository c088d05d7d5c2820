package com.fenvolio.update.main;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class UpdateUI extends JFrame {

    JLabel fileName = new JLabel("Actualizando el sistema...");
    JProgressBar bar = new JProgressBar();

    public UpdateUI() {
        super("Actualizacion");
        add(fileName, BorderLayout.NORTH);
        add(bar, BorderLayout.CENTER);
        setSize(400, 100);
        setLocationRelativeTo(null);
    }

    public void setFileName(String name) {
        fileName.setText(name);
    }

    // The copy blocks, so it runs on its own thread and the window keeps painting.
    public void startUpdates() {
        new Thread(new MakeUpdate(bar, this)).start();
    }
}
