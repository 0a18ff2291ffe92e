package torn.omea.gui;

public interface ObjectSpace
{
    boolean isValid(Object object);

    /**
     * @return common super type of all objects in a set, or null if it is not defined 
     */
    Class commonClass();
}
