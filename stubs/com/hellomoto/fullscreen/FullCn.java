// Stand-in for Motorola's full-screen canvas, which no registry serves:
// a plain MIDP Canvas that turns on full-screen mode when it is made.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    protected FullCn() {
        setFullScreenMode(true);
    }
}
