/*
 * Starts the game as a MIDlet: the first startApp makes a GameView, shows it and starts its
 * thread. Later startApp calls return at once. exitApp ends the MIDlet through the instance stored
 * by the constructor.
 */
package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MILEENTRY extends MIDlet {

    static MILEENTRY instance;
    GameView view;

    public MILEENTRY() {
        instance = this;
    }

    protected final void startApp() {
        if (view != null)
            return;
        view = new GameView();
        Display.getDisplay(this).setCurrent(view);
        view.startThread();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    static final void exitApp() {
        instance.notifyDestroyed();
    }
}
