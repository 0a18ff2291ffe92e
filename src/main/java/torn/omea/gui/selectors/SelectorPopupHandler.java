package torn.omea.gui.selectors;

import java.awt.Point;

import javax.swing.JPopupMenu;

/**
 * Abstrakcyjny obsługiwacz menu kontekstowych dla obiektów wybieralnych.
 */
public abstract class SelectorPopupHandler<O> {
  /**
   * Czy dopuszczane jest wykonywanie metod z parametrem NULL. Domyślnie menu
   * nie jest wyzwalane dla obszarów pustych.
   * @return Czy dopuszczane jest wykonywanie metod z parametrem NULL.
   */
  public boolean isNullAllowed() {
    return false;
  }

  /**
   * Tworzy menu kontekstowe dla zadanego obiektu. Jeśli obiekt jest null,
   * to menu może być stworzone dla potrzeb akcji abstrakcyjnych, np. NEW.
   * @param object Obiekt, dla którego stworzone ma być menu.
   * @param selector Selektor, w którym wywołano menu.
   * @param location Pozycja menu kontekstowego.
   * @return Menu kontekstowe dla zaznaczonego obiektu.
   */
  public JPopupMenu createMenuForObject( final O object, final Selector<? extends O> selector, final Point location ) {
    return null;
  }

  public void performDoubleClick( final O object ) {/*intentionally left blank*/}
}
