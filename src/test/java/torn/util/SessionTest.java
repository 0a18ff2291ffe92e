package torn.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SessionTest {
    /**
     * Needs a MariaDB server on the local port with a test database. Setup and cleanup log in as
     * root.
     */
    public static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";

    public static void admin(String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    @BeforeAll
    static void createUser() throws SQLException {
        admin("DROP USER IF EXISTS prefs_ann");
        admin("CREATE USER prefs_ann IDENTIFIED BY 'first'");
        admin("GRANT SELECT ON test.* TO prefs_ann");
        // MariaDB lets a user alter its own password only with this privilege
        admin("GRANT CREATE USER ON *.* TO prefs_ann");
        // Session reads the connection URL and login prefix from these properties, so the login
        // ann connects as prefs_ann.
        System.setProperty("database.connection_spec", URL);
        System.setProperty("database.userprefix", "prefs_");
    }

    @AfterAll
    static void dropUser() throws SQLException {
        // Cleared so later tests in the same JVM do not inherit them.
        System.clearProperty("database.connection_spec");
        System.clearProperty("database.userprefix");
        admin("DROP USER IF EXISTS prefs_ann");
    }

    @Test
    void opensChangesThePasswordClosesAndRefusesABadOne() throws Exception {
        final List heard = new ArrayList();
        SessionListener listener = new SessionListener() {
            public void sessionOpened(Session session) { heard.add("opened " + session.getLogin()); }
            public void sessionClosed(Session session) { heard.add("closed"); }
            public void passwordChanged(Session session) { heard.add("changed " + session.getPassword()); }
        };
        Session.addSessionListener(listener);
        try {
            Session session = new Session("ann", "first");
            try (Statement s = session.getConnection().createStatement();
                 ResultSet r = s.executeQuery("SELECT CURRENT_USER()")) {
                r.next();
                assertEquals("prefs_ann@%", r.getString(1));
            }
            // Listeners hear opened, then changed with the new password, then closed, in that
            // order.
            session.changePassword("second");
            session.close();
            // Opening a session with the new password proves the change reached the server.
            new Session("ann", "second").close();
            assertEquals("[opened ann, changed second, closed, opened ann, closed]", heard.toString());

            // The old password is now refused. The message is the cannotStartSession text
            // formatted with the driver's own message, which is chained as the next exception.
            SQLException refused = assertThrows(SQLException.class, () -> new Session("ann", "first"));
            String expected = MessageFormat.format(ResourceBundle.getBundle("torn/text/error")
                    .getString("cannotStartSession"), new Object[] { refused.getNextException().getMessage() });
            assertEquals(expected, refused.getMessage());
        } finally {
            Session.removeSessionListener(listener);
        }
    }
}
