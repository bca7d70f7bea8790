/*
 * Runs the title slot: update moves from the key prompt to the menu and starts a new game or loads
 * the save, and paint draws a gradient with the prompt or menu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The title (slot 0). Variant 0 (the first launch) asks for any key first, variant 1 shows the
 * menu at once; variant 2 waits for the new game to start.
 */
public final class SceneOne extends SceneBase {

    private static final String[] MENU = {"新游戏", "继续游戏"};
    private int cursor;
    private int tick;

    public SceneOne(GameCanvas canvas) {
        super(canvas);
    }

    public void update() {
        this.tick++;
        // Keys count as none while a message shows, so the title does not react behind it.
        int k = this.canvas.messageBox.visible ? 0 : this.canvas.host.pressed;
        if (this.variant == 0) {
            if (k != 0) {
                this.variant = 1;
            }
        } else if (this.variant == 1) {
            // The cursor stays on 0 or 1.
            this.cursor = Storage.clamp(this.cursor + (k >> Canvas.DOWN & 1) - (k >> Canvas.UP & 1), 1);
            if ((k & 1 << Canvas.FIRE) != 0) {
                if (this.cursor == 0) {
                    this.variant = 2;
                    // Event 0's commands are queued, and eventScript also marks event 0 as
                    // triggered.
                    this.canvas.pushArgs(GameCanvas.resources.eventScript(0), false);
                } else {
                    // A non-null result is shown as an info message, and the title stays on the
                    // menu.
                    String result = this.canvas.readSave((int) this.canvas.timestamps[0], null);
                    if (result != null) {
                        this.canvas.showMessage(-1, 0, result, null, true);
                    }
                }
            }
        }
    }

    public void paint(Graphics g) {
        // There are 16 bands of 20 px, together filling the 320 px height.
        for (int i = 0; i < 16; i++) {
            g.setColor(0, i * 4, 40 + i * 8);
            g.fillRect(0, i * 20, 240, 20);
        }
        if (this.variant == 0) {
            // The prompt shows for 8 ticks, then hides for 8.
            if (this.tick / 8 % 2 == 0) {
                g.setColor(0xFFFFFF);
                g.drawString("请按任意键", 120, 240, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            for (int i = 0; i < 2; i++) {
                if (i == this.cursor) {
                    MessageBox.box(g, 60, 196 + i * 36, 120, 30);
                }
                g.setColor(i == this.cursor ? 0xFFFF00 : 0xFFFFFF);
                g.drawString(MENU[i], 120, 200 + i * 36, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
