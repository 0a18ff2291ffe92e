package torn.gui.form;

import java.awt.Component;

/**
 * Shares a length between components according to their minimum,
 * preferred and maximum sizes. The size buffers are shared by the
 * form layouts (all of them work on the event thread).
 */

final class LayoutHelper {

    static int [] _minSizes = new int [16];
    static int [] _prefSizes = new int [16];
    static int [] _maxSizes = new int [16];

    private LayoutHelper() {
    }

    /**
     * Makes the buffers hold at least <code>count</code> sizes.
     */

    static void setCount (int count) {
        if (count > _minSizes.length) {
            int n = Math.max (count, 2 * _minSizes.length);
            _minSizes = new int [n];
            _prefSizes = new int [n];
            _maxSizes = new int [n];
        }
    }

    /**
     * Returns the sizes of <code>n</code> components sharing <code>total</code>:
     * each starts at its preferred size, then the difference is shared evenly
     * among the components that can still grow (up to their maximum)
     * or shrink (down to their minimum).
     */

    static int [] layoutSizes (int total, int n, int [] min, int [] pref, int [] max) {
        int [] sizes = new int [n];
        long rest = total;
        for (int i = 0; i < n; i++) {
            sizes [i] = pref [i];
            rest -= pref [i];
        }
        while (rest != 0) {
            boolean grow = rest > 0;
            int count = 0;
            for (int i = 0; i < n; i++) {
                if (grow ? sizes [i] < max [i] : sizes [i] > min [i]) count++;
            }
            if (count == 0) break;
            long share = rest / count;
            if (share == 0) share = grow ? 1 : -1;
            for (int i = 0; i < n && rest != 0; i++) {
                if (grow ? sizes [i] < max [i] : sizes [i] > min [i]) {
                    long step = grow ? Math.min (share, Math.min (rest, (long)max [i] - sizes [i]))
                                     : Math.max (share, Math.max (rest, (long)min [i] - sizes [i]));
                    sizes [i] += step;
                    rest -= step;
                }
            }
        }
        return sizes;
    }

    static int layoutWidth (int width, Component c) {
        return layoutWidths (width, new Component [] {c}) [0];
    }

    static int [] layoutWidths (int width, Component [] components) {
        int n = components.length;
        setCount (n);
        for (int i = 0; i < n; i++) {
            _minSizes [i] = components [i].getMinimumSize().width;
            _prefSizes [i] = components [i].getPreferredSize().width;
            _maxSizes [i] = components [i].getMaximumSize().width;
        }
        return layoutSizes (width, n, _minSizes, _prefSizes, _maxSizes);
    }
}
