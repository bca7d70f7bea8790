/*
 * Runs the game loop on its own thread and turns device key events into bit masks that GameCanvas
 * reads each frame. keyPressed sets a bit in both keys and pressed, and keyReleased clears it only
 * from keys. After each update, run clears only the pressed bits it saw beforehand. paint clears
 * to black, lets the game draw, then overlays the loading text while setLoading(true) is in
 * effect. pause stops the sound and halts updates until showNotify clears the flag.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen the player sees and the game loop, about 15 frames a second.
 */
public class ScreenHost extends Canvas implements Runnable {

    public static boolean launched;
    public GameCanvas game = new GameCanvas(this);
    /** Bit 1 << game action for each game key held. */
    public int keys;
    /** The same bits for presses since the last update. */
    public int pressed;
    private boolean loading;
    private boolean paused;

    public ScreenHost() {
        this.setFullScreenMode(true);
    }

    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            // Updates only while not paused and while this canvas is the displayable being shown,
            // so a hidden screen gets no game time.
            if (!this.paused && GameCanvas.getCurrentDisplayable() == this) {
                // Snapshot taken before the update; clearing only these bits afterwards keeps any
                // press that arrives during update or paint.
                int seen = this.pressed;
                this.game.update();
                this.repaint();
                this.serviceRepaints();
                // Presses that came during this frame count in the next.
                this.pressed &= ~seen;
            }
            // Aims for 66 ms a frame. For example, a 20 ms frame sleeps 46 ms, while an
            // overrunning frame still sleeps 1 ms.
            long wait = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        this.game.paintGame(g);
        if (this.loading) {
            g.setColor(0xFFFFFF);
            g.drawString("读取中...", 120, 300, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Turning it on repaints at once, so the text shows before the caller goes on. Turning it off
     * waits for the next frame's repaint.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            this.repaint();
            this.serviceRepaints();
        }
    }

    public void pause() {
        this.paused = true;
        SoundPlayer.getInstance().stop();
    }

    protected void showNotify() {
        this.paused = false;
    }

    protected void hideNotify() {
        this.game.pauseHost();
    }

    /**
     * Does nothing while GameCanvas.isCheckFourAgain() is true. Otherwise it stops the sound and
     * replaces all game state with a new GameCanvas.
     */
    public void reset() {
        if (GameCanvas.isCheckFourAgain()) {
            return;
        }
        SoundPlayer.getInstance().stop();
        this.game = new GameCanvas(this);
    }

    /**
     * Opens the resource only to test that it exists; a failure while closing still counts as
     * found.
     */
    public boolean hasFile(String path) {
        InputStream in = GameCanvas.getResource(ScreenHost.class, path);
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        return true;
    }

    protected void keyPressed(int code) {
        int bit = this.keyBit(code);
        this.keys |= bit;
        this.pressed |= bit;
    }

    protected void keyReleased(int code) {
        this.keys &= ~this.keyBit(code);
    }

    /**
     * Codes -6 and -7 map directly to GAME_A and GAME_B. Other codes go through getGameAction, and
     * a code with action 0, or one it rejects, yields 0, so it sets and clears no bit. For
     * example, an action of 8 gives bit 256.
     */
    private int keyBit(int code) {
        if (code == -6) {
            return 1 << GAME_A;
        }
        if (code == -7) {
            return 1 << GAME_B;
        }
        try {
            int action = this.getGameAction(code);
            return action == 0 ? 0 : 1 << action;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
