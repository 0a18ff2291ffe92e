/*
 * Empty marker interface; implementors need provide no methods.
 */
package torn.omea.net;

public interface User {
}
