package torn.gui;

import java.lang.ref.WeakReference;
import java.util.Comparator;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import torn.util.Disposable;
import torn.util.SortedDataMapper;

/**
 * Sorted version of the given ListModel.
 */ 

public class ListSorter extends AbstractListModel implements ListDataListener, Disposable
{
 /** Value used to indicate that size is unknown. */
 private final static int UNKNOWN = -1;
 
 /** Wrapped list model. */
 private ListModel wrappedModel;
 /** Wrapped model listener proxy holder. */
 private ListenerProxy listenerProxy;
 /** True if order is ascending. */
 private boolean ascending;
  /** Last known size. Used to detect changes */
 private int size = UNKNOWN;
 /** Set to true to indicate sorting is needed. */
 private boolean needsSorting = true;
 /** The custom comparator used by the data set sorter. */
 private Comparator comparator;
 /** Class whose sort rules are to be applied. */
 private Class sortRulesClass;
 /** Delayed data set sorter. */
 private SortedDataMapper sorter = null;
 

 /** Constructor. */
 public ListSorter(ListModel model)
 { this(model, null, true); }
 

 /** Constructor. */
 public ListSorter(ListModel model, boolean ascending)
 { this(model, null, ascending); }
 

 /** Constructor. */
 public ListSorter(ListModel model, Comparator comparator)
 { this(model, comparator, true); }
 

 /** Constructor. */
 public ListSorter(ListModel model, Comparator comparator, boolean ascending)
 {
  assert model != null;
  
  wrappedModel = model;
  this.ascending = ascending;
  this.comparator = comparator;
  listenerProxy = new ListenerProxy(model, this);
  wrappedModel.addListDataListener(listenerProxy);
  needsSorting = true;
 }


 /** Creates new data set sorter. */
 private SortedDataMapper createSorter()
 {
  SortedDataMapper sorter = new SortedDataMapper(
   new SortedDataMapper.DataSet()
   {
    public int size()
    { return wrappedModel.getSize(); }
   
    public Object get(int index)
    { return wrappedModel.getElementAt(index); }
   }
  );
  if(comparator != null)
  {
   sorter.setComparator(comparator);
   comparator = null;
  }

  if(sortRulesClass != null)
  {
   sorter.setSortRulesForClass(sortRulesClass);
   sortRulesClass = null;
  }

  return sorter;
 }
 

 /** Sorts the model, creating the sorter if needed. */ 
 private void sort()
 {
  size = wrappedModel.getSize();
  if(sorter == null)
   sorter = createSorter();
  sorter.sort();
  needsSorting = false;
 }
 
 
 /**
  * {@inheritDoc}
  */

 public Object getElementAt(int index)
 {
  if(needsSorting)
   sort();

  // sorter uses increasing order only
  index = sorter.getRootIndex(ascending ? index : getSize() - index - 1);

  return wrappedModel.getElementAt(index);
 }


 /**
  * {@inheritDoc}
  */

 public int getSize()
 {
  int wrappedModelSize = wrappedModel.getSize();
  if(wrappedModelSize != size)
  {
   size = wrappedModelSize;
   needsSorting = true;
  }
  return wrappedModelSize;
 }

 
 /** Sets sort rules to be applied to objects of the given class. */
 public void setSortRulesForClass(Class aClass) 
 {
  if(sorter != null)
  {
   sorter.setSortRulesForClass(aClass);
   needsSorting = true;
   fireContentsChanged(this, 0, Integer.MAX_VALUE);
  }
  else
  {
   sortRulesClass = aClass;
   comparator = null;
  }
 }


 /** Sets custom comparator used by this sorter. */
 public void setComparator(Comparator comparator)
 {
  if(sorter != null)
  {
   sorter.setComparator(comparator);
   needsSorting = true;
   fireContentsChanged(this, 0, Integer.MAX_VALUE);
  }
  else
  {
   sortRulesClass = null;
   this.comparator = comparator;
  }
 }

   
 /**
  * Returns the wrapped root list index of the object which appears on the given
  * sorted list index.
  */ 
 public int getRootIndex(int sortedIndex)
 {
  if(needsSorting)
   sort();

  // correcting for descending order
  sortedIndex = sorter.getRootIndex(ascending ? sortedIndex : getSize() - 1 - sortedIndex);
  return sortedIndex; 
 }
 
 
 /**
  * Returns the sorted table index of the object which appears on the given
  * root list index.
  */ 
 public int getSortedIndex(int rootIndex)
 {
  if(needsSorting)
   sort();

  rootIndex = sorter.getSortedIndex(rootIndex);
  // correcting for descending order
  return ascending ? rootIndex : getSize() - 1 - rootIndex;
 }


 // ListDataListener implementation

 public void intervalRemoved(ListDataEvent event)
 {
  if(needsSorting || size == UNKNOWN || sorter.getMappedIndicesCount() != size)
  {
   needsSorting = true;
   fireContentsChanged(this, 0, Integer.MAX_VALUE);
  }
  else
  {
   if(size == wrappedModel.getSize())
    return;
   
   int index0 = event.getIndex0();
   int index1 = event.getIndex1();
   size -= index1 - index0 + 1;
   int singleRemovedRow = index0 == index1 ? getSortedIndex(index0) : UNKNOWN;
   sorter.removeRootInterval(index0, index1);
   if(singleRemovedRow == UNKNOWN)
    fireContentsChanged(this, 0, Integer.MAX_VALUE);
   else
    fireIntervalRemoved(this, singleRemovedRow, singleRemovedRow);
  }
 }


 public void intervalAdded(ListDataEvent event)
 {
  event.getIndex0();
  event.getIndex1();
  needsSorting = true;
  size = UNKNOWN;
  fireContentsChanged(this, 0, Integer.MAX_VALUE);
 }


 public void contentsChanged(ListDataEvent event)
 {
  event.getIndex0();
  int index1 = event.getIndex1();
  if(size != UNKNOWN && index1 != Integer.MAX_VALUE)
  {
   needsSorting = true;
   fireContentsChanged(this, 0, size);
  }
  else
  {
   size = UNKNOWN;
   needsSorting = true;
   fireContentsChanged(this, 0, Integer.MAX_VALUE);
  }
 }
 

 /** Returns wrapped ListModel. */
 public ListModel getWrappedModel()
 { return wrappedModel; }
 
 
 /**
  * {@inheritDoc}
  */

 public void dispose()
 {
  if(listenerProxy != null)
  {
   wrappedModel.removeListDataListener(listenerProxy);
   listenerProxy = null;
  }
 }

 
 /** Listener proxies listening to the ListModel messages. */
 
 private static final class ListenerProxy implements ListDataListener
 {
  /** There we are listening to. */
  final ListModel observedModel;
  /** Listener we are proxieing for. */
  final WeakReference targetRef;

  ListenerProxy(ListModel observedModel, ListDataListener target)
  {
   this.observedModel = observedModel;
   targetRef = new WeakReference(target);
  }

  ListDataListener getTarget()
  {
   ListDataListener target = (ListDataListener) targetRef.get();
   if(target != null)
    return target;

   // target has been collected. Playing dead ourselves...
   observedModel.removeListDataListener(this);
   return null;
  }
  
  // ListDataListener implementation
  public void intervalAdded(ListDataEvent e)
  {
   ListDataListener target = getTarget();
   if(target != null)
    target.intervalAdded(e);
  }

  public void intervalRemoved(ListDataEvent e)
  {
   ListDataListener target = getTarget();
   if(target != null)
    target.intervalRemoved(e);
  }

  public void contentsChanged(ListDataEvent e)
  {
   ListDataListener target = getTarget();
   if(target != null)
    target.contentsChanged(e);
  }
 }
}
