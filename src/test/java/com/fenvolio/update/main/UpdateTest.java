/*
 * These tests run the updater end to end inside a temporary home folder. Each test lays out files
 * under .BsPOS, calls Update.main, then polls for the closing dialog, reads its message and
 * disposes it until System.exit is attempted. A security manager turns that exit into an exception
 * and keeps the status. A toolkit-wide window listener captures the UpdateUI that opened, so tests
 * can read its bar and label. tearDown removes both hooks after each test.
 */
package com.fenvolio.update.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateTest {

    static final String SUCCESS = "Se actualizo a la ultima version\n ya puedes abrir el sistema";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File home;
    /**
     * Written on whichever thread calls exit and read by the polling loop; null means no exit has
     * been attempted yet.
     */
    volatile Integer exitStatus;
    volatile UpdateUI shown;
    /**
     * This runs on the event dispatch thread and keeps the latest UpdateUI opened, so a second run
     * within one test replaces the first window.
     */
    final AWTEventListener opened = e -> {
        if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof UpdateUI) {
            shown = (UpdateUI) e.getSource();
        }
    };

    @Before
    public void setUp() {
        home = tmp.getRoot();
        System.setProperty("user.home", home.getPath());
        Toolkit.getDefaultToolkit().addAWTEventListener(opened, AWTEvent.WINDOW_EVENT_MASK);
        // MakeUpdate ends in System.exit(0): refuse it and keep the status.
        System.setSecurityManager(new SecurityManager() {
            // The empty check lets every other permission through, so exit is the only thing
            // refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                // The status is stored before throwing, and the throw keeps the JVM alive for the
                // test's assertions.
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void tearDown() {
        System.setSecurityManager(null);
        Toolkit.getDefaultToolkit().removeAWTEventListener(opened);
    }

    // Starts the program, closes its closing message and returns that message's text.
    String runUpdate() throws Exception {
        exitStatus = null;
        Update.main(new String[0]);
        String message = null;
        Window dialog = null;
        // 600 passes of 50 ms give about 30 seconds; if no exit comes by then, exitStatus stays
        // null and the assertion below fails.
        for (int i = 0; exitStatus == null && i < 600; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    // This assumes the option pane is the first component of the dialog's content
                    // pane and that its message is a plain String.
                    message = (String) ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
                    dialog = w;
                }
            }
            if (dialog != null) {
                // Again on each pass: a dispose that comes before the modal loop starts misses it.
                EventQueue.invokeAndWait(dialog::dispose);
            }
            Thread.sleep(50);
        }
        assertEquals(Integer.valueOf(0), exitStatus);
        return message;
    }

    File write(String path, byte[] content) throws Exception {
        File f = new File(home, path);
        // Nested paths such as .BsPOS/update/lib/a.jar need their parent folders created first.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    String read(File dir, String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()));
    }

    static List<String> sorted(String[] names) {
        Arrays.sort(names);
        // File.list gives no order guarantee, so names are sorted before comparing.
        return Arrays.asList(names);
    }

    File installFolder() throws Exception {
        File install = tmp.newFolder("install");
        // The install path goes on the third line; the failure test writes only two lines and
        // expects an ArrayIndexOutOfBoundsException in the log.
        write(".BsPOS/url.config", ("uno\ndos\n" + install.getPath() + "\n").getBytes());
        return install;
    }

    @Test
    public void copiesLibAndTopLevelFilesButNotUpdateJarNorSubfolders() throws Exception {
        File install = installFolder();
        write(".BsPOS/update/lib/a.jar", "lib a".getBytes());
        write(".BsPOS/update/lib/b.jar", "lib b".getBytes());
        write(".BsPOS/update/sistema.jar", "sistema".getBytes());
        write(".BsPOS/update/config.txt", "config".getBytes());
        write(".BsPOS/update/Update.jar", "updater".getBytes());
        write(".BsPOS/update/sub/otro.txt", "otro".getBytes());

        assertEquals(SUCCESS, runUpdate());
        assertNotNull(shown);
        // Update.jar and the sub folder exist in the source, yet only lib and the other top-level
        // files are expected here.
        assertEquals(Arrays.asList("config.txt", "lib", "sistema.jar"), sorted(install.list()));
        assertEquals(Arrays.asList("a.jar", "b.jar"), sorted(new File(install, "lib").list()));
        assertEquals("lib a", read(install, "lib/a.jar"));
        assertEquals("lib b", read(install, "lib/b.jar"));
        assertEquals("sistema", read(install, "sistema.jar"));
        assertEquals("config", read(install, "config.txt"));
        assertTrue(new File(home, "update0.log").exists());
    }

    @Test
    public void reportsFailureAndLogsItWithoutUrlConfigWithAShortOneOrWithoutUpdateFolder() throws Exception {
        String failure = "No se ha realizado la actualizacion\nrevise los permisos de usuario";
        // The same home is reused for three runs: no url.config, a two-line one, then a full one
        // with no update folder.
        assertEquals(failure, runUpdate());
        assertTrue(read(home, "update0.log").contains("SEVERE"));

        write(".BsPOS/url.config", "uno\ndos\n".getBytes());
        assertEquals(failure, runUpdate());
        assertTrue(read(home, "update0.log").contains("ArrayIndexOutOfBoundsException"));

        installFolder();
        assertEquals(failure, runUpdate());
        assertTrue(read(home, "update0.log").contains("NullPointerException"));
    }

    @Test
    public void logsExceptionsThatEscapeAnyThread() throws Exception {
        // The program is run first so that it installs its handler for uncaught exceptions before
        // the throwing thread starts.
        runUpdate();
        Thread t = new Thread(() -> {
            throw new IllegalStateException("fallo de prueba");
        }, "hilo-prueba");
        t.start();
        t.join();
        assertTrue(read(home, "update_uncaught0.log").contains("Thread hilo-prueba: fallo de prueba"));
    }

    @Test
    public void progressBarFollowsTheBytesCopiedAndStaysAtZeroUnder1000Bytes() throws Exception {
        installFolder();
        new File(home, ".BsPOS/update/lib").mkdirs();
        File big = write(".BsPOS/update/grande.jar", new byte[300000]);
        assertEquals(SUCCESS, runUpdate());
        // After copying 300000 bytes the bar should end at 1000, and the label should show the
        // last file copied.
        assertEquals(1000, shown.bar.getValue());
        assertEquals("grande.jar", shown.fileName.getText());

        // Deleting the large file leaves only the 999-byte one, so the second run checks that the
        // bar stays at 0.
        big.delete();
        write(".BsPOS/update/chico.jar", new byte[999]);
        assertEquals(SUCCESS, runUpdate());
        assertEquals(0, shown.bar.getValue());
    }
}
