package torn.editor.syntax;

import torn.editor.common.Fragment;

/**
 * Fragment of a text with a type, the colour code of its
 * underline or selection (see TokenizedParagraphViewSupport).
 */
public class TypedFragment extends Fragment {

    private final int type;

    public TypedFragment(int startOffset, int endOffset, int type) {
        super(startOffset, endOffset - startOffset);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
