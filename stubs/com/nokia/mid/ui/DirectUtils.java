// Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui is not served on Maven Central).
// Only what the game calls: getDirectGraphics, whose result the game discards.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static Object getDirectGraphics(Graphics g) {
        return g;
    }
}
