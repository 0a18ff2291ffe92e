package torn.dynamic;

/** Object factory interface.
  * Usage of this interface is as follows :
  * when you <em>want to be able to dynamicly construct a configurable number of objects of some class</em>
  * then instead of plain construction you should write something like this :
  * <pre>
  *   ... 
  *   Factory borderFactory = new Factory() {
  *     public Object createObject() { 
  *       return new Border(); ... 
  *     }
  *   };
  *   ...
  *   Border[] borders = new Border[10]; 
  *   for (int i = 0; i < 10; i++) borders[i] = borderFactory.createObject();
  * </pre>
  */
public interface Factory {
  public Object createObject();
}
