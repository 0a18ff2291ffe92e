/*
 * Tracks unsaved edits made through registered editors and keeps them consistent when editors
 * switch items. Each registered editor gets the shared editorContentChangeHandler, which marks its
 * item dirty for its content type and modified overall. setEditedItem and clearEditedItem stash a
 * dirty editor's content in a per-type cache before it is replaced, so switching back restores it
 * instead of loading it. Subclasses supply loadContent and storeContent; the save, revoke, reload
 * and delete paths clear tracking and notify listeners. While the context itself sets or clears an
 * editor, mutatingEditor points at that editor so its change events are ignored.
 */
package torn.editor.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.gui.EventDispatchers;
import torn.util.CollectionUtils;
import torn.util.ListenerList;

/**
 * Mechanizmus zaisťujúci integritu editorov.
 */
public abstract class EditContext {

  /**
   * Holds both the ChangeListeners for modification state and the EditContextListeners, told apart
   * by the class passed on add, remove and dispatch.
   */
  protected ListenerList   listenerList = new ListenerList( );

  // stringy    HashMap{ Object-itemID  Object-content }
  private final HashMap        modifiedContentCacheByContentType = new HashMap( 7 );

  // stringy    ArrayList[ Object-itemID  of  modified items ]
  private final HashMap        dirtyItemListByContentType = new HashMap( 7 );

  // ArrayList[ Object-itemID  of  modified items ]
  private final ArrayList      modifiedItems = new ArrayList( );

  // ArrayList[ Editor ]
  private final ArrayList      registeredEditors = new ArrayList( );

  /**
   * Set only around setContent or clearContent calls made by this context, so the change event
   * those calls cause is ignored by the handler instead of marking the item modified.
   */
  private Editor               mutatingEditor = null;


  /**
   * Returns the item-to-content cache for a content type, creating and storing an empty one on
   * first use, so callers never get null.
   */
  private HashMap          getModifiedContentCache(String contentType) {

    HashMap  modifiedContentCache = (HashMap)modifiedContentCacheByContentType.get( contentType );
    if ( modifiedContentCache == null ) {
      modifiedContentCache = new HashMap( 17 );
      modifiedContentCacheByContentType.put( contentType, modifiedContentCache );
      }
    return modifiedContentCache;
    }

  /**
   * Lazily creates in the same way the list of items whose edits live only in an editor of that
   * type and have not yet been copied to the cache.
   */
  private ArrayList        getDirtyItemList(String contentType) {

    ArrayList   dirtyItems = (ArrayList)dirtyItemListByContentType.get( contentType );
    if ( dirtyItems == null ) {
      dirtyItems = new ArrayList( );
      dirtyItemListByContentType.put( contentType, dirtyItems );
      }
    return dirtyItems;
    }

  /**
   * Forgets one item in every content type's cache and dirty list and in modifiedItems; used after
   * save, revoke and delete.
   */
  private void             clearChangeData(Object itemID) {

    for ( Iterator i = modifiedContentCacheByContentType.values( ).iterator( ); i.hasNext( ); )
      ((HashMap)i.next( )).remove( itemID );
    for ( Iterator i = dirtyItemListByContentType.values( ).iterator( ); i.hasNext( ); )
      ((ArrayList)i.next( )).remove( itemID );
    modifiedItems.remove( itemID );
    }

  /**
   * Empties every cache and dirty list but keeps the per-type containers themselves.
   */
  private void             clearChangeData() {

    for ( Iterator i = modifiedContentCacheByContentType.values( ).iterator( ); i.hasNext( ); )
      ((HashMap)i.next( )).clear( );
    for ( Iterator i = dirtyItemListByContentType.values( ).iterator( ); i.hasNext( ); )
      ((ArrayList)i.next( )).clear( );
    modifiedItems.clear( );
    }

  /**
   * Shared by every registered editor. An edit of item A in an editor of type "text" adds A once
   * to the "text" dirty list and once to modifiedItems; only the first addition to modifiedItems
   * fires a modification-state event, while ITEM_MODIFIED fires on every edit.
   */
  private final ChangeListener     editorContentChangeHandler = new ChangeListener( ) {
                                     public void stateChanged(ChangeEvent e) {
                                       Editor      source = (Editor)e.getSource( );

                                       if ( source == mutatingEditor )
                                         return;

                                       Object   itemID = source.getEditedItem( );
                                       // An editor firing a change with no edited item is
                                       // rejected, since the item is the key for all tracking.
                                       if ( itemID == null )
                                         throw new NullPointerException( "Editor with itemID null" );

                                       final String     contentType = source.getContentType( );
                                       ArrayList        dirtyItems = getDirtyItemList( contentType );
                                       if ( !dirtyItems.contains( itemID ) )
                                         dirtyItems.add( itemID );

                                       if ( !modifiedItems.contains( itemID ) ) {
                                         modifiedItems.add( itemID );
                                         fireModificationStateChanged( );
                                         }

                                       fireEditContextEvent( EditContextEvent.ITEM_MODIFIED, itemID );
                                       }
                                     };

  /**
   * Registering the same editor twice throws; equality follows the editor's equals through
   * ArrayList.contains.
   */
  public synchronized void
                           register(Editor editor) {

    if ( registeredEditors.contains( editor ) )
      throw new IllegalArgumentException( "Editor already registered" );
    editor.addContentChangeListener( editorContentChangeHandler );
    registeredEditors.add( editor );
    }

  /**
   * Unknown editors are ignored. Tracked changes for the editor's item are kept after it is
   * unregistered.
   */
  public synchronized void
                           unregister(Editor editor) {

    if ( registeredEditors.contains( editor ) ) {
      editor.removeContentChangeListener( editorContentChangeHandler );
      registeredEditors.remove( editor );
      }
    }

  /**
   * Vráti zoznam zaregistrovaných editorov. V prípade potreby nech ich volajúci zasynchronizuje z
   * ich vlastných metód.
   *
   * @return    Vráti pole obsahujúce všetky registrované editory. Nemení sa, ani nie je viazané na
   * zoznam registrovaných editorov.
   */
  public synchronized Editor[]
                           getRegisteredEditors() {
    return (Editor[])registeredEditors.toArray( new Editor[registeredEditors.size( )] );
    }

  public synchronized boolean
                           isRegistered(Editor editor) {
    return registeredEditors.contains( editor );
    }

  /**
   * Returns a new array of modified item IDs in the order they were first modified.
   */
  public synchronized Object[]
                           getModifiedItemList() {
    return modifiedItems.toArray( );
    }

  public synchronized boolean
                           isItemModified(Object itemID) {
    return modifiedItems.contains( itemID );
    }

  public synchronized boolean
                           isAnyItemModified() {
    return !modifiedItems.isEmpty( );
    }

  /**
   * Switches an editor to newItemID and does nothing when the IDs are equal or both null. Example:
   * an editor shows A with unsaved edits, so A is dirty; switching to B copies the editor's
   * content into the cache under A and drops A from the dirty list, while A stays in
   * modifiedItems. B comes from the cache if present, otherwise from loadContent, and switching
   * back to A finds the cached edits. A null newItemID clears the editor instead.
   */
  public synchronized void
                           setEditedItem(Editor editor, Object newItemID)
                                                             throws StorageException {

    if ( !isRegistered( editor ) )
      throw new IllegalArgumentException( "Editor is not registered : " + editor );

    Object    oldItemID = editor.getEditedItem( );
    if ( !eq( newItemID, oldItemID ) ) {
      final String    contentType = editor.getContentType( );
      ArrayList       dirtyItemList = getDirtyItemList( contentType );
      HashMap         modifiedContentCache = getModifiedContentCache( contentType );

      if ( oldItemID != null ) {
        if ( dirtyItemList.contains( oldItemID ) ) {
          modifiedContentCache.put( oldItemID, editor.getContent( ) );
          dirtyItemList.remove( oldItemID );
          }
        }
      if ( newItemID != null ) {

        Object    newContent = modifiedContentCache.get( newItemID );
        // A null cached value counts as absent, so content is loaded from storage; if loadContent
        // throws, the exception propagates after the old item was already stashed, and the editor
        // is left unchanged.
        if ( newContent == null )
          newContent = loadContent( newItemID, contentType );

        mutatingEditor = editor;
        editor.setContent( newItemID, newContent );
        mutatingEditor = null;
        }
      else {
        mutatingEditor = editor;
        editor.clearContent( );
        mutatingEditor = null;
        }
      }
    }

  /**
   * Works like setEditedItem with a null item: stashes the editor's content if its item is dirty,
   * then empties the editor; an editor with no item is left alone.
   */
  public synchronized void
                           clearEditedItem(Editor editor) {

    if ( !isRegistered( editor ) )
      throw new IllegalArgumentException( "Editor is not registered : " + editor );

    Object    oldItemID = editor.getEditedItem( );
    if ( oldItemID != null ) {
      final String    contentType = editor.getContentType( );
      ArrayList       dirtyItemList = getDirtyItemList( contentType );
      HashMap         modifiedContentCache = getModifiedContentCache( contentType );

      if ( ( oldItemID != null ) && ( dirtyItemList.contains( oldItemID ) ) ) {
        modifiedContentCache.put( oldItemID, editor.getContent( ) );
        dirtyItemList.remove( oldItemID );
        }

      mutatingEditor = editor;
      editor.clearContent( );
      mutatingEditor = null;
      }
    }

  /**
   * Reloads the editor's current item from storage, discarding what it shows. A StorageException
   * goes to the handler and leaves that editor unchanged, so loops calling this carry on with the
   * next editor.
   */
  private void             setDefaultContent(Editor editor, StorageErrorHandler storageErrorHandler) {

    Object        itemID = editor.getEditedItem( );
    final String  contentType = editor.getContentType( );

    try {
      Object      newContent = loadContent( itemID, contentType );
      mutatingEditor = editor;
      editor.setContent( itemID, newContent );
      mutatingEditor = null;
      }
    catch ( StorageException ex ) {
      storageErrorHandler.handleStorageError( itemID, contentType, ex );
      }
    }

  /**
   * Restores every editor showing a modified item to stored content, then forgets its tracking and
   * fires CHANGES_REVOKED and a modification-state event; an unmodified item is ignored and no
   * event fires.
   */
  public synchronized void
                           revokeChanges(Object itemID, StorageErrorHandler storageErrorHandler) {

    if ( itemID == null )
      throw new IllegalArgumentException( );

    if ( modifiedItems.contains( itemID ) ) {

      int     n = registeredEditors.size( );
      for ( int i = 0;  i < n;  i++ ) {
        Editor    editor = (Editor)registeredEditors.get( i );
        if ( itemID.equals( editor.getEditedItem( ) ) )
          setDefaultContent( editor, storageErrorHandler );
        }

      clearChangeData( itemID );
      fireEditContextEvent( EditContextEvent.CHANGES_REVOKED, itemID );
      fireModificationStateChanged( );
      }
    }

  public synchronized void
                           revokeAllChanges(StorageErrorHandler storageErrorHandler) {

    if ( !modifiedItems.isEmpty( ) ) {
      // The snapshot is taken as an array; this local shadows the field, which clearChangeData
      // empties afterwards.
      Object[]      modifiedItems = this.modifiedItems.toArray( );
      int           n = registeredEditors.size( );
      for ( int i = 0;  i < n;  i++ ) {
        Editor   editor = (Editor)registeredEditors.get( i );
        if ( CollectionUtils.contains( modifiedItems, editor.getEditedItem( ) ) )
          setDefaultContent( editor, storageErrorHandler );
        }

      clearChangeData( );
      fireEditContextEvent( EditContextEvent.ALL_CHANGES_REVOKED );
      fireModificationStateChanged( );
      }
    }

  /**
   * storeContent runs first; if it throws, the exception propagates before any tracking is
   * cleared, so the item stays modified and no event fires.
   */
  public synchronized void
                           saveChanges(Object itemID) throws StorageException {

    if ( itemID == null )
      throw new IllegalArgumentException( );

    if ( modifiedItems.contains( itemID ) ) {
      // Only IDs are passed; getEditedContent gives an implementation the live or cached content
      // for each ID and content type.
      storeContent( new Object[] { itemID } );
      clearChangeData( itemID );
      fireEditContextEvent( EditContextEvent.CHANGES_SAVED, itemID );
      fireModificationStateChanged( );
      }
    }

  public synchronized void
                           saveAllChanges() throws StorageException {

    if ( !modifiedItems.isEmpty( ) ) {
      storeContent( modifiedItems.toArray( ) );
      clearChangeData( );
      fireEditContextEvent( EditContextEvent.ALL_CHANGES_SAVED );
      fireModificationStateChanged( );
      }
    }

  /**
   * Prefers the content of an open editor on that item and type, which may hold newer edits than
   * the cache, and falls back to the cache, returning null when nothing is cached.
   */
  public synchronized Object
                           getEditedContent(Object itemID, String contentType) {

    if ( ( itemID == null ) || ( contentType == null ) )
      throw new IllegalArgumentException( );

    final int     n = registeredEditors.size( );
    for ( int i = 0;  i < n;  i++ ) {

      Editor    editor = (Editor)registeredEditors.get( i );
      if ( itemID.equals( editor.getEditedItem( ) ) && contentType.equals( editor.getContentType( ) ) )
        return editor.getContent( );
      }

    return getModifiedContentCache( contentType ).get( itemID );
    }

  /**
   * Only an item without unsaved changes is reloaded into its editors, so pending edits are kept;
   * ITEM_RELOADED fires in both cases.
   */
  public synchronized void
                           reload(Object itemID, StorageErrorHandler storageErrorHandler) {

    if ( itemID == null )
      throw new IllegalArgumentException( );

    if ( !modifiedItems.contains( itemID ) ) {
      int   n = registeredEditors.size( );
      for ( int i = 0;  i < n;  i++ ) {
        Editor    editor = (Editor)registeredEditors.get( i );
        if ( itemID.equals( editor.getEditedItem( ) ) )
          setDefaultContent( editor, storageErrorHandler );
        }
      }
    fireEditContextEvent( EditContextEvent.ITEM_RELOADED, itemID );
    }

  /**
   * Reloads every editor that has an item whose ID is not in the modifiedItems snapshot; editors
   * with unsaved items or no item keep their content.
   */
  public synchronized void
                           reloadAll(StorageErrorHandler storageErrorHandler) {

    Object[]    modifiedItems = this.modifiedItems.toArray( );
    int         n = registeredEditors.size( );
    for ( int i = 0;  i < n;  i++ ) {
      Editor     editor = (Editor)registeredEditors.get( i );
      Object     itemID = editor.getEditedItem( );
      if ( ( itemID != null ) && !CollectionUtils.contains( modifiedItems, editor.getEditedItem( ) ) )
        setDefaultContent( editor, storageErrorHandler );
      }

    fireEditContextEvent( EditContextEvent.ALL_ITEMS_RELOADED );
    }

  /**
   * Metóda by mala byť volaná keď príde notifikácia o zmazaní Item-u, ktorý bol práve edvitovaný.
   * Editory, ktoré pracujú s týmto item-om musia byť informované o tom, že item bol zmazaný.
   * Taktiež zmenené dáta daného item-u budú vymazané.
   * Po vyvolaní tejto metódy je volajúcemu zaistená integrita všetkých editorov.
   */
  protected synchronized void
                           notifyItemDeleted(Object itemID) {

    if ( itemID == null )
      throw new IllegalArgumentException( );

    // Tracking is dropped before the editors are cleared; the clears run under mutatingEditor so
    // they do not mark the deleted item modified again. Only ITEM_DELETED fires, with no
    // modification-state event.
    clearChangeData( itemID );

    int  n = registeredEditors.size( );
    for ( int i = 0;  i < n;  i++ ) {
      Editor     editor = (Editor)registeredEditors.get( i );
      if ( itemID.equals( editor.getEditedItem( ) ) ) {
        mutatingEditor = editor;
        editor.clearContent( );
        mutatingEditor = null;
        }
      }

    fireEditContextEvent( EditContextEvent.ITEM_DELETED, itemID );
    }

  /**
   * Táto metóda by mala načítať obsah daného item-u daného typu.
   *
   * @param     itemID  identifikačný údaj načítavaného item-u.
   * @param     contentType  typ obsahu, ktorý sa má načítať.
   *
   * @return    Vráti obsah.
   */
  protected abstract Object
                           loadContent(Object itemID, String contentType) throws StorageException;

  /**
   * Táto metóda by mala uložiť obsah daných item-ov.
   *
   * @param     itemIDs  identifikačné údaje ukladaných item-ov.
   *
   */
  protected abstract void
                           storeContent(Object[] itemIDs) throws StorageException;

  // LISTENERS /////////////////////////////////////////////////////////////

  public void              addModificationStateListener(ChangeListener l) {
    listenerList.add( l, ChangeListener.class );
    }

  public void              removeModificationStateListener(ChangeListener l) {
    listenerList.remove( l, ChangeListener.class );
    }

  public void              addEditContextListener(EditContextListener l) {
    listenerList.add( l, EditContextListener.class );
    }

  public void              removeEditContextListener(EditContextListener l) {
    listenerList.remove( l, EditContextListener.class );
    }

  protected void           fireModificationStateChanged() {
    listenerList.dispatchEvent( EventDispatchers.changeEventDispatcher, ChangeListener.class,
                                new ChangeEvent( this ) );
    }

  /**
   * Whole-context events carry a null item.
   */
  protected void           fireEditContextEvent(int type) {
    fireEditContextEvent( type, null );
    }

  protected void           fireEditContextEvent(int type, Object itemID) {
    listenerList.dispatchEvent( EditContextEvent.DISPATCHER, EditContextListener.class,
                                new EditContextEvent( this, type, itemID ) );
    }

  /**
   * Null-safe equality: eq(null, null) is true, eq(null, x) is false, and otherwise the result is
   * a.equals(b).
   */
  private static boolean
                           eq(Object a, Object b) {
    return ( a == null ) ? ( b == null ) : a.equals( b );
    }

  }
