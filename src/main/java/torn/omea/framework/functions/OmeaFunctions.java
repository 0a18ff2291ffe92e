/*
 * Static factories that wrap their arguments in function model objects that nest, so the
 * expression built by one call can be the inner expression of reference, attribute or key.
 * Overloads given a pool instead of an expression start from self(pool), and the path methods
 * split a dotted string to build such a chain.
 */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.util.TextUtils;

public class OmeaFunctions {

  public static OmeaIdFunction self(OmeaPool pool) {
    return new OmeaId(pool);
  }

  public static Reference reference(String slot, OmeaIdFunction exp) {
    return new Reference(exp, slot);
  }

  public static Reference reference(OmeaPool pool, String slot) {
    return new Reference(self(pool), slot);
  }

  public static Attribute attribute(OmeaPool pool, String slot) {
    return new Attribute(self(pool), slot);
  }

  public static Attribute attribute(String slot, OmeaIdFunction exp) {
    return new Attribute(exp, slot);
  }

  public static OmeaIdFunction fixed(OmeaObjectId id) {
    return new FixedOmeaId(id);
  }

  public static OmeaFunctionModel fixed(Object value) {
    return new FixedValue(value);
  }

  public static OmeaFunctionModel key(OmeaIdFunction exp) {
    return new KeyOfSimpleObjectId(exp);
  }

  public static OmeaFunctionModel key(OmeaPool pool) {
    return new KeyOfSimpleObjectId(self(pool));
  }

  /**
   * Splits on '.' and nests one reference for every slot except the last, innermost first; for
   * "a.b.c" the result is reference c of reference b of reference a of self(source).
   */
  public static Reference path(OmeaPool source, String path) {
    String[] slots = TextUtils.split(path, '.');
    OmeaIdFunction current = self(source);
    for(int s = slots.length - 1, i = 0; i < s; i++) {
      current = reference(slots[i], current);
    }
    String lastSlot = slots[slots.length-1];
    return reference(lastSlot, current);
  }

  /**
   * Builds the same chain as path, but the last slot becomes an attribute, so "a.b" gives
   * attribute b of reference a of self(source).
   */
  public static Attribute pathToAttribute(OmeaPool source, String path) {
    String[] slots = TextUtils.split(path, '.');
    OmeaIdFunction current = self(source);
    for(int s = slots.length - 1, i = 0; i < s; i++) {
      current = reference(slots[i], current);
    }
    String lastSlot = slots[slots.length-1];
    return attribute(lastSlot, current);
  }
}
