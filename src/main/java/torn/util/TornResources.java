/*
 * Shared constants: file names of icon images and two cursor keys, kept in one interface so any
 * class can refer to them.
 */
package torn.util;

public interface TornResources {
    public static final String ICON_ADD = "add.gif";
    public static final String ICON_DELETE = "delete.gif";
    public static final String ICON_MODIFY = "modify.gif";
    public static final String ICON_ERROR = "error.gif";
    public static final String ICON_INFORMATION = "information.gif";
    public static final String ICON_QUESTION = "question.gif";
    public static final String ICON_TORN_SMALL = "torn16x16.gif";
    public static final String ICON_TORN = "torn32x32.gif";
    public static final String ICON_DATE_PICKER = "date-picker.gif";
    /**
     * The cursor constants are keys, not image file names like the icon entries.
     */
    public static final String CURSOR_HAND = "HAND"; // NOI18N
    public static final String CURSOR_HAND_DRAG = "HAND-DRAG"; // NOI18N
}
