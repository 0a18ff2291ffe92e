package torn.editor.syntax;

/**
  * The TextConversion is an object for converting text in special purposes.
  * <br>
  * If you do masking of password fields, or conversion to uppercase
  * or lowercase, or any other mysterious (something like 5133lEtT3r5)
  * conversion of text display; this might be your tool.<br>
  * <br>
  * The TextConversion implementation might be set by following attribute:
  * "TextConversion".
  *
  * @see TextConversionFactory
  */
public interface TextConversion {

    /**
     * Converts the given text in the given area.
     * The implementation must directly alter the given text,
     * it is not allowed to trim or somehow splice the
     * given area.
     */
    void convertText(char[] segment, int offset, int length);

}
