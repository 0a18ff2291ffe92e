package torn.gui.frame;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Timer;

import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.util.Disposable;
import torn.util.WeakCollection;

/**
 * Static factory methods for proxies that create windows through a factory
 * and pop them up, either reusing one window, creating one single window,
 * creating a new window each time, or taking windows from a registered pool.
 *
 * @see torn.dynamic.MethodInvocation
 */
public class WindowPopupManager
{
  private static final int SECOND = 1000;
  private static final int MINUTE = 60 * SECOND;
  private static final int timerDelay = 20 * SECOND;            // 20s
  
  /**
   * no. of milliseconds before a window is disposed, if not visible
   */
  private static int defaultWindowTimeout = 5 * MINUTE;       // 5mins
  
  private static Timer timer = null;
  private static WeakCollection registeredProxies = null;
  
  private static synchronized void broadcastTimerTick() 
  {
    long currentTime = System.currentTimeMillis();
    Iterator iterator = registeredProxies.iterator();
    while( iterator.hasNext() ) {
      Proxy proxy = (Proxy)iterator.next();
      proxy.timerTick( currentTime );
    }    
  }
  private static synchronized void registerForTimerEvents( Proxy proxy )
  {
    if( timer == null ) {
      registeredProxies = new WeakCollection( new LinkedList() );
      timer = new Timer( timerDelay, new ActionListener() {
        public void actionPerformed( ActionEvent e ) 
        { broadcastTimerTick(); }
      });
      timer.start();
    }    
    registeredProxies.add( proxy );
  }
  
  public static abstract class Proxy extends ComponentAdapter 
                                     implements WindowPopupProxy
  {
    public final Window popupWindow() 
    {
      Window w = getWindow(); 
      if( w != null ) w.show(); 
      return w;
    }
    void timerTick( long currentTime )
    {
    }
  }
  static class ReuseOneWindowProxy extends Proxy 
                                   implements Disposable
  {
    final Factory windowFactory;
    final int windowTimeout;
    Window window;
    long timeClosed = -1L;
    
    public ReuseOneWindowProxy( Factory windowFactory, int windowTimeout )
    {
      this.windowFactory = windowFactory;
      this.windowTimeout = windowTimeout;
      registerForTimerEvents( this );
    }
    public Window getWindow()
    { 
      timeClosed = -1L;
      if( window == null ) {
        window = (Window)windowFactory.createObject();
        if( window == null ) return null;
        window.addComponentListener( this );
      }
      return window; 
    }
    public void componentHidden( ComponentEvent e )
    {
      timeClosed = System.currentTimeMillis();
    }    
    protected void timerTick( long currentTime ) 
    {
      if( window == null || timeClosed == -1L ) return;
      
      if( currentTime - timeClosed > windowTimeout ) {
        timeClosed = -1L;
        window.removeComponentListener( this );
        window.dispose();
        window = null;
      }
    }
    public void dispose()
    {
      if( window != null ) {
        timeClosed = -1L;
        window.dispose();
        window = null;        
      }      
    }
    protected void finalize() throws Throwable
    {
      dispose();
      super.finalize();
    }
  }
  static class SingleWindowProxy extends Proxy
                                 implements Disposable
  {
    Factory windowFactory; 
    Window window;

    public SingleWindowProxy( Factory windowFactory )
    {
      this.windowFactory = windowFactory;
    }
    public Window getWindow()
    { 
      if( window == null ) {
        window = (Window)windowFactory.createObject();
        windowFactory = null;
      }
      return window; 
    }   
    public void dispose()
    {
      if( window != null ) {
        window.dispose();
        window = null;        
      }      
    }
    protected void finalize() throws Throwable
    {
      dispose();
      super.finalize();
    }
  }
  static class MultipleWindowsProxy extends Proxy
  {
    final Factory windowFactory;

    public MultipleWindowsProxy( Factory windowFactory )
    {
      this.windowFactory = windowFactory;
    }
    public Window getWindow()
    { 
      Window window = (Window)windowFactory.createObject();
      if( window == null ) return null;
      window.addComponentListener( this );
      return window; 
    }
    public void componentHidden( ComponentEvent e )
    {
      Window window = (Window)e.getSource();
      window.removeComponentListener( this );
      window.dispose();
    }
  }
  static class Pool extends ComponentAdapter
  {
    Window reusedWindow;
    final Factory windowFactory;

    public Pool( Factory windowFactory )
    {
      this.windowFactory = windowFactory;
    }
    public void componentHidden( ComponentEvent e )
    {
      Window hiddenWindow = (Window)e.getSource(); 
      if( hiddenWindow != reusedWindow ) {
        hiddenWindow.removeComponentListener( this );
        hiddenWindow.dispose();
      }
    }
    public Window getWindow()
    {
      if( reusedWindow != null && !reusedWindow.isVisible() ) {
        return reusedWindow;
      }

      Window newWindow = (Window)windowFactory.createObject();
      if( newWindow == null ) return newWindow;
      newWindow.addComponentListener( this );

      if( reusedWindow == null ) reusedWindow = newWindow;
      return newWindow;
    }
  }
  static class PoolProxy extends Proxy
  {
    final Pool pool;
    final WindowPopupHandler handler;
    
    public PoolProxy( Pool pool, WindowPopupHandler handler )
    {
      this.pool = pool;
      this.handler = handler;
    }
    public Window getWindow()
    { 
      Window window = pool.getWindow();
      if( handler != null && window != null ) {
        handler.prepareWindow( window );
      }
      return window;
    }
  }
  /**
   * Creates a proxy that reuses one window and disposes of it once it has
   * stayed hidden longer than the given timeout.
   */
  public static WindowPopupProxy reuseOneWindow( Factory windowFactory, int windowTimeout )
  {
    return new ReuseOneWindowProxy( windowFactory, windowTimeout );     
  }  
  /**
   * Creates a proxy that reuses one window and disposes of it once it has
   * stayed hidden longer than the default timeout.
   */
  public static WindowPopupProxy reuseOneWindow( Factory windowFactory )
  {
    return new ReuseOneWindowProxy( windowFactory, defaultWindowTimeout );
  }  
  /**
   * Creates a proxy that creates its window once and always returns it.
   */
  public static WindowPopupProxy createSingleWindow( Factory windowFactory )
  {
    return new SingleWindowProxy( windowFactory );
  }
  /**
   * Creates a proxy that creates a new window each time and disposes of it when hidden.
   */
  public static WindowPopupProxy createMultipleWindows( Factory windowFactory )
  {
    return new MultipleWindowsProxy( windowFactory );
  }
  private static HashMap pools;

  /** 
   * Registers a window factory so it can be retrieved later by a simple id.
   */
  public static void registerWindowPool( Object poolId, Factory windowFactory )
  {
    if( pools == null ) pools = new HashMap(17);
    Pool pool = new Pool( windowFactory );
    
    pools.put( poolId, pool );
  }  
  /** 
   * Unregisters a window factory.
   */
  public static void unregisterWindowPool( Object poolId )
  {
    if( pools != null ) pools.remove( poolId );
  }  
  /** 
   * Tests for the existence of a registered window factory.
   */
  public static boolean isWindowPoolRegistered( Object poolId )
  {
    return (pools != null && pools.get( poolId ) != null);
  }  
  /** 
   * Creates a proxy taking windows from the registered pool with the given id.
   * One window of the pool is kept for reuse; further windows are disposed of
   * when hidden. The handler, if any, prepares each window before it is returned.
   */   
  public static WindowPopupProxy poolWindows( Object poolId, WindowPopupHandler handler ) 
  {
    Pool pool = (pools == null ? null : (Pool)pools.get( poolId ));
    if( pool != null ) return new PoolProxy( pool, handler );
    else throw new IllegalArgumentException( "No window pool with id - " + poolId );
  }

  /**
   * Factory method to create a MethodInvocation instance that will pop up
   * returned proxy window instances through reflection.
   */
  public static MethodInvocation invocation_reuseOneWindow( Factory windowFactory, int windowTimeout )
  {
    return invocation( new ReuseOneWindowProxy( windowFactory, windowTimeout ));
  }
  /**
   * Factory method to create a MethodInvocation instance that will pop up
   * returned proxy window instances through reflection.
   */
  public static MethodInvocation invocation_reuseOneWindow( Factory windowFactory )
  {
    return invocation( new ReuseOneWindowProxy( windowFactory, defaultWindowTimeout ));
  }
  /**
   * Factory method to create a MethodInvocation instance that will pop up
   * returned proxy window instances through reflection.
   */
  public static MethodInvocation invocation_createSingleWindow( Factory windowFactory )
  {
    return invocation( new SingleWindowProxy( windowFactory ));    
  }
  /**
   * Factory method to create a MethodInvocation instance that will pop up
   * returned proxy window instances through reflection.
   */
  public static MethodInvocation invocation_createMultipleWindows( Factory windowFactory )
  {
    return invocation( new MultipleWindowsProxy( windowFactory ));
  }
  /**
   * Factory method to create a MethodInvocation instance that will pop up
   * returned proxy window instances through reflection.
   */
  public static MethodInvocation invocation_poolWindows( Object poolId, WindowPopupHandler handler ) 
  {
    return invocation( poolWindows( poolId, handler ));
  }
  private static MethodInvocation invocation( WindowPopupProxy proxy ) 
  {
    return new MethodInvocation( proxy, "popupWindow" );
  }
  /**
   * Change the default timeout interval used by methods that don't specify one.
   */
  public static void setDefaultWindowTimeout( int newDefaultWindowTimeout ) 
  { defaultWindowTimeout = newDefaultWindowTimeout; }
  /**
   * Retrieve the default timeout interval used for disposing unused windows.
   * the timeInterval is the number of milliseconds that must elapse before
   * a window that's not being shown is disposed of.
   */
  public static int getDefaultWindowTimeout()
  { return defaultWindowTimeout; }
}
