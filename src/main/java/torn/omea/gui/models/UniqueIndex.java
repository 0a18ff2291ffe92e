package torn.omea.gui.models;

import java.util.HashMap;
import java.util.Set;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.sets.AbstractObjectSetModel;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;

/**
 * A unique index is a model that has only one value for any object of
 * some source model. As soon as every object in source model could has no
 * value for parameter model or its value can changed depending on current state
 * of parameter model, an unique index is also handles its content depending
 * on parameter model and only valid objects can be set of a unique index.
 *
 * <p>As soon as every object in source model should has only one value,
 * the set of objects of this model becomes set of values of parameter model
 * that are valid for some object of source model. So a model of a result
 * could be creating by source model and its feature.
 *
 * @see UniqueIndex#getObjectForValue
 *
 * @param <K> type of objects of source model
 * @param <V> type of objects of feature model
 */
public class UniqueIndex<K, V> extends AbstractObjectSetModel<V> implements ObjectSetListener<K>, ObjectChangesListener<K>{
  private final ObjectSetModel<K> source;
  private final ObjectFunctionModel<K, V> feature;

  public UniqueIndex(ObjectSetModel<K> source, ObjectFunctionModel<K, V> feature, ObjectSpace space){
    super(space);
    this.source = source;
    this.feature = feature;

    source.addObjectSetListener(this);
    feature.addObjectChangesListener(this);

    useAnotherTransfers(source);
    useAnotherTransfers(feature);

    refreshLocal();
  }

  private final HashMap<K, V> sourceToTarget = new HashMap<K, V>();
  private final HashMap<V, K> targetToSource = new HashMap<V, K>();

  /**
   * This method returns such source object for which a specified value of feature
   * was gotten. Because values can be changed depending on current state of
   * feature model, it can return null even if the object is within source model.
   *
   * @param value value of feature
   * @return a source object for which was gotten this value
   */
  public K getObjectForValue(V value){
    return targetToSource.get(value);
  }

  protected Set<V> createObjects()
  {
    return targetToSource.keySet();
  }

  public void resetAll()
  {
    source.resetAll();
  }

  public void startLazyLoading()
  {
    source.startLazyLoading();
  }

  private void refreshLocal(){
    sourceToTarget.clear();
    targetToSource.clear();
    fireContentChanged();
    for(K k : source.getObjects())
      checkObject(k, true);
  }

  /*
    This method checks id against the feature and updates the <id, target> and <target, id> records in the model.
   */
  private void checkObject(K id, boolean shouldBe){
    V target = sourceToTarget.get(id);
    if(shouldBe){
      try{
        V newTarget = feature.getResult(id);
        if(newTarget != null){
          if(target != null && newTarget.equals(target)) return;
          if(target != null){
            sourceToTarget.remove(id);
            targetToSource.remove(target);
            fireObjectRemoved(target);
          }
          assert !targetToSource.containsKey(newTarget);
          sourceToTarget.put(id, newTarget);
          targetToSource.put(newTarget, id);
          fireObjectInserted(newTarget);
          return;
        }
      }catch(ResultUnavailableException e){
        //the object has no value
      }
    }

    if(target != null){
      sourceToTarget.remove(id);
      targetToSource.remove(target);
      fireObjectRemoved(target);
    }
  }

  public void contentChanged(){
    refreshLocal();
  }
  public void objectInserted(K object){
    checkObject(object, true);
  }
  public void objectRemoved(K object){
    checkObject(object, false);
  }

  public void allObjectsChanged(){
    refreshLocal();
  }
  public void objectChanged(K object){
    checkObject(object, source.contains(object));
  }
}
