package torn.omea.net;

import java.io.Serializable;

/**
 * Default user implementation.
 */
public class DefaultUser
    implements User, Serializable
{
    public String getLogin ()
    {
        return login;
    }

    /**
     * Constructs new instance of the user with the given
     * <code>login</code>.
     * @param login the login of the user
     * @throws java.lang.NullPointerException if login is <code>null</code> or empty
     */
    public DefaultUser (String login)
    {
        if (login == null || login.length() == 0)
            throw new NullPointerException(login);

        this.login = login;
    }

    public boolean equals (Object obj)
    {
        return obj instanceof DefaultUser &&
               login.equals(((DefaultUser) obj).login);
    }

    public int hashCode ()
    {
        return login.hashCode();
    }

    public String toString ()
    {
        return login;
    }

    private final String login;

    static final long serialVersionUID = 5065696660859648269L;
}
