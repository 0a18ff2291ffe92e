package torn.delegate;

/** Simple access to a value.
  */
public interface ValueAccess extends Getter, Setter {
}
