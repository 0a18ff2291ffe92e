/*
 * Keeps the most recent error reported by an editable context so a caller can read it after an
 * operation. Only errorOccurred changes state, and every other callback does nothing.
 */
package torn.omea.framework.transaction;

import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;

/**
 * Remembers the last error reported by an editable context.
 */
public class ErrorReportingEditableContextListener implements EditableContextListener
  {
  /**
   * Null until the first error arrives. Each new error replaces the previous one and nothing
   * resets it, so callers see only the latest.
   */
  private OmeaException lastError = null;

  public OmeaException getLastError()
    {
    return lastError;
    }



  @Override
  public void stateChanged(final EditableContext context)
    {
    }



  @Override
  public void changesCanceled(final EditableContext context)
    {
    }



  @Override
  public void changesCommited(final EditableContext context)
    {
    }



  @Override
  public void errorOccurred(final EditableContext context, final OmeaException error)
    {
    lastError = error;
    }



  @Override
  public void objectChanged(final EditableContext context, final OmeaObjectId id)
    {
    }

  } // class ErrorReportingEditableContextListener
