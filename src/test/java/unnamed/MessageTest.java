/*
 * Tests the message box and the menu scenes driven from scripts: paged say text, choose, info
 * boxes, the title menu and the status pages. pixel() paints only the message box and samples
 * column 120, so the box position is read from its fill colour at the top or bottom. FIRE turns
 * pages and closes the box, and closing releases the script lock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MessageTest {

    /**
     * Paints just the message box on a blank 240 × 320 image and returns the colour at (120, y).
     */
    private static int pixel(GameCanvas game, int y) {
        Image img = Image.createImage(240, 320);
        game.messageBox.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, 120, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void sayPagesAndWaits() throws Exception {
        GameCanvas game = Boot.fresh();
        // say 0 needs a sprite 0 to name the speaker.
        game.spriteLayer.addSprite(new Sprite(0, "阿明", 0, 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                null, null, null, null, (byte) 0, null));
        String text = "今天天气很好我们一起去山上看看吧听说那里有很多宝物还有一位老人住在山顶他会告诉我们很多故事快走吧不要让他等太久了"
                + "今天天气很好我们一起去山上看看吧听说那里有很多宝物还有一位老人住在山顶他会告诉我们很多故事快走吧不要让他等太久了";
        // With null graphics drawText returns a line count at width 224; three lines per page,
        // rounded up, so 7 lines give (7 + 2) / 3 = 3 pages.
        int pages = (Storage.drawText(text, 224, 0, 0, null, 0, 0) + 2) / 3;
        assertTrue(pages > 1);
        Boot.play("say 0 0 " + text + ";money 5", 3);
        assertTrue(game.messageBox.visible);
        // A showing box holds the lock, so money 5 waits.
        assertEquals(1, game.lockCount);
        // say 0 0 puts the box at the bottom: fill at y 315 and white at y 5.
        assertEquals(0x102050, pixel(game, 315));
        assertEquals(0xFFFFFF, pixel(game, 5));
        // Every FIRE before the last turns a page and keeps the box up.
        for (int i = 1; i < pages; i++) {
            Boot.press(Canvas.FIRE);
            assertTrue(game.messageBox.visible);
        }
        Boot.press(Canvas.FIRE);
        assertFalse(game.messageBox.visible);
        assertEquals(0, game.lockCount);
        // The freed queue runs money 5 on the next update.
        Boot.run(1);
        assertEquals(5, game.money);
        Boot.play("say 0 1 嗯", 1);
        // say 0 1 moves the box to the top.
        assertEquals(0x102050, pixel(game, 5));
    }

    @Test
    public void chooseSetsTheLine() throws Exception {
        GameCanvas game = Boot.fresh();
        Boot.play("stage 1 0;choose -1 0 去哪 东/西/北;if random=1;money 7;end", 2);
        Boot.press(Canvas.UP);
        Boot.press(Canvas.DOWN);
        Boot.press(Canvas.RIGHT);
        // The arrow presses leave slot 1 at variant 0.
        assertEquals(0, Boot.scene(game, 1).variant);
        Boot.press(Canvas.FIRE);
        Boot.run(1);
        // The chosen option's index lands in randomValue, which the if reads, so money 7 runs.
        assertEquals(1, game.randomValue);
        assertEquals(7, game.money);
    }

    @Test
    public void infoIsCentredAndClosedByFire() throws Exception {
        GameCanvas game = Boot.fresh();
        // 120 exceeds the limit, so an info box appears, centred with its fill at y 160.
        Boot.play("item 1 120", 1);
        assertTrue(game.messageBox.visible);
        assertEquals(0x102050, pixel(game, 160));
        assertEquals(0xFFFFFF, pixel(game, 315));
        Boot.press(Canvas.FIRE);
        assertFalse(game.messageBox.visible);
        assertEquals(0, game.lockCount);
    }

    @Test
    public void titleMenu() throws Exception {
        Boot.fresh();
        GameCanvas game = Boot.fresh();
        SceneBase title = Boot.scene(game, 0);
        assertEquals(1, title.variant);
        // Writes an empty record under the first timestamp slot before the title opens.
        Storage.writeRecord("record" + game.timestamps[0], new byte[0], 0);
        Boot.play("stage 0 0", 1);
        // LEFT leaves the title variant at 1.
        Boot.press(Canvas.LEFT);
        assertEquals(1, title.variant);
        Boot.press(Canvas.DOWN);
        Boot.press(Canvas.FIRE);
        // DOWN then FIRE opens a message box, and the next FIRE closes it.
        assertTrue(game.messageBox.visible);
        Boot.press(Canvas.FIRE);
        // UP then FIRE starts a game, and one update later there is one party member.
        Boot.press(Canvas.UP);
        Boot.press(Canvas.FIRE);
        Boot.run(1);
        assertEquals(1, game.activePlayers.size());
    }

    @Test
    public void statusPages() throws Exception {
        GameCanvas game = Boot.fresh();
        Boot.play("stage 1 2", 1);
        SceneBase status = Boot.scene(game, 1);
        Boot.press(Canvas.RIGHT);
        // RIGHT and LEFT step the status page variant between 2 and 1.
        assertEquals(2, status.variant);
        Boot.press(Canvas.LEFT);
        assertEquals(1, status.variant);
        // GAME_B, sent as key -7 by Boot, leaves the status scene for the map in slot 4.
        Boot.press(Canvas.GAME_B);
        assertTrue(Boot.scene(game, 4).active);
        assertFalse(status.active);
    }
}
