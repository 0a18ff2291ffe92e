package torn.editor.marker;

import javax.swing.text.Document;

import torn.editor.common.Fragment;

  /**
   * MarkAreaSelector is a strategy that selects marked block
   * using simple rules.
   */
  public interface MarkAreaSelector 
  {
    
    /**
     * Returns the fragment to mark for the given position in the document.
     *
     * @return fragment to mark, or null if nothing should be marked.
     */
    public Fragment getFragmentToMark( Document doc, int currentPosition );
    
  }
