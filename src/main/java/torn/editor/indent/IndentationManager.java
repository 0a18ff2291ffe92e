/*
 * Hooks an IndentEngine into a text component's Enter key. install swaps the action bound to Enter
 * for an IndentAction, which runs the previous action and then lets the engine indent at the
 * caret. uninstall puts the previous action back. One manager serves one component at a time, and
 * install must come before uninstall. The engine can be swapped at any time, either directly or by
 * class name through reflection, and a null engine makes Enter behave as before.
 */
package torn.editor.indent;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public class IndentationManager
	{
	private static final KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
	
	private JTextComponent textComponent;
	private IndentEngine indentEngine;
	
	private final class IndentAction extends AbstractAction
		{
		private Action overridenAction;
		
		IndentAction(Action overridenAction)
			{
			this.overridenAction = overridenAction;
			}
		
		public Action getOverridenAction() {return overridenAction;}
		
		public void actionPerformed(ActionEvent e)
			{
			// The wrapped action runs first so the line break is in place before the engine
			// indents at the new caret position.
			if (overridenAction != null) overridenAction.actionPerformed(e);
			if (indentEngine != null)
				{
				int caretPosition = textComponent.getCaretPosition();
				// The engine returns the offset just past whatever it inserted, and that offset
				// becomes the caret.
				caretPosition = indentEngine.indentNewLine(textComponent.getDocument(), caretPosition);
				textComponent.setCaretPosition(caretPosition);
				}
			}
		}
	
	public void install(JTextComponent textComponent)
		{
		if (textComponent == null) throw new IllegalArgumentException("Null component to install to");
		if (this.textComponent != null) throw new IllegalArgumentException("Already installed to : " + this.textComponent);
		
		this.textComponent = textComponent;
		
		InputMap inputMap = textComponent.getInputMap();
		ActionMap actionMap = textComponent.getActionMap();
		
		Object enterKey = inputMap.get(ENTER);
		Action enterAction = actionMap.get(enterKey);
		Action indentAction = new IndentAction(enterAction);
		actionMap.put(enterKey, indentAction);
		}
	
	public void uninstall(JTextComponent textComponent)
		{
		if (textComponent == null) throw new IllegalArgumentException("Null component to uninstall from");
		if (textComponent != this.textComponent) throw new IllegalArgumentException("Bad component to uninstall from");
		
		InputMap inputMap = textComponent.getInputMap();
		ActionMap actionMap = textComponent.getActionMap();

		Object enterKey = inputMap.get(ENTER);
		Action enterAction = actionMap.get(enterKey);
		// Restores the previous action only if an IndentAction is still bound there; a null
		// original removes the binding.
		if (enterAction instanceof IndentAction) actionMap.put(enterKey, ((IndentAction)enterAction).getOverridenAction());
		this.textComponent = null;
		}
	
	public JTextComponent getTextComponent() {return textComponent;}
	
	public void setIndentEngine(IndentEngine indentEngine) {this.indentEngine = indentEngine;}
	public IndentEngine getIndentEngine() {return indentEngine;}
	
	public void setIndentEngineByName(String name)
		{
		if (name == null || name.equalsIgnoreCase(NONE))
			{
			indentEngine = null;
			}
		else
			{
			// An engine of the same class is kept rather than recreated. Any failure leaves no
			// engine, including a class that is not an IndentEngine or has no usable no-arg
			// constructor.
			if (indentEngine == null || !indentEngine.getClass().getName().equals(name))
				{
				try
					{
					indentEngine = (IndentEngine)Class.forName(name).newInstance();
					}
				catch (Exception ex)
					{
					indentEngine = null;
					}
				}
			}
		}
	
	public String getIndentEngineName()
		{
		// Returning NONE mirrors setIndentEngineByName, so the returned name can be passed back to
		// it.
		return indentEngine == null? NONE : indentEngine.getClass().getName();
		}
	
	
	public static final String NONE = "NONE";
	}
