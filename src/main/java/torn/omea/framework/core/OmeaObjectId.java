/*
 * Contract for identifiers that report the OmeaPool they belong to.
 */
package torn.omea.framework.core;

public interface OmeaObjectId
{
    OmeaPool getPool();
}
