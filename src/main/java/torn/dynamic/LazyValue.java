package torn.dynamic;

/** Represents lazily-calculated value.
  */
public interface LazyValue {

  public Object get();
}
