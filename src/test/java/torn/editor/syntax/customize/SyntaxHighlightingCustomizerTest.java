/*
 * Drives the syntax highlighting customizer shown in a frame: the style chosen in its list is
 * edited through bold and italic toggles and a color field, and the changes are written into the
 * Style objects of the shared StyleContext. A click in the preview selects the style of the token
 * under it, and edits made to a style from outside update the controls. A second test checks that
 * the preview background still applies after antialiasing is switched on.
 */
package torn.editor.syntax.customize;

import static org.junit.jupiter.api.Assertions.*;
import static torn.editor.EdtUtil.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import torn.editor.syntax.TestTokenizer;
import torn.gui.ColorField;
import torn.gui.Swing;
import torn.gui.customize.UI;

class SyntaxHighlightingCustomizerTest {

    @AfterEach
    void close() throws Exception {
        Swing.disposeAll();
    }

    @Test
    void editsTheSelectedStyleAndFollowsItsChanges() throws Exception {
        Swing.run(() -> {
            StyleContext styles = new StyleContext();
            Style marker = styles.addStyle("TagMarker", null);
            Style tag = styles.addStyle("HtmlTag", null);
            StyleConstants.setBold(tag, true);
            SyntaxHighlightingCustomizer customizer = new SyntaxHighlightingCustomizer(styles, new TestTokenizer());
            // Only these two names are offered, and the list starts with the first one selected.
            customizer.setStyleNames(new String[] { "TagMarker", "HtmlTag" });
            customizer.setPreviewText("<b>x</b>");
            JFrame frame = new JFrame();
            frame.add(customizer);
            frame.pack();
            frame.setVisible(true);

            JList list = Swing.find(customizer, JList.class);
            // Buttons are found by their labels from the UI preferences, so the lookup follows the
            // current language.
            AbstractButton bold = button(customizer, UI.getPreferences().getText("bold"));
            AbstractButton italic = button(customizer, UI.getPreferences().getText("italic"));
            ColorField foreground = Swing.find(customizer, ColorField.class);
            assertEquals("TagMarker", list.getSelectedValue());
            assertFalse(bold.isSelected());

            italic.doClick();
            foreground.setValue(Color.RED);
            // The editor writes straight into the Style object, not into a copy.
            assertTrue(StyleConstants.isItalic(marker));
            assertEquals(Color.RED, marker.getAttribute(StyleConstants.Foreground));
            foreground.setValue(null);
            // Setting the color to null removes the attribute instead of storing a null value.
            assertFalse(marker.isDefined(StyleConstants.Foreground));

            // a click in the preview selects the style of the token there
            JEditorPane preview = Swing.find(customizer, JEditorPane.class);
            // In "<b>x</b>" offset 1 is the tag name "b", so a press one pixel inside its
            // rectangle lands on an HtmlTag token.
            Rectangle at = preview.modelToView(1);
            preview.dispatchEvent(new MouseEvent(preview, MouseEvent.MOUSE_PRESSED, 0, 0, at.x + 1, at.y + 1, 1, false));
            assertEquals("HtmlTag", list.getSelectedValue());
            // The controls now show HtmlTag, which is bold and has neither italic nor a foreground
            // set.
            assertTrue(bold.isSelected());
            assertFalse(italic.isSelected());
            assertNull(foreground.getValue());

            // changes made elsewhere to the selected style show
            StyleConstants.setItalic(tag, true);
            assertTrue(italic.isSelected());
        });
    }

    @Test
    void theShownPreviewTakesTheBackgroundAfterAntialiasingIsSwitched() throws Exception {
        Swing.run(() -> {
            SyntaxHighlightingCustomizer customizer = new SyntaxHighlightingCustomizer(new StyleContext(), new TestTokenizer());
            // Antialiasing is switched before the background is set, and the pane found afterwards
            // must carry the green.
            customizer.setPreviewFontAntialiasing(true);
            customizer.setPreviewBackground(Color.GREEN);
            assertEquals(Color.GREEN, Swing.find(customizer, JEditorPane.class).getBackground());
        });
    }
}
