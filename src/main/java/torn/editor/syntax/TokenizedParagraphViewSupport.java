/*
 * Maps integer type codes for extra-selection fills and underlines to fixed colors. Either lookup
 * throws IllegalArgumentException for any code it does not list.
 */
package torn.editor.syntax;

import java.awt.Color;

public class TokenizedParagraphViewSupport {
  /**
   * Selection and underline codes reuse the values 1 and 2, so a code's meaning depends on which
   * getter receives it.
   */
  public static final int SELECTION_GRAY = 1;
  public static final int SELECTION_GREEN = 2;
  public static final int SELECTION_BLUE = 3;

  public static final int UNDERLINE_YELLOW = 1;
  public static final int UNDERLINE_RED = 2;

  private static final Color YELLOW = new Color(255, 200, 0);
  private static final Color RED = new Color(255, 0, 128);

  private static final Color GREEN = new Color(0, 255, 128);
  private static final Color BLUE = new Color(128, 0, 255);


  /**
   * @param underlineValue underline identifier (UNDERLINE_YELLOW, ...)
   * @return color for supplied underline type
   */
  public static Color getUnderlineColor(int underlineValue) {
    switch (underlineValue) {
    case UNDERLINE_YELLOW: return YELLOW;
    case UNDERLINE_RED: return RED;
    default: throw new IllegalArgumentException("Illegal underlineValue: " + underlineValue);
    }
  }

  /**
   * @param extraSelectionValue extra selection identifier (SELECTION_GRAY, ...)
   * @return color for supplied extra selection type
   */
  public static Color getExtraSelectionColor(int extraSelectionValue) {
    switch (extraSelectionValue) {
    case SELECTION_GRAY: return Color.GRAY;
    case SELECTION_GREEN: return GREEN;
    case SELECTION_BLUE: return BLUE;
    default: throw new IllegalArgumentException("Illegal extraSelectionValue: " + extraSelectionValue);

    }

  }
}
