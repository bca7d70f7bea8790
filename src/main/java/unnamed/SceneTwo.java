/*
 * Runs the status slot: update turns the page or returns to slot 4, and paint draws a frame, the
 * money and play time, and the party, the held items or the missions.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The status menu (slot 1). The variant is the page shown: 0 party, 1 items held, 2 missions;
 * LEFT/RIGHT turn pages, GAME_B goes back to the map.
 */
public final class SceneTwo extends SceneBase {

    private static final String[] TITLES = {"队伍", "物品", "任务"};

    public SceneTwo(GameCanvas canvas) {
        super(canvas);
    }

    public void update() {
        int k = this.canvas.messageBox.visible ? 0 : this.canvas.host.pressed;
        // Pages stop at 0 and 2 rather than wrapping round.
        this.variant = Storage.clamp(this.variant + (k >> Canvas.RIGHT & 1) - (k >> Canvas.LEFT & 1), 2);
        if ((k & 1 << Canvas.GAME_B) != 0) {
            this.canvas.activateScene(4, 0);
        }
    }

    /**
     * Pads to two digits after a colon: 5 gives ":05", 42 gives ":42".
     */
    private static String two(long v) {
        return (v < 10 ? ":0" : ":") + v;
    }

    public void paint(Graphics g) {
        MessageBox.box(g, 0, 0, 240, 320);
        int l = Graphics.TOP | Graphics.LEFT;
        g.drawString("< " + TITLES[this.variant] + " " + (this.variant + 1) + "/3 >", 120, 6,
                Graphics.TOP | Graphics.HCENTER);
        g.drawLine(6, 30, 233, 30);
        g.drawLine(6, 284, 233, 284);
        // Milliseconds become seconds, so 3725 s shows as 1:02:05.
        long t = Storage.playTime() / 1000;
        g.drawString("金钱 " + this.canvas.money, 10, 291, l);
        g.drawString("时间 " + t / 3600 + two(t / 60 % 60) + two(t % 60), 230, 291, Graphics.TOP | Graphics.RIGHT);
        int y = 36;
        if (this.variant == 0) {
            Vector party = this.canvas.activePlayers;
            // Each member takes 48 px: the name and level line, then HP and MP 21 px lower.
            for (int i = 0; i < party.size(); i++, y += 48) {
                Player p = (Player) party.elementAt(i);
                g.setColor(0xFFFF00);
                g.drawString(p.name, 10, y, l);
                g.drawString("Lv " + p.getStat(0, 3), 230, y, Graphics.TOP | Graphics.RIGHT);
                g.setColor(0xFFFFFF);
                g.drawString("HP " + p.getStat(3, 3) + "/" + p.getStat(2, 3) + "  MP " + p.getStat(5, 3) + "/"
                        + p.getStat(4, 3), 20, y + 21, l);
            }
        } else if (this.variant == 1) {
            Item[] items = GameCanvas.resources.items;
            // n counts only the items shown, laid out in two columns 115 px apart. The third shown
            // item, n 2, goes at x 10, y 57.
            for (int i = 0, n = 0; i < items.length; i++) {
                if (items[i] != null && items[i].count > 0) {
                    g.drawString(items[i].name + " x" + items[i].count, 10 + n % 2 * 115, y + n / 2 * 21, l);
                    n++;
                }
            }
        } else {
            for (int i = 0; i < this.canvas.missions.size(); i++) {
                Mission m = (Mission) this.canvas.missions.elementAt(i);
                g.setColor(m.state == 0 ? 0xFFFF00 : 0x80C080);
                g.drawString(m.state == 0 ? "进行中" : "已完成", 10, y, l);
                g.setColor(0xFFFFFF);
                // Each mission advances y by 21 px per wrapped line it drew, plus 4.
                y += Storage.drawText(m.text, 160, 0, 0, g, 70, y) * 21 + 4;
            }
        }
    }
}
