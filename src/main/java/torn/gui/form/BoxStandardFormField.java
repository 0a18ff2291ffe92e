/*
 * Lays out a form field as a vertical stack: the description label, indented from the left, above
 * a wrapper around the control. The Pane uses no layout manager; it computes and caches its own
 * minimum, preferred and maximum sizes, and doLayout places both children from those values.
 * Invalidation clears the caches so sizes are recomputed from the current label and control.
 */
package torn.gui.form;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

abstract class BoxStandardFormField extends StandardFormField {
    
    public BoxStandardFormField (Object id,
                                 StandardForm form,
                                 int componentFlags,                                
                                 String descriptionText, ActionListener listener,
                                 StandardForm.Property preferredControlWidthProperty,
                                 boolean fillHorizontally, boolean growVertically) {
        super(id, form, preferredControlWidthProperty, componentFlags);
        
        this.fillHorizontally = fillHorizontally;
        // Vertical growth is requested by the caller but turned off whenever component flag 128 is
        // set.
        this.growVertically = growVertically && !isFlagSet(128);
        
        labelComponent = createLabel(descriptionText, listener);
    }
    
    final class Pane extends JPanel {
        private Dimension minSize, prefSize, maxSize;
        /**
         * Written as a side effect of getPreferredSize and read by doLayout when the control
         * should not fill the width.
         */
        int preferredControlWidth = 0;
        
        final static int LABEL_INDENT = 20;
        public Dimension getMinimumSize() {
            if(minSize == null)  {
                int w = getMinimumControlWidth(controlComponentWrapper);
                
                int h = 0;
                // The label's height counts only when it has text, so an empty description adds
                // nothing to the minimum or preferred height.
                if(labelComponent.getText().length() > 0) h += labelComponent.getPreferredSize().height;
                h += controlComponentWrapper.getMinimumSize().height;
                minSize = new Dimension(w, h);
            }
            return minSize;
        }
        
        public Dimension getPreferredSize() {
            if(prefSize == null) {
                int w = preferredControlWidth = getPreferredControlWidth(controlComponentWrapper);
 
                int h = 0;
                if(labelComponent.getText().length() > 0) h += labelComponent.getPreferredSize().height;
                h += controlComponentWrapper.getPreferredSize().height;
                prefSize = new Dimension(w, h);
            }
            return prefSize;            
        }

        public Dimension getMaximumSize() {
            if(maxSize == null) {
                int maxWidth = getMaximumControlWidth(controlComponentWrapper);
                // Without vertical growth the pane cannot grow past its preferred height, for
                // example a preferred height of 40 gives a maximum of 40.
                int maxHeight = growVertically ? Integer.MAX_VALUE : getPreferredSize().height;
                maxSize = new Dimension(maxWidth, maxHeight);
            }
            return maxSize;
        }

        public Pane() {
            super(null);
            add(labelComponent);
            add(controlComponentWrapper);                    
        }
                
        public void doLayout() {
            Dimension size = getSize();
            // Called for their caching side effects, the preferred-size call above all, so that
            // preferredControlWidth is computed before it is used below.
            getPreferredSize();
            getMaximumSize();

            Dimension prefLabelSize =  labelComponent.getPreferredSize();     
            
            // The label width is clipped to the space right of the indent: a 100-pixel pane with a
            // 150-pixel label gives 100-20 = 80.
            labelComponent.setBounds(LABEL_INDENT, 0, Math.min(size.width - LABEL_INDENT, prefLabelSize.width), prefLabelSize.height);
            // The control always starts below the label's preferred height and takes the rest of
            // the height; its width is the whole pane or the preferred control width, whichever is
            // smaller.
            if(fillHorizontally)
                controlComponentWrapper.setBounds(0, prefLabelSize.height, size.width, size.height - prefLabelSize.height);
            else
                controlComponentWrapper.setBounds(0, prefLabelSize.height, Math.min(preferredControlWidth, size.width), size.height - prefLabelSize.height);
        }

        public void invalidate() {
            // Dropping the cached sizes here is what makes the getters recompute them after a
            // change to the label or control.
            minSize = null;
            prefSize = null;
            maxSize = null;
            super.invalidate();
        }
    }
        
    public JComponent createPane() {
        return new Pane();
    }
    
    
}
