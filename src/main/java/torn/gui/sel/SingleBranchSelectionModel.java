package torn.gui.sel;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
  * Actually it only allows selection of paths from the same branch.
  * Paths must have the same parent path.
  */

public class SingleBranchSelectionModel extends DefaultTreeSelectionModel
{
    private TreePath packParentPath = null;
    private JTree tree;

    public SingleBranchSelectionModel(JTree tree) {
        super();

        this.listSelectionModel = PackageUtils.createDefaultListSelectionModel();
        super.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        this.tree = tree;
    }

    protected void fireValueChanged(TreeSelectionEvent e) {
        if(isSelectionEmpty()) {
            this.addSelectionPath(new TreePath(tree.getModel().getRoot()));

        } else {
            super.fireValueChanged(e);
        }
    }

    public void setSelectionPath(TreePath path) {
        this.setSelectionPaths(path == null? null: new TreePath[] { path });
    }

    public void setSelectionPaths(TreePath[] pPaths) {
    //this method clears old selections
        //passPaths should be firstly rearranged (preserving order of very first parentPath) but fast return is more interesting

        int nPaths = (pPaths == null)? 0: pPaths.length;

        if(nPaths <= 1) {//too naive special case
            packParentPath = (nPaths == 0)? null: pPaths[0].getParentPath(); //local value can be null, if path == null
            super.setSelectionPaths(pPaths);
            return;
        }

        packParentPath = null;

        int brokenAt = 0;

        for(int i=0; i < nPaths; i++) { //path cannot be null
            TreePath path       = pPaths[i];
            TreePath parent     = path.getParentPath();
            if(packParentPath == null || !packParentPath.equals(parent)) {
                packParentPath   = parent;
                brokenAt         = i;
            }
        }

        if(brokenAt > 0) {
            final TreePath[] newPaths = new TreePath[nPaths - brokenAt];
            System.arraycopy(pPaths, brokenAt, newPaths, 0, nPaths - brokenAt);
            pPaths = newPaths; //pPaths is local parameter, so variable reuse is ok
        }

        super.setSelectionPaths(pPaths);
    }

    public void addSelectionPath(TreePath path) {
        this.addSelectionPaths(path == null? null: new TreePath[] { path });
    }

    public void addSelectionPaths(TreePath[] pPaths) {
        int nPaths = (pPaths == null)? 0: pPaths.length;

        if(nPaths == 0) {
            super.addSelectionPaths(pPaths);    //certainly will do return
            return;
        }

        boolean broken = false;

        for(int i=0; i < nPaths; i++) { //path cannot be null
            TreePath path       = pPaths[i];
            TreePath parent     = path.getParentPath();
            if(packParentPath == null || !packParentPath.equals(parent)) {
                broken = true;
            }
        }

        if(broken) {
        //switch to new branch, select only one new path
            if(nPaths > 1) {    //too naive special case
                pPaths = new TreePath[] { pPaths[nPaths-1] };
            }

            packParentPath = pPaths[0].getParentPath();
            super.setSelectionPaths(pPaths);

        } else {
        //same branch
            super.addSelectionPaths(pPaths);
        }
    }
}
