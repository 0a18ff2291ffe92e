/*
 * A function model that can also name the OmeaPool its results belong to.
 */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaPool;

public interface OmeaIdFunction extends OmeaFunctionModel { OmeaPool getResultPool(); }
