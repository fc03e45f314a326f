// Stand-in for the Nokia UI API's FullCanvas (com.nokia.mid.ui is not served on Maven Central):
// a MIDP 2.0 Canvas that covers the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
