/*
 * Opens a JDBC connection for one user from system properties and reports session events to
 * listeners shared by all instances. The constructor builds the login from an optional prefix and
 * connects. It turns failures into messages from the torn/text/error bundle, applies an optional
 * session language, then fires sessionOpened. changePassword and close run on the held connection
 * and fire their events afterwards. close nulls the connection, so isOpened turns false and the
 * asserting getters must not be used again.
 */
package torn.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

public class Session 
{
    private Connection connection;
    private String connectionSpec;

    /**
     * fullLogin is the prefixed name sent to the driver and login the bare name; originalPassword
     * keeps the constructor value while password follows changePassword.
     */
    private String fullLogin, login, originalPassword, password;


    public Session(String newLogin, String newPassword)
        throws SQLException
    {
        assert newLogin != null;
        assert newPassword != null;
        
        connectionSpec = System.getProperty("database.connection_spec");

        assert connectionSpec != null;

        final String loginPrefix = System.getProperty("database.userprefix");

        // Example: prefix "app_" and login "bob" connect as "app_bob".
        fullLogin = (loginPrefix == null) ? newLogin : (loginPrefix + newLogin);
        login = newLogin;
        originalPassword = newPassword;
        password = newPassword;

        try
        {
            connection = DriverManager.getConnection(connectionSpec,
                fullLogin, password);
        }

        catch (SQLException ex)
        {
            final ResourceBundle errorBundle = 
                ResourceBundle.getBundle("torn/text/error");

            // A driver state equal to "72000" gets the badLogin message; any other failure gets
            // cannotStartSession with the driver message as argument {0}. Both chain the original
            // exception.
            if (ex.getSQLState() != null && ex.getSQLState().equals("72000"))
            {
                final SQLException myEx = new SQLException(errorBundle.getString("badLogin"));
                myEx.setNextException(ex);
                throw myEx;
            }

            final SQLException myEx = new SQLException(
                MessageFormat.format(errorBundle.getString("cannotStartSession"),
                new Object[] {ex.getMessage()}));
            myEx.setNextException(ex);
            throw myEx;
        }

        // Listeners are notified only after the connection exists and the language has been
        // applied.
        setLanguage(connection);

        fireSessionOpened(this);
    }


    public String getLogin()
    {
        return login;
    }


    public String getPassword()
    {
        assert isOpened();
        return password;
    }


    public String getOriginalPassword()
    {
        return originalPassword;
    }


    public boolean isOpened()
    {
        return connection != null;
    }


    public Connection getConnection()
    {
        assert isOpened();
        return connection;
    }


    /**
     * Rolls back and closes the connection, then opens a new one.
     */
    public Connection regenerateConnection()
    {
        // Reconnects with the current password, so a password set through changePassword is used.
        // If reconnecting fails, null is returned and the field still refers to the previous
        // connection object.
        assert connection != null;

        try
        {
            connection.rollback();
            connection.close();
        }

        catch (SQLException ex)
        {}

        try
        {
            final Connection newConnection = 
                DriverManager.getConnection(connectionSpec, fullLogin, password);
            connection = newConnection;
            return newConnection;
        }

        catch (SQLException ex)
        {
            return null;
        }
    }


    /**
     * Does nothing without the database.language property; a failing statement is printed to
     * standard output and ignored, and the statement is closed in every case.
     */
    private static void setLanguage(Connection connection)
    {
        final String language = 
            System.getProperties().getProperty("database.language");

        if (language != null)
        {
            Statement statement = null;

            try 
            {
                statement = connection.createStatement();
                statement.executeUpdate(
                    "ALTER SESSION SET NLS_LANGUAGE=" + language);
            }

            catch (SQLException ex)
            {
                System.out.println(ex);
            }

            finally 
            {
                if (statement != null)
                {
                    try {statement.close();}
                    catch (SQLException ex) {}
                }
            }
        }
    }


    public void changePassword(String newPassword)
        throws SQLException
    {
        // the password is put inside a quoted literal of the statement
        if (newPassword != null && newPassword.indexOf('"') >= 0)
            throw new SQLException("Invalid password");

        // Needs an open session, because it uses the held connection directly.
        final Statement statement = connection.createStatement();

        try
        {
            // Uses the same optional prefix as the constructor, with an empty string standing for
            // a missing one.
            String userprefix = System.getProperty("database.userprefix");
            if (userprefix == null)
                userprefix = "";

            statement.executeUpdate("ALTER USER " + userprefix + login + 
                " IDENTIFIED BY " + '\"' + newPassword + '\"');
        }

        finally 
        {
            try {statement.close();} 
            catch (SQLException ex) {}
        }

        // Reached only if the statement succeeded; on failure the exception propagates after the
        // statement is closed, and neither the field nor the listeners change.
        password = newPassword;

        firePasswordChanged(this);
    }


    public void close()
    {
        // Rollback and close errors are swallowed so that the fields are cleared and listeners
        // notified regardless.
        assert isOpened();

        try
        {
            connection.rollback();
            connection.close();
        }

        catch (SQLException ex)
        {}

        connection = null;
        connectionSpec = null;
        login = null;
        password = null;

        // Fired after the fields are cleared, so listeners see isOpened() return false.
        fireSessionClosed(this);
    }


    /**
     * Static, so one registry serves every Session; it is built without the disposable flag, so
     * listeners stay strongly held until removed.
     */
    private static ListenerList listeners = new ListenerList();


    private static void fireSessionOpened(Session session)
    {
        // Iterates a snapshot oldest first and casts each entry, so only SessionListener objects
        // may be registered.
        final Iterator iterator = listeners.iterator();

        while (iterator.hasNext())
            ((SessionListener)iterator.next()).sessionOpened(session);
    }


    private static void fireSessionClosed(Session session)
    {
        final Iterator iterator = listeners.iterator();

        while (iterator.hasNext())
            ((SessionListener)iterator.next()).sessionClosed(session);
    }


    private static void firePasswordChanged(Session session)
    {
        final Iterator iterator = listeners.iterator();

        while (iterator.hasNext())
            ((SessionListener)iterator.next()).passwordChanged(session);
    }


    public static void addSessionListener(SessionListener listener)
    {
        listeners.add(listener);
    }


    public static void removeSessionListener(SessionListener listener)
    {
        listeners.remove(listener);
    }
}
