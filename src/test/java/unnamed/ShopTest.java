/*
 * Tests the shop scene in slot 2: buying at price times level, refusals at the item limit and
 * while a message shows, selling held priced items, and leaving with GAME_B so the script
 * continues. FIRE buys or sells the selected line and DOWN moves the selection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShopTest {

    private static int count(int id) {
        return GameCanvas.resources.getItem(id).count;
    }

    @Test
    public void buysAtPriceTimesLevel() throws Exception {
        Boot.fresh();
        // Level 2 with items 1 and 3: item 1 costs 10 × 2 = 20, so money goes 100 → 80.
        GameCanvas game = Boot.play("money 100;shop 0 2 1 3", 2);
        assertTrue(Boot.scene(game, 2).active);
        Boot.press(Canvas.FIRE);
        assertEquals(80, game.money);
        assertEquals(1, count(1));
        Boot.press(Canvas.DOWN);
        // Item 3 would cost 50 × 2 = 100, more than the 80 left, so nothing is bought.
        Boot.press(Canvas.FIRE);
        assertEquals(80, game.money);
        assertEquals(0, count(3));
    }

    @Test
    public void refusesAtLimitAndWhileMessageShows() throws Exception {
        Boot.fresh();
        GameCanvas game = Boot.play("money 100;item 1 98;shop 0 1 1", 3);
        // A showing message blocks the purchase.
        game.messageBox.visible = true;
        Boot.press(Canvas.FIRE);
        assertEquals(98, count(1));
        game.messageBox.visible = false;
        Boot.press(Canvas.FIRE);
        assertEquals(99, count(1));
        // At 99 the next purchase is refused and costs nothing: money stays at 100 - 10 = 90.
        Boot.press(Canvas.FIRE);
        assertEquals(99, count(1));
        assertEquals(90, game.money);
    }

    @Test
    public void sellsHeldPricedItems() throws Exception {
        Boot.fresh();
        // Item 2 never sells, so the second FIRE sells item 3: 10 + 50 = 60.
        GameCanvas game = Boot.play("item 1 1;item 2 1;item 3 1;shop 1", 5);
        Boot.press(Canvas.FIRE);
        assertEquals(10, game.money);
        assertEquals(0, count(1));
        Boot.press(Canvas.FIRE);
        assertEquals(60, game.money);
        assertEquals(0, count(3));
        assertEquals(1, count(2));
    }

    @Test
    public void leavesToMapAndScriptGoesOn() throws Exception {
        Boot.fresh();
        // The shop holds the script, so money 5 waits until GAME_B leaves and the lock is
        // released.
        GameCanvas game = Boot.play("shop 1;money 5", 3);
        assertEquals(0, game.money);
        Boot.press(Canvas.GAME_B);
        Boot.run(2);
        assertTrue(Boot.scene(game, 4).active);
        assertEquals(5, game.money);
        assertEquals(0, game.lockCount);
    }
}
