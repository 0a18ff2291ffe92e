/*
 * Hooks into a JTextComponent's key bindings so that typing a bracket or quote inserts its closer,
 * retyping an existing closer steps past it, and Backspace inside an empty pair removes both
 * halves. install swaps the actions bound to a typed-key stroke and to Backspace for
 * ClosingTokenAction wrappers that keep the previous action and fall back to it. uninstall puts
 * those previous actions back. The current ClosingTokenEngine decides what happens and can be
 * swapped while installed; with no engine, every key goes straight to the wrapped action.
 */
package torn.editor.autoclosing;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Segment;

import torn.editor.common.SegmentCache;
import torn.editor.syntax.SyntaxDocument;

public class ClosingTokenManager {

    /**
     * Typed-space stroke whose input-map entry names the action wrapped for typed characters; if
     * the map has no entry, install binds the stroke to a key of its own.
     */
    private final static KeyStroke ANY_KEY = KeyStroke.getKeyStroke(' ');

    /**
     * Plain Backspace press, whose bound action is wrapped as well.
     */
    private final static KeyStroke BACK_SPACE = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);

    /**
     * Component the manager is installed on; it is null while not installed, and install and
     * uninstall check this.
     */
    private JTextComponent textComponent;

    private ClosingTokenEngine closingTokenEngine;

    // Handles "\b" when the back space key is pressed, before the character is deleted.
    private Action backSpaceAction;
   
    /**
     * Name that setClosingTokenEngineByName accepts, case-insensitively, to clear the engine, and
     * that getIndentEngineName returns when no engine is set.
     */
    public static final String NO_ENGINE = "NO_ENGINE";    

    /**
     * Wraps one previously bound action, routing bracket, quote and Backspace events through the
     * engine and delegating everything else to the wrapped action.
     */
    private final class ClosingTokenAction extends AbstractAction {


        /**
         * Action bound before install; it may be null, and then delegation does nothing.
         */
        private Action overridenAction;

        ClosingTokenAction() {
            overridenAction = null;
        }

        ClosingTokenAction(Action overridenAction) {
            this.overridenAction = overridenAction;
        }

        public Action getOverridenAction() {
            return overridenAction;
        }

        /**
         * Reads one character into the given segment and returns '\0' when the offset lies outside
         * the document, for example offset -1 at the start.
         */
        public char getChar(Document document, int offset, Segment text) {
            try {
                document.getText(offset, 1, text);
                return text.array[text.offset];
            } catch (BadLocationException ex) {
                  return '\0';
            }
        }

        public void actionPerformed(ActionEvent e) {
            if (closingTokenEngine != null) {
                String pressedCharacter = e.getActionCommand();
                // Backspace is handled only by the wrapper installed for the Backspace key, which
                // is recognised by identity with backSpaceAction; characters outside the special
                // set go straight to the wrapped action.
                if (!ClosingTokenEngine.isSpecialCharacter(pressedCharacter) && !(pressedCharacter.equals("\b") && this == backSpaceAction)) {
                    executeOldAction(e);
                } else {
                    Segment text = SegmentCache.getSegment();
                    int caretPosition = textComponent.getCaretPosition();
                    int selectionStartOffset = textComponent.getSelectionStart();
                    int selectionEndOffset = textComponent.getSelectionEnd();                    
                    // With no selection the engine decides; with a selection the block handler
                    // wraps the selected text.
                    if (selectionStartOffset == selectionEndOffset) {
                        handleInsertOfOneOrTwoCharacters(e, pressedCharacter, text, caretPosition);
                    } else {
                        handleInsertOfOneOrTwoCharactersOnTextBlock(e, pressedCharacter, selectionStartOffset, selectionEndOffset);                                              
                    }                                                      
                }
            } else {
                executeOldAction(e);
            }
        }

        /**
         * For a typed character, asks the engine using the neighbouring characters. For Backspace,
         * first removes the character after the caret when the engine reports an empty pair, then
         * lets the wrapped action delete the one before; with "()" and the caret at 1, ")" goes
         * first and then "(".
         */
        private void handleInsertOfOneOrTwoCharacters(ActionEvent e, String pressedCharacter, Segment text, int caretPosition) {
            if (!pressedCharacter.equals("\b")) {
                String prevCharacter = initializePrevCharacterForInsert(caretPosition);
                String nextCharacter = initializeNextCharacterForInsert(caretPosition);
                String textToAdd = closingTokenEngine.tryToAddText(pressedCharacter,
                                                                    nextCharacter,
                                                                    prevCharacter);                
                // SKIP moves the caret one place past the closer already there instead of typing a
                // second one.
                if (textToAdd.equals(ClosingTokenEngine.SKIP_INSERT_TEXT)) {
                    textComponent.setCaretPosition(caretPosition + 1);
                } else if (!textToAdd.equals(ClosingTokenEngine.DO_NOT_INSERT_PAIR)) {
                    insertTokenWithClosingTokenAndMoveCarret(caretPosition, textToAdd);
                } else {
                    executeOldAction(e);
                }
            } else {
                // At offset 0 getChar yields '\0', which matches no opener, so nothing extra is
                // removed.
                String prevCharacter = Character.toString(getChar(textComponent.getDocument(), caretPosition - 1, text));
                String nextCharacter = initializeNextCharacterForInsert(caretPosition);
                if (prevCharacter != null && nextCharacter != null && closingTokenEngine.hasToRemovePair(prevCharacter, nextCharacter)) {
                    try {
                        // Deleting after the caret leaves the caret in place, so the wrapped
                        // Backspace action that follows still removes the opener.
                        textComponent.getDocument().remove(caretPosition, 1);
                    } catch (BadLocationException ignored) {                            
                    }
                }
                executeOldAction(e);
            }
        }

        /**
         * Wraps the selection by putting the opener before its start, the closer after its end and
         * the caret after the closer. For a selection 2..5 with "(", "(" goes in at 2, ")" at 6
         * because the text has shifted by one, and the caret lands at 7.
         */
        private void handleInsertOfOneOrTwoCharactersOnTextBlock(ActionEvent e, String pressedCharacter, int selectionStartOffset, int selectionEndOffset) {            
            // Backspace and closing brackets over a selection keep the wrapped action's behaviour.
            if (!pressedCharacter.equals("\b") && !ClosingTokenEngine.isSpecialClosingCharacterWithoutStrings(pressedCharacter)) {
                int endCaretPosition = 0;
                try {
                    if (pressedCharacter.equals("\"")) {
                        String textToReplace = textComponent.getDocument().getText(selectionStartOffset, selectionEndOffset - selectionStartOffset);
                        // A selection that contains quotes is replaced in one step with its inner
                        // quotes escaped, so a"b becomes "a\"b" and the caret lands after the
                        // final quote.
                        if (textToReplace.contains("\"")) {
                            String replacement = smartDoubleQuoteReplace(textToReplace);
                            ((SyntaxDocument)textComponent.getDocument()).replace(selectionStartOffset, selectionEndOffset - selectionStartOffset, "\"" + replacement + "\"", null);                                                        
                            endCaretPosition = selectionStartOffset + ("\"" + replacement + "\"").length(); 
                        } else {
                            textComponent.getDocument().insertString(selectionStartOffset, pressedCharacter,  null);
                            textComponent.getDocument().insertString(selectionEndOffset + 1,
                                                                      ClosingTokenEngine.returnClosingChar(pressedCharacter),
                                                                      null);
                            endCaretPosition = selectionEndOffset + 2;
                        }
                    } else {
                        textComponent.getDocument().insertString(selectionStartOffset, pressedCharacter,  null);
                        textComponent.getDocument().insertString(selectionEndOffset + 1,
                                                                 ClosingTokenEngine.returnClosingChar(pressedCharacter),
                                                                 null);
                        endCaretPosition = selectionEndOffset + 2;
                    }
                } catch (BadLocationException ignored) {                    
                } catch (IllegalArgumentException ignored) {                    
                }                 
                try {
                    textComponent.setCaretPosition(endCaretPosition);
                } catch (IllegalArgumentException ignored) {
                }
            } else {
                executeOldAction(e);
            }
        }

        /**
         * Delegates to the action bound before install; when there is none, the key event is
         * dropped.
         */
        private void executeOldAction(ActionEvent e) {
            if (overridenAction != null) {
                overridenAction.actionPerformed(e);
            }
        }

        /**
         * Returns the character after the caret, or null when there is none: at the document end
         * the read at length+1 throws, and the exception is swallowed.
         */
        private String initializeNextCharacterForInsert(int caretPosition) {
            String nextCharacter = null;
            try {
                if (caretPosition == textComponent.getDocument().getLength()) {
                    nextCharacter = textComponent.getDocument().getText(caretPosition + 1, 1);
                } else {
                    nextCharacter = textComponent.getDocument().getText(caretPosition, 1);
                }
            } catch (BadLocationException ignored) {                
            }
            return nextCharacter;
        }

        /**
         * Null at offset 0, since the read at -1 throws.
         */
        private String initializePrevCharacterForInsert(int caretPosition) {
            String prevCharacter = null;
            try {
                prevCharacter = textComponent.getDocument().getText(caretPosition - 1, 1);
            }  catch (BadLocationException ignored) {                
            }
            return prevCharacter;
        }

        /**
         * Places the caret between a two-character pair, so typing "(" at 4 inserts "()" and
         * leaves the caret at 5.
         */
        private void insertTokenWithClosingTokenAndMoveCarret(int caretPosition, String textToAdd) {
            try {
                textComponent.getDocument().insertString(caretPosition, textToAdd,  null);
            } catch (BadLocationException ignored) {                
            }
            if (textToAdd.length() == 2) {
                textComponent.setCaretPosition(caretPosition + 1);
            }
        }                
    }

    /**
     * Puts a backslash before each quote that is not already preceded by one, so a"b\"c becomes
     * a\"b\"c.
     */
    private String smartDoubleQuoteReplace(String textToReplace) {
        String replacedText = "";
        for (int i = 0; i < textToReplace.length(); i++) {
            if (textToReplace.charAt(i) == '"') {
                if (i == 0 || (i != 0 && textToReplace.charAt(i - 1) != '\\')) {
                    replacedText += '\\';                            
                }                                    
            }
            replacedText += textToReplace.charAt(i);
        }
        return replacedText;
    }

    /**
     * Rejects a null component or a second installation, so the manager serves one component at a
     * time.
     */
    public void install(JTextComponent textComponent) {
        if (textComponent == null) {
            throw new IllegalArgumentException("Null component to install to");
        }
        if (this.textComponent != null) {
            throw new IllegalArgumentException("Already installed to : " + this.textComponent);
        }
        this.textComponent = textComponent;
        InputMap inputMap = textComponent.getInputMap();
        ActionMap actionMap = textComponent.getActionMap();
        Object anyKey = inputMap.get(ANY_KEY);
        // With no existing binding, a new key is bound, and whatever the action map holds under
        // it, possibly nothing, becomes the wrapped action.
        if (anyKey == null) {
            anyKey = "pressed any key";
        }
        inputMap.put(ANY_KEY, anyKey);
        Action anyAction = actionMap.get(anyKey);
        Action closingTokenAction = new ClosingTokenAction(anyAction);
        actionMap.put(anyKey, closingTokenAction);
        Object backSpaceKey = inputMap.get(BACK_SPACE);
        // Kept in backSpaceAction so actionPerformed can tell the Backspace wrapper from the
        // typed-key wrapper.
        backSpaceAction = new ClosingTokenAction(actionMap.get(backSpaceKey));
        actionMap.put(backSpaceKey, backSpaceAction);
    }

    /**
     * Restores the wrapped action only where a ClosingTokenAction is still bound, leaving alone
     * any binding replaced by others after install.
     */
    public void uninstall(JTextComponent textComponent) {
        if (textComponent == null) {
            throw new IllegalArgumentException("Null component to uninstall from");
        }
        if (textComponent != this.textComponent) {
            throw new IllegalArgumentException("Bad component to uninstall from");
        }
        InputMap inputMap = textComponent.getInputMap();
        ActionMap actionMap = textComponent.getActionMap();
        for (KeyStroke keyStroke : new KeyStroke[] {ANY_KEY, BACK_SPACE}) {
            Object key = inputMap.get(keyStroke);
            Action action = actionMap.get(key);
            if (action instanceof ClosingTokenAction) {
                actionMap.put(key, ((ClosingTokenAction)action).getOverridenAction());
            }
        }
        this.textComponent = null;
    }

    public JTextComponent getTextComponent() {
        return textComponent;
    }

    public void setClosingTokenEngine(ClosingTokenEngine closingTokenEngine) {
        this.closingTokenEngine = closingTokenEngine;
    }

    public ClosingTokenEngine getClosingTokenEngine()  {
        return closingTokenEngine;
    }

    /**
     * Loads an engine by fully qualified class name through its no-argument constructor, and any
     * failure to load, construct or cast leaves no engine. A name equal to the current engine's
     * class keeps the existing instance.
     */
    public void setClosingTokenEngineByName(String name) {
        if (name == null || name.equalsIgnoreCase(NO_ENGINE)) {
            closingTokenEngine = null;
        } else {
            if (closingTokenEngine != null && closingTokenEngine.getClass().getName().equals(name)) return;
            try {
                closingTokenEngine = (ClosingTokenEngine) Class.forName(name).newInstance();
            } catch (Exception ex) {
                closingTokenEngine = null;
            }
        }
    }

   /**
    * Reports the engine's class name, the same form setClosingTokenEngineByName accepts.
    */
   public String getIndentEngineName() {
        return closingTokenEngine == null ? NO_ENGINE : closingTokenEngine.getClass().getName();
    }    
}
