/*
 * Plays a new game from the title with two FIRE presses, then 80 frames of update and paint. It
 * expects the opening map: one party member, map width 15, the player at 7,12, no lock, and slot 4
 * active.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameFromTheTitleEndsOnSceneZero() throws Exception {
        GameCanvas game = Boot.fresh();
        // The first press may only pass "press any key" on the first launch.
        Boot.press(Canvas.FIRE);
        Boot.press(Canvas.FIRE);
        Image screen = Image.createImage(240, 320);
        for (int i = 0; i < 80; i++) {
            game.update();
            game.paintGame(screen.getGraphics());
        }
        Sprite player = game.spriteLayer.getSprite(0);
        assertEquals("1 阿明 15 7 12 0 true", game.activePlayers.size() + " " + player.name + " "
            + game.spriteLayer.mapWidth + " " + player.tileX + " " + player.tileY + " " + game.lockCount + " "
            + Boot.scene(game, 4).active);
    }
}
