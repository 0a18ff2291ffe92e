package torn.editor.syntax;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JEditorPane;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleContext;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import torn.editor.textblock.FilterableBoxView;

/** 
 * Editor kit for syntax highlighted documents, creating SyntaxDocuments
 * and tokenized paragraph views with optional line wrapping.
 */
public class SyntaxEditorKit extends DefaultEditorKit
{
    
    private static StyleContext defaultStyleContext = new StyleContext();
    
    public static StyleContext getDefaultStyleContext()
    {
        return defaultStyleContext;
    }

    public static void setDefaultStyleContext(StyleContext sc)
    {
        defaultStyleContext = sc;
    }

    
    /** Gets default document.
     *  @see javax.swing.text.EditorKit#createDefaultDocument */
    public Document createDefaultDocument()
    {
        return new SyntaxDocument(defaultStyleContext);
    }
    
    
    
    
    /** Recreates the paragraph views of the editor pane. */
    private void rebuild(JEditorPane editorPane) {
        ViewFactory viewfactory = getViewFactory();
        View        rootView = editorPane.getUI().getRootView(editorPane);
        Element     rootElement = editorPane.getDocument().getDefaultRootElement();
        int         n = rootElement.getElementCount();
        if (n > 0) {
            View[] added = new View[n];
            for (int i = 0; i < n; i++) {
                added[i] = viewfactory.create(rootElement.getElement(i));
            }
            rootView.getView(0).replace(0, n, added);
        }
        editorPane.revalidate();
    }
    
    /** Creates a new editor kit. */
    public Object clone()
    {
        return new SyntaxEditorKit();
    }

    
    
    /** Default view factory.
     *  @see javax.swing.text.EditorKit#getViewFactory */
    public ViewFactory getViewFactory()
    {
        return defaultViewFactory;
    }    
    private final ViewFactory defaultViewFactory = new SyntaxDocumentViewFactory();
    
    
    
    /** Simple view factory - creates line views or wrapped line views. */
    protected class SyntaxDocumentViewFactory implements ViewFactory 
    {
        
        /** Creates view based on element name :
         *	<ul>
         *  <li>if element's name is "section" - creates            : FilterableBoxView
         *  <li>otherwise, with line wrapping                       : TokenizedParagraphWrappedView
         *  <li>otherwise creates                                   : TokenizedParagraphLineView
         *  </ul>
         */
        public View create(Element elem) 
        {
            String kind = elem.getName();
            if (kind != null) {
                if (kind.equals("content")) {
                    return lineWrap() ? new TokenizedParagraphWrappedView(elem) : 
                                        new TokenizedParagraphLineView(elem);
                }
                else if (kind.equals("section")) {
                    return new FilterableBoxView(elem);
                } 
            }
            return lineWrap() ? new TokenizedParagraphWrappedView(elem) : 
                                new TokenizedParagraphLineView(elem);
        }        
    } // End of SyntaxDocumentViewFactory
    
    
    
    
    
    // ---------------------------------------------------------------------------
    //  Line wrapping
    // ---------------------------------------------------------------------------
    /** JEditorPane reference propagated from install/deinstall method. Used, such
     *  as, to check frequently queried "lineWrap" property.
     *  Could be <b>null</b>. */ 
    protected JEditorPane target;

    
    /** Install property change listener for "lineWrap" property. */
    public void install(JEditorPane c) {
        super.install(c);
        target = c;
        target.addPropertyChangeListener("lineWrap", lineWrapListener);
    }
    
    
    /** Remove "lineWrap" property change listener. */ 
    public void deinstall(JEditorPane c) {
        super.deinstall(c);
        if (target != null && target == c) {
            target.removePropertyChangeListener("lineWrap", lineWrapListener);
            target = null;
        }
    }
    
    
    /** Property change listener rebuilding the views on "lineWrap" 
     *  property changes. Note, that only "true" value
     *  turns line wrapping on. Any other value will <b>disable</b> line
     *  wrapping. */
    private final PropertyChangeListener lineWrapListener = new PropertyChangeListener() 
    {
        public void propertyChange(PropertyChangeEvent e) 
        {
            if (target != null) {
                rebuild(target);
            }
        }
    };
        
    
    protected boolean lineWrap() 
    {
        return (target != null && Boolean.TRUE.equals(target.getClientProperty("lineWrap")));
    }
    
} // End of SyntaxEditorKit
