package torn.gui;

import java.awt.Component;

import javax.swing.CellEditor;
import javax.swing.JList;

/**
 * General DropDownList cell editor interface.
 */ 

public interface ListCellEditor extends CellEditor
{
 /** 
  * Sets an initial value for the editor.
  * This will cause the editor to stopEditing and lose any partially edited value
  * if the editor is editing when this method is called.
  * Returns the component that should be added to the client's Component hierarchy.
  * Once installed in the client's hierarchy this component will then be able to draw and receive user input.
  */
  
 Component getListCellEditorComponent(JList list,Object value,boolean isSelected,int index);
}
