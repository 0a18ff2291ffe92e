package torn.delegate;

/** Value setter.
  */
public interface Setter {
  public void set(Object newValue);
}
