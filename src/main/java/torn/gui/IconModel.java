/*
 * Declares a single lookup from any value to a Swing Icon.
 */
package torn.gui;

import javax.swing.Icon;

public interface IconModel
{
    Icon getIconFor(Object value);
}
