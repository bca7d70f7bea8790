package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.ScreenHost;

/**
 * The MIDlet: the splash canvas first, then, once it has run through, the game's ScreenHost.
 */
public class GameMIDlet extends MIDlet implements Runnable {

    private boolean started;
    private GameCanvas splash;
    private ScreenHost host;

    protected void startApp() {
        if (!this.started) {
            this.started = true;
            this.splash = new GameCanvas(this, 0);
            // Queued behind the splash's setCurrent, so its loop starts once it is shown.
            Display.getDisplay(this).callSerially(this);
        }
    }

    public void run() {
        this.splash.startSplash();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void prepareStart() {
        if (GameCanvas.isCheckFour()) {
            this.notifyDestroyed();
            return;
        }
        this.host = new ScreenHost();
    }

    public void startGame() {
        if (GameCanvas.isCheckFive()) {
            this.notifyDestroyed();
            return;
        }
        Display.getDisplay(this).setCurrent(this.host);
        new Thread(this.host).start();
    }
}
