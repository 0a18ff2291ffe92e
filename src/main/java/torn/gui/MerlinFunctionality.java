package torn.gui;

import java.awt.Frame;

/**
 * Merlin (JDK 1.4) functionality interface.
 * The interface is used creating an appropriate implementation instance if the
 * current JDK version is at least 1.4. The implementation instance may then be
 * used to query actual functionality provided by merlin for the current JDK.
 */ 


abstract class MerlinFunctionality
{
 /**
  * Sets extended state of the given frame to combination of Frame.MAXIMIZED_HORZ and Frame.MAXIMIZED_VERT.
  */
 public abstract void maximize(Frame frame);

 
 /**
  * Sets extended state of the given frame to Frame.MAXIMIZED_HORIZ.
  */
 public abstract void maximizeHorizontally(Frame frame);


 /**
  * Sets extended state of the given frame to Frame.MAXIMIZED_VERT.
  */
 public abstract void maximizeVertically(Frame frame);


 private static MerlinFunctionality instance = null;
 private static boolean initialized = false;


 static MerlinFunctionality getInstanceIfAvailable()
 {
  if(!initialized)
  {
   String javaVersion = System.getProperty("java.specification.version");
   // versions without the "1." prefix are newer than 1.4
   boolean merlin = !javaVersion.startsWith("1.") || javaVersion.charAt(2) >= '4';   
   if(merlin)
   {
    try
    {
     // this will not be inlined by compilers so we even are able to
     // use merlin-only classes
     instance = (MerlinFunctionality) Class.forName("torn.gui.MerlinFunctionalityImpl").newInstance();
    }
    catch(Exception ex)
    {}
   }
   initialized = true;
  }
  return instance;
 }
}
