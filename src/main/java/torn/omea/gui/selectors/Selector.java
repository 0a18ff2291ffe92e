package torn.omea.gui.selectors;

import java.util.Collection;
import java.util.Set;

import javax.swing.JComponent;

import torn.omea.gui.models.ObjectTransferModel;

public interface Selector<O> {
  O getSelectedItem();

  /**
   * Ustawia zaznaczony obiekt.
   * @param item Zaznaczany obiekt.
   */
  void setSelectedItem( O item );

  /**
   * Zwraca liczbę aktualnie wybranych obiektów
   * @return liczba aktualnie wybranych obiektów
   */
  int getSelectedItemCount();

  Set<O> getSelectedItems();

  void setSelectedItems( Collection<O> items );

  /**
   * Zwraca element, który może zostać umieszczony w interfejsie.
   * @return Element, który może zostać umieszczony w interfejsie.
   */
  JComponent getPane();

  /**
   * Zwraca kontrolkę dzięki której dokonywany jest wybór.
   * @return Kontrolka, która umożliwia wybór obiektów.
   */
  JComponent getControl();

  /**
   * Zwraca element do przesyłania obiektów.
   * @return Element do przesyłania obiektów.
   */
  ObjectTransferModel getTransferModel();

  void addSelectionListener( SelectionListener<O> l );

  void removeSelectionListener( SelectionListener<O> l );

  /**
   * Dopisuje do selektora obiekt, który będzie wywoływał się w momencie
   * zaznaczenia lub odznaczenia pewnych obiektów z zaznaczenia.
   * @param l Dopisywany obiekt nasłuchujący.
   */
  void addObjectSelectionListener( SelectedObjectListener<O> l );

  /**
   * Usuwa wcześniej dopisany obiekt, który wywoływał się przy zaznaczeniu
   * lub odznaczeniu pewnych obiektów z zaznaczenia.
   * @param l Obiekt nasłuchujący dopisany wcześniej.
   */
  void removeObjectSelectionListener( SelectedObjectListener<O> l );

  void setPopupHandler( SelectorPopupHandler<? super O> popupHandler );
}
