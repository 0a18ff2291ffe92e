/*
 * Lays out a labelled form field in one row: a label of fixed width on the left, the wrapped
 * control in the middle, and an optional extra component on the right after a 2-pixel gap. The
 * constructor stores the fill flag and builds the label from the description and hyperlink
 * listener. The inner Pane, returned by createPane, places its children itself under a null layout
 * and caches its minimum, preferred and maximum sizes. Those caches are dropped on invalidate and
 * when setLabelWidth changes the label column width.
 */
package torn.gui.form;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

abstract class  BasicStandardFormField extends StandardFormField {

	

	public BasicStandardFormField (Object id, StandardForm form, int componentFlags, String descriptionText,
							 ActionListener hyperlinkListener, StandardForm.Property preferredControlWidthProperty, boolean fillHorizontally) {
		super(id, form, preferredControlWidthProperty, componentFlags);
		this.fillHorizontally = fillHorizontally;
		labelComponent = createLabel(descriptionText, hyperlinkListener);
	}

	final private class Pane extends JPanel {

		/**
		 * A null cache means the size is not yet computed; invalidate and setLabelWidth reset all
		 * three.
		 */
		private Dimension minimumSize = null;
		private Dimension preferredSize = null;
		private Dimension maximumSize = null;
        int preferredControlWidth = 0;

        public Pane() {
            // The null layout manager leaves child placement entirely to doLayout below.
            super(null);
			add(labelComponent);
			add(controlComponentWrapper);
			if(optionalComponent != null)
				add(optionalComponent);                        
        }

		public Dimension getMinimumSize() {
			if(minimumSize == null) {
				int minWidth = 0;
				// A label with empty text adds no width, so labelWidth counts only when the label
				// shows text.
				if(labelComponent.getText().length() > 0) minWidth =  labelWidth;
				minWidth += getMinimumControlWidth(controlComponentWrapper);
				if(optionalComponent != null) minWidth += 2 + optionalComponent.getMinimumSize().width;
				// The minimum height reuses the preferred height, so the row never shrinks
				// vertically.
				minimumSize = new Dimension(minWidth, getPreferredSize().height);
			}
			return minimumSize;
		}

		public Dimension getPreferredSize() {
			if(preferredSize == null) {
				// The row height is the taller of the label and the control, and later also of the
				// optional component.
				int prefHeight = Math.max(labelComponent.getPreferredSize().height, controlComponentWrapper.getPreferredSize().height);
				int prefWidth = 0;
				if(labelComponent.getText().length() > 0) prefWidth =  labelWidth;
				prefWidth += getPreferredControlWidth(controlComponentWrapper);
				if(optionalComponent != null) {
					Dimension size = optionalComponent.getPreferredSize();
					prefWidth += 2 +  size.width;
					prefHeight = Math.max(prefHeight, size.height);
				}
				preferredSize = new Dimension(prefWidth, prefHeight);
			}
			return preferredSize;
		}

		public Dimension getMaximumSize() {
			if(maximumSize == null) {
				int maxWidth = 0;
				if(labelComponent.getText().length() > 0) maxWidth =  labelWidth;
		
				int maxControlWidth = getMaximumControlWidth(controlComponentWrapper);
				// An unbounded control makes the whole pane unbounded, and skipping the additions
				// keeps the sum from overflowing past Integer.MAX_VALUE.
				if(maxControlWidth == Integer.MAX_VALUE)
					maxWidth =  Integer.MAX_VALUE;
				else {
					maxWidth += maxControlWidth;
					if(optionalComponent != null) {
						// The optional component adds only its preferred width, so any extra width
						// goes to the control.
						Dimension size = optionalComponent.getPreferredSize();
						maxWidth += 2 +  size.width;
					}
				}
				maximumSize = new Dimension(maxWidth, getPreferredSize().height);
			}
			
			return maximumSize;
		}

		public void doLayout() {
			int x = 0, y = 0;
			int w = getWidth(), h = getHeight();

            // These calls fill the size caches; the preferred size result is not used directly.
            Dimension minSize = getMinimumSize();
           getPreferredSize();
			Dimension maxSize = getMaximumSize();

			// set pane width
			if(w > maxSize.width) w = maxSize.width;
	
			// allocate label
			if(labelComponent.getText().length() > 0) {
				int labelW = labelWidth;
				// Shrinks the label when the pane is too narrow, never below 10: with labelWidth
				// 100, minimum 300 and actual width 250, the label gets 50.
				if(w < minSize.width) labelW = Math.max(10, labelW - (minSize.width - w));
				labelComponent.setBounds(x, y, labelW, h);
				x += labelW;
				w -= labelW;
			} else {
				labelComponent.setBounds(0, 0, 0, 0);
			}

			// allocate control and optional component
			if(optionalComponent != null) {
				int componentW = optionalComponent.getPreferredSize().width;
				// The optional component is pinned to the right edge and shrunk when needed to
				// leave the 2-pixel gap.
				componentW = Math.min(w - 2, componentW);
				optionalComponent.setBounds(x + w - componentW, y, componentW, h);
				w -= componentW + 2;
			}

			// The control takes whatever width remains.
			controlComponentWrapper.setBounds(x, y, w, h);
		}

		public void invalidate() {
			// Only a valid pane clears its caches and passes the invalidation up, so repeated
			// calls while already invalid do nothing.
			if(isValid()) {
				minimumSize = null;
				preferredSize = null;
				maximumSize = null;
				super.invalidate();
			}
		}
	}


	public JComponent createPane () {
		return new Pane();
	}

	protected int labelWidth = 0;

	public void setLabelWidth(int newLabelWidth) {
		labelWidth = newLabelWidth;
		// The cast requires this.pane to be a Pane from createPane; the caches are cleared
		// directly, and no relayout is requested here.
		Pane pane = (Pane)this.pane;
		pane.minimumSize = null;
		pane.preferredSize = null;
		pane.maximumSize = null;
	}

	public int getPreferredLabelWidth () {
		// Adds a 10-pixel margin to the label's own preferred width.
		return labelComponent.getPreferredSize().width +10;
	}
}
