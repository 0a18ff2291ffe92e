package torn.util;

/**
 * An interface for classes that handle formatting both ways - formatting objects into strings
 * and parsing objects from strings.
 */
public interface FormatHandler extends Formatter, Parser {

}
