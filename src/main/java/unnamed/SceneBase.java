package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene slot of GameCanvas. Constructors must not use canvas.spriteLayer (it is made after them).
 */
public class SceneBase {

    public GameCanvas canvas;
    public boolean active;
    public int variant;
    public boolean showsLoading;

    public SceneBase(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void setActive(boolean on, int variant) {
        this.active = on;
        this.variant = variant;
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }
}
