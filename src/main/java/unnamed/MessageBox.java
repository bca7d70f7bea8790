package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageBox {

    public GameCanvas canvas;
    public boolean visible;

    public MessageBox(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void show(String speaker, int type, String text, String choices, boolean info) {
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }
}
