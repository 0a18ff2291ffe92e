package torn.gui.sel;

import javax.swing.DefaultListSelectionModel;

final class PackageUtils {

    private static final boolean listModelWorkaround;

    static {
        String javaVersion = System.getProperty("java.specification.version");

        listModelWorkaround = javaVersion.startsWith("1.3") || javaVersion.startsWith("1.2");
    }

    static DefaultListSelectionModel createDefaultListSelectionModel() {
        if(listModelWorkaround) {
			//DefaultListSelectionModel in older Java versions misses one listener notification call
			//when removing an interval empties the selection. This patch makes that notification.

            return new DefaultListSelectionModel() {
                //necessary in older JDK because ListSelectionModel wasn't correctly fired
                public void removeIndexInterval(int index0, int index1) {
                    boolean wasEmpty = isSelectionEmpty();

                    super.removeIndexInterval(index0, index1);

                    boolean isEmpty = isSelectionEmpty();

                    if(!wasEmpty && isEmpty) {
                        fireValueChanged(-1,-1);
                    }
                }
            };

        } else {
            return new DefaultListSelectionModel();
        }
    }
}
