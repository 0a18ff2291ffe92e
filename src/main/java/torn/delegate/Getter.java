package torn.delegate;

/** Value getter.
  */
public interface Getter {
  public Object get();
}
