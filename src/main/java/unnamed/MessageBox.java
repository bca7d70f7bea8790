/*
 * Opens a box with show, answers keys in update and draws it in paint. It shares state with the
 * canvas: it takes lockCount, stops and resumes the sprite layer, clears host.pressed, and stores
 * the chosen index in randomValue.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The box of say, choose and info. While it shows it holds a lock and the sprites stand still;
 * 3 lines a page, FIRE turns pages then closes; choices are chosen with UP/DOWN.
 */
public final class MessageBox {

    public GameCanvas canvas;
    public boolean visible;
    private String speaker;
    private int type;
    private String text;
    private String[] choices;
    private boolean info;
    private int width;
    private int lines;
    /** The first wrapped line of the page shown. */
    private int page;
    private int choice;

    public MessageBox(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** A box with a white frame, left with white as the colour. */
    static void box(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x102050);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    public void show(String speaker, int type, String text, String choices, boolean info) {
        // Only the first show takes the lock and stops the sprites. Showing again while open
        // replaces the text, and one close in update gives the lock back.
        if (!this.visible) {
            this.canvas.lockCount++;
            this.canvas.spriteLayer.setRunning(false);
        }
        this.visible = true;
        this.speaker = speaker != null && speaker.length() > 0 ? speaker : null;
        this.type = type;
        this.text = text;
        this.choices = choices == null ? null : Storage.cut(choices, '/');
        this.info = info;
        this.width = info ? 184 : 224;
        // With a null Graphics the call is used only for its return value, the number of wrapped
        // lines at this width.
        this.lines = Storage.drawText(text, this.width, 0, 0, null, 0, 0);
        this.page = 0;
        this.choice = 0;
        // The key that opened the box does not also answer it.
        this.canvas.host.pressed = 0;
    }

    /**
     * With 7 lines, page 3 is not the last page (6 < 7), and page 6 is.
     */
    private boolean lastPage() {
        return this.page + 3 >= this.lines;
    }

    public void update() {
        if (!this.visible) {
            return;
        }
        int k = this.canvas.host.pressed;
        // Each shifted bit is 1 when that key was pressed. The choice moves only once the last
        // page shows, and stays within 0 to choices.length - 1.
        if (this.choices != null && this.lastPage()) {
            this.choice = Storage.clamp(this.choice + (k >> Canvas.DOWN & 1) - (k >> Canvas.UP & 1),
                    this.choices.length - 1);
        }
        if ((k & 1 << Canvas.FIRE) != 0) {
            if (!this.lastPage()) {
                this.page += 3;
            } else {
                if (this.choices != null) {
                    // This is the value RandomSource reads under the name random, so a script can
                    // branch on the answer.
                    this.canvas.randomValue = this.choice;
                }
                this.visible = false;
                this.canvas.lockCount--;
                this.canvas.resumeSprites();
            }
        }
    }

    /** At the bottom for type 0, the top for 1, centred for info. */
    public void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        int top = this.speaker == null ? 0 : 21;
        // An info box shrinks to the lines left on its page. With 2 lines and no speaker it is 2 *
        // 21 + 16 = 58 px high at y 131. The other boxes are always 3 lines high.
        int h = (this.info ? Math.min(3, this.lines - this.page) : 3) * 21 + top + 16;
        int w = this.width + 16;
        int x = (240 - w) / 2;
        int y = this.info ? (320 - h) / 2 : this.type == 1 ? 0 : 320 - h;
        box(g, x, y, w, h);
        Storage.drawText(this.text, this.width, this.page, 3, g, x + 8, y + 6 + top);
        if (!this.lastPage()) {
            g.fillTriangle(x + w - 20, y + h - 10, x + w - 10, y + h - 10, x + w - 15, y + h - 4);
        }
        if (top > 0) {
            g.setColor(0xFFFF00);
            g.drawString(this.speaker, x + 8, y + 6, Graphics.TOP | Graphics.LEFT);
        }
        if (this.choices != null && this.lastPage()) {
            int n = this.choices.length;
            int cw = 0;
            for (int i = 0; i < n; i++) {
                cw = Math.max(cw, Storage.textWidth(this.choices[i]));
            }
            cw += 24;
            h = n * 21 + 12;
            // For type 1, y + top + 79 is the bottom edge of the 3-line box, so the choices go
            // just below it. For the others they go just above it.
            y = this.type == 1 ? y + top + 79 : y - h;
            box(g, 240 - cw, y, cw, h);
            for (int i = 0; i < n; i++) {
                if (i == this.choice) {
                    g.setColor(0x4070D0);
                    g.fillRect(244 - cw, y + 6 + i * 21, cw - 8, 21);
                    g.setColor(0xFFFFFF);
                }
                g.drawString(this.choices[i], 252 - cw, y + 6 + i * 21, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
