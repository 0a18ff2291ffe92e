package torn.editor.syntax;

/**
 * To make the text conversions (like in toUpperCase, toLowerCase)
 * this factory creates various conversion objects.
 * <br>
 * <br>
 * This factory instantiates requested conversions lazily, so
 * if a conversion is not used its class won't be loaded.
 */
public class TextConversionFactory {
  /**
   * Conversion to upper cases.
   */
  static final class UpperCaseConversion implements TextConversion {

    public void convertText(char[] segment, int offset,
                            int length)
      {
        int n = offset + length;
        for (int i = offset; i < n; i++) {
          segment[i] = Character.toUpperCase(segment[i]);
        }
      }

  }

  /**
   * Conversion to lower cases.
   */
  static final class LowerCaseConversion implements TextConversion {

    public void convertText(char[] segment, int offset,
                            int length)
      {
        int n = offset + length;
        for (int i = offset; i < n; i++) {
          segment[i] = Character.toLowerCase(segment[i]);
        }
      }

  }

  private static final String[] classNames = new String[]{
    "torn.editor.syntax.TextConversionFactory$UpperCaseConversion",
    "torn.editor.syntax.TextConversionFactory$LowerCaseConversion"
  };

  private static final TextConversion[] instances = new TextConversion[classNames.length];

  private static TextConversion getLazyInstance(int index)
  {
    TextConversion instance = instances[index];
    if (instance == null) {
      try {
        instance = (TextConversion)Class.forName(classNames[index]).newInstance();
      } catch (Exception ex) {
        throw new InternalError("Could not instantiate " + classNames[index]);
      }
      instances[index] = instance;
    }
    return instance;
  }

  /**
   * @return Conversion to upper case.
   */
  public static TextConversion upperCaseConversion()
  {
    return getLazyInstance(0);
  }

  /**
   * @return Conversion to lower case.
   */
  public static TextConversion lowerCaseConversion()
  {
    return getLazyInstance(1);
  }

}
