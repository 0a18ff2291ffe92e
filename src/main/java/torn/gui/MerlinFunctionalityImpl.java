package torn.gui;

import java.awt.Frame;

/**
 * Merlin (JDK 1.4) functionality implementator class.
 * It is loaded reflectively, so other classes need not reference
 * merlin-specific stuff directly.
 */ 


final class MerlinFunctionalityImpl extends MerlinFunctionality
{

 /**
  * {@inheritDoc}
  */

 public void maximize(Frame frame)
 { frame.setExtendedState(Frame.MAXIMIZED_BOTH); }


 /**
  * {@inheritDoc}
  */

 public void maximizeHorizontally(Frame frame)
 { frame.setExtendedState(Frame.MAXIMIZED_HORIZ); }


 /**
  * {@inheritDoc}
  */

 public void maximizeVertically(Frame frame)
 { frame.setExtendedState(Frame.MAXIMIZED_VERT); }
}
