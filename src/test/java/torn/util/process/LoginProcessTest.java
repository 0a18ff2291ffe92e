/*
 * These tests drive LoginProcess and its LoginDialog against a live MariaDB server, reached
 * through SessionTest's URL and admin helper. A database user named prefs_bob is created once, and
 * the connection spec and the user prefix "prefs_" are set as system properties; the tests then
 * log in as "bob" and expect a Session to open. The event-thread helpers here fill in and submit
 * the dialog and find the showing error message. ProcessMonitorTest reuses shown().
 */
package torn.util.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static torn.util.SessionTest.URL;
import static torn.util.SessionTest.admin;

import java.awt.Window;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import torn.gui.Swing;
import torn.stdframe.LoginDialog;
import torn.util.Session;

/** LoginProcess with its LoginDialog opens a Session on MariaDB. */
class LoginProcessTest {

    /**
     * Any leftover user is dropped first, so CREATE USER cannot fail when the tests are run again.
     */
    @BeforeAll
    static void createUser() throws SQLException {
        admin("DROP USER IF EXISTS prefs_bob");
        admin("CREATE USER prefs_bob IDENTIFIED BY 'secret'");
        admin("GRANT SELECT ON test.* TO prefs_bob");
        System.setProperty("database.connection_spec", URL);
        System.setProperty("database.userprefix", "prefs_");
    }

    /**
     * This undoes createUser: the properties are cleared first and the user is dropped last.
     */
    @AfterAll
    static void dropUser() throws SQLException {
        System.clearProperty("database.connection_spec");
        System.clearProperty("database.userprefix");
        admin("DROP USER IF EXISTS prefs_bob");
    }

    /**
     * Without this, a dialog left open by one test could be found by shown() in the next.
     */
    @AfterEach
    void closeWindows() throws Exception {
        Swing.disposeAll();
    }

    /**
     * Counts calls of the callback given as LoginProcess's last argument; each test expects it to
     * fire only once the Session is closed.
     */
    final AtomicInteger done = new AtomicInteger();

    /** Types into the showing login dialog and presses OK from a later event (an error message is modal). */
    static void logIn(String login, String password) throws Exception {
        Swing.waitFor(() -> shown(LoginDialog.class) != null);
        LoginDialog dialog = Swing.window(LoginDialog.class);
        Swing.run(() -> {
            Swing.find(dialog, JTextField.class).setText(login);
            Swing.find(dialog, JPasswordField.class).setText(password);
            // If OK were clicked directly inside Swing.run, a modal error message would block the
            // run until it was closed, and only the test can close it, so the click goes to a
            // later event.
            SwingUtilities.invokeLater(() -> dialog.getRootPane().getDefaultButton().doClick());
        });
    }

    /** The first showing window holding a component of the class, or null (read on the event thread). */
    static <T extends java.awt.Component> T shown(Class<T> type) {
        // Window.getWindows also returns hidden windows, so isShowing skips dialogs that were
        // already closed.
        for (Window w : Window.getWindows())
            if (w.isShowing() && Swing.find(w, type) != null)
                return Swing.find(w, type);
        return null;
    }

    static JOptionPane message() {
        return shown(JOptionPane.class);
    }

    @Test
    void aWrongPasswordIsToldThenTheRightOneOpensTheSession() throws Exception {
        // the Session's own message (from torn/text/error), but for the driver's connection number
        String refused = assertThrows(SQLException.class, () -> new Session("bob", "wrong")).getMessage()
                .replaceAll("conn=\\d+", "");
        LoginProcess process = new LoginProcess(true, false, false, done::incrementAndGet);
        // The process starts on the event thread, so the test thread can go on to fill in the
        // dialog.
        SwingUtilities.invokeLater(process::start);

        logIn("bob", "wrong");
        Swing.waitFor(() -> message() != null);
        Swing.run(() -> {
            assertEquals(refused, ((String)message().getMessage()).replaceAll("conn=\\d+", ""));
            assertEquals("Log in", Swing.window(LoginDialog.class).getTitle());
            // Setting a value on a JOptionPane closes the dialog that holds it, and the process
            // returns to the still-open login dialog.
            message().setValue(Integer.valueOf(JOptionPane.OK_OPTION));
        });
        assertEquals(null, Swing.call(process::getSession));

        logIn("bob", "secret");
        Swing.waitFor(() -> shown(LoginDialog.class) == null && process.getSession() != null);
        Session session = Swing.call(process::getSession);
        assertEquals("bob", session.getLogin());
        // The session is open but not yet closed, so the callback has not run.
        assertEquals(0, done.get());
        session.close();
        assertEquals(1, done.get());
    }

    @Test
    void anAutoLogonThroughTheMonitorOpensTheSessionWithoutTheDialog() throws Exception {
        // This test differs from the first only in the third flag, and it calls start from the
        // test thread, not the event thread.
        LoginProcess process = new LoginProcess(true, false, true, done::incrementAndGet);
        process.attemptAutoLogon("bob", "secret");
        process.start();
        Swing.waitFor(() -> process.getSession() != null);
        assertEquals(null, Swing.window(LoginDialog.class));
        process.getSession().close();
        assertEquals(1, done.get());
    }
}
