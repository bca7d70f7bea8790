/*
 * Runs the shop screen. Each update reads this frame's pressed keys, rebuilds the list, moves and
 * clamps the cursor, and on FIRE buys or sells one unit against canvas.money. Buying lists the
 * goods ids through resources.getItem. Selling lists held items whose count and price are above
 * zero, so an item sold down to zero leaves the list. setActive changes canvas.lockCount by one in
 * each direction, so every open must be matched by a close. B leaves for scene 4.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Scene slot 2, the shop. Buying lists goods at price x priceLevel; selling lists the items held
 * that have a price (priceLevel is 1 then). Holds a lock while open, so the script waits.
 */
public final class ShopScene extends SceneBase {

    public boolean buying;
    public int priceLevel;
    public int[] goods;
    private int index;

    public ShopScene(GameCanvas canvas) {
        super(canvas);
    }

    public void setActive(boolean on, int variant) {
        super.setActive(on, variant);
        this.canvas.lockCount += on ? 1 : -1;
        // The cursor starts at the top each time the shop opens or closes.
        this.index = 0;
    }

    /** The items listed now: the goods, or the items held that have a price. */
    private Item[] list() {
        Item[] all = GameCanvas.resources.items;
        // Sized for every possible entry, then trimmed to the n that were kept.
        Item[] list = new Item[this.buying ? this.goods.length : all.length];
        int n = 0;
        for (int i = 0; i < list.length; i++) {
            Item item = this.buying ? GameCanvas.resources.getItem(this.goods[i]) : all[i];
            // && binds tighter than ||, so buying keeps every good while selling keeps only items
            // held with a price.
            if (this.buying || item != null && item.count > 0 && item.price > 0) {
                list[n++] = item;
            }
        }
        Item[] cut = new Item[n];
        System.arraycopy(list, 0, cut, 0, n);
        return cut;
    }

    public void update() {
        int pressed = this.canvas.host.pressed;
        // Keys are ignored while a message box shows, so a "not enough money" message must be
        // dismissed before shopping goes on.
        if (this.canvas.messageBox.visible) {
            return;
        }
        if ((pressed & 1 << Canvas.GAME_B) != 0) {
            this.canvas.activateScene(4, 0);
            return;
        }
        Item[] list = this.list();
        if ((pressed & 1 << Canvas.UP) != 0) {
            this.index--;
        }
        if ((pressed & 1 << Canvas.DOWN) != 0) {
            this.index++;
        }
        // On an empty list the max is -1, so the index becomes -1. The length test below keeps
        // FIRE from using it.
        this.index = Storage.clamp(this.index, list.length - 1);
        if ((pressed & 1 << Canvas.FIRE) != 0 && list.length > 0) {
            Item item = list[this.index];
            // Example: price 30 at priceLevel 2 costs 60. With money 50 the buy is refused; with
            // money 80 it leaves 20 and adds one item.
            int price = item.price * this.priceLevel;
            if (!this.buying) {
                this.canvas.money += price;
                GameCanvas.resources.addItem(item.id, -1);
            } else if (this.canvas.money < price) {
                this.canvas.showMessage(-1, 0, "金钱不足", null, true);
            } else if (item.count >= 99) {
                this.canvas.showMessage(-1, 0, "该物品已达上限", null, true);
            } else {
                this.canvas.money -= price;
                GameCanvas.resources.addItem(item.id, 1);
            }
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000040);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString(this.buying ? "购买" : "出售", 8, 6, Graphics.TOP | Graphics.LEFT);
        g.drawString("金钱 " + this.canvas.money, 232, 6, Graphics.TOP | Graphics.RIGHT);
        Item[] list = this.list();
        // Shows 12 rows of 22 px. Once the index passes 11, the cursor stays on the last row. For
        // example, index 15 gives top 4 and shows rows 4 to 15.
        int top = Math.max(0, this.index - 11);
        for (int i = top; i < list.length && i < top + 12; i++) {
            int y = 34 + (i - top) * 22;
            if (i == this.index) {
                g.setColor(0x4060C0);
                g.fillRect(4, y - 2, 232, 22);
            }
            g.setColor(0xFFFFFF);
            g.drawString(list[i].name, 10, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(list[i].price * this.priceLevel + "", 160, y, Graphics.TOP | Graphics.RIGHT);
            g.drawString("x" + list[i].count, 230, y, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
