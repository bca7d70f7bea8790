/*
 * Tests map scenes: loading, the view following the focus, tile-by-tile walking, sprite and serial
 * commands, sprite scripts, blocked tiles, encounters and screen effects. Every test starts from
 * map(), which resets the game and places the player at 1,1 in scene 9. Walking is always a key
 * press followed by updates, and positions are checked in tiles and pixels together.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Scene 9: 17x21, wall at 1,2, a fight every 3 steps; the player at 1,1 facing down. */
public class MapTest {

    /**
     * Script that sets up action 1 and sprite 1, named npc, used as an extra sprite by the sprite
     * tests.
     */
    static final String NPC = "caction 1 0,1/2/3;csprite 0 npc 3 1 1 1 2 1 1*1*1 9 still 2 0 1 16 16;";
    /**
     * Colour sampled from the painted map of scene 9 when no effect covers it.
     */
    static final int MAP = 0x3C8C3C;

    /**
     * Resets the game, adds a player and loads scene 9, then runs the extra script for n updates.
     */
    static GameCanvas map(String more, int n) throws Exception {
        Boot.fresh();
        return Boot.play("aplayer 1;splayer 0;stage 4 0;scene 9 1 1 0;" + more, n);
    }

    static Sprite sprite(int k) throws Exception {
        return Boot.host().game.spriteLayer.getSprite(k);
    }

    /**
     * One press plus four updates completes a one-tile step.
     */
    static void walk(int key, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            Boot.press(key);
            Boot.run(4);
        }
    }

    /**
     * Packs x and y into one number for each check; the pixel position must be 16 times the tile.
     */
    static void at(Sprite s, int x, int y) {
        assertEquals(x * 100 + y, s.tileX * 100 + s.tileY);
        assertEquals(x * 1600 + y * 16, s.pixelX * 100 + s.pixelY);
    }

    static void view(SpriteLayer l, int x, int y) {
        assertEquals(x * 1000 + y, l.viewX * 1000 + l.viewY);
    }

    /** Paints n times; the colour at x, y the last time. */
    static int paint(GameCanvas g, int n, int x, int y) {
        Image image = Image.createImage(240, 320);
        int[] rgb = new int[1];
        for (int i = 0; i < n; i++) {
            g.paintGame(image.getGraphics());
        }
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void sceneLoadsAndViewFollows() throws Exception {
        GameCanvas g = map("sanimation 4*2*2;money 2", 1);
        SpriteLayer l = g.spriteLayer;
        assertTrue(Boot.scene(g, 4).active);
        // 2 money + 17 × 21 tiles + scene 9 = 368.
        assertEquals(2 + 17 * 21 + 9, g.money + l.mapWidth * l.mapHeight + l.sceneId);
        at(l.focus, 1, 1);
        assertSame(GameCanvas.resources.getAnimation("4*2*2"), sprite(0).animation);
        view(l, 0, 0);
        // Moving the focus sprite scrolls the view, and the view goes negative as it follows.
        Boot.play("msprite 0 8 10 0", 1);
        view(l, -16, -8);
        Boot.play("msprite 0 16 20 0", 1);
        view(l, -32, -16);
    }

    @Test
    public void walksATileAtATime() throws Exception {
        map("", 1);
        Boot.press(Canvas.UP);
        Boot.run(2);
        // Two updates into an upward step: 8 pixels remain and pixelY is 8, halfway from 16 to 0,
        // giving 808.
        assertEquals(808, sprite(0).distanceLeft * 100 + sprite(0).pixelY);
        walk(Canvas.UP, 1);
        at(sprite(0), 1, 0);
    }

    @Test
    public void spriteCommands() throws Exception {
        GameCanvas g = map(NPC + "csprite 0 5 5 9 3 4;show 1 0;control 1 serial;msprite 1 6 1 0;backward", 5);
        assertEquals("npc34", sprite(1).name + sprite(2).frameX + sprite(2).frameY);
        // Sprite 1 is hidden by show 1 0, stays solid, and has the serial controller.
        assertFalse(sprite(1).visible || !sprite(1).solid || !(sprite(1).controller instanceof SerialItem));
        at(sprite(1), 6, 1);
        at(sprite(0), 1, 0);
        // dsprite removes sprite 2, and after the push sprite 1 rests at 3,1.
        Boot.play("dsprite 2;msprite 1 2 1 1;push 1", 13);
        assertNull(g.spriteLayer.getSprite(2));
        at(sprite(1), 3, 1);
    }

    @Test
    public void spriteScriptsTriggerAgainAndAgain() throws Exception {
        // nofight keeps encounters from interrupting the walks that follow.
        GameCanvas g = map("nofight;" + NPC + "csprite 0 mat 2 3 1 1 0 0 1*1*1 9 still 2 0 5 16 16;saction 2 1", 2);
        walk(Canvas.RIGHT, 1);
        Boot.press(Canvas.RIGHT);
        Boot.press(Canvas.FIRE);
        Boot.press(Canvas.FIRE);
        // Each money jump shows a sprite script running again when it is triggered again.
        assertEquals(21, g.money);
        walk(Canvas.DOWN, 2);
        assertEquals(22, g.money);
        walk(Canvas.RIGHT, 1);
        assertEquals(122, g.money);
        Boot.play("msprite 0 3 2 0", 1);
        Boot.press(Canvas.UP);
        Boot.press(Canvas.FIRE);
        assertEquals(1123, g.money);
    }

    @Test
    public void serialWalks() throws Exception {
        // Fourteen updates let the serial walk move sprite 1 from 5,5 to 7,6.
        map("cserial 2 2,2/0,1;csprite 0 w 5 5 1 0 0 1 1*1*1 9 serial 2 0 0 16 16", 14);
        at(sprite(1), 7, 6);
        // dserial drops the newly created serial, so sprite 1 stays put; without it, the same
        // commands move the sprite to 7,5.
        Boot.play("cserial 3 3,1;dserial;sserial 1 3", 6);
        at(sprite(1), 7, 6);
        Boot.play("cserial 3 3,1;sserial 1 3", 6);
        at(sprite(1), 7, 5);
    }

    @Test
    public void tilesAndView() throws Exception {
        // The map commands open 1,2 and block 2,1, and pcenter sets the view to -16,-16.
        GameCanvas g = map("map 1 2 0 0;map 2 1 1 1;pcenter 8 10 16", 1);
        Sprite p = sprite(0);
        assertTrue(Storage.canMove(p, 1, 2) && !Storage.canMove(p, 2, 1));
        // Moves off the 17 × 21 map edges are refused.
        assertFalse(Storage.canMove(p, -1, 0) || Storage.canMove(p, 17, 0) || Storage.canMove(p, 0, 21));
        view(g.spriteLayer, -16, -16);
        Boot.press(Canvas.RIGHT);
        // A single press shifts the view by one pixel while the tile stays 1,1.
        view(g.spriteLayer, -17, -16);
        at(p, 1, 1);
        Boot.play("scenter 0", 1);
        view(g.spriteLayer, 0, 0);
    }

    @Test
    public void encountersEveryThreeSteps() throws Exception {
        GameCanvas g = map("", 1);
        walk(Canvas.RIGHT, 2);
        // sceneState counts steps; after two steps it is 2.
        assertEquals(2, g.spriteLayer.sceneState);
        walk(Canvas.RIGHT, 1);
        // The third step's update opens the fight in slot 3, at fight position 10,20.
        Boot.run(1);
        assertTrue(Boot.scene(g, 3).active);
        assertEquals(1020, g.fightX * 100 + g.fightY);
        // nofight blocks the encounter for the same three steps.
        g = map("nofight", 1);
        walk(Canvas.RIGHT, 3);
        Boot.run(1);
        assertFalse(Boot.scene(g, 3).active);
    }

    @Test
    public void marksAndEffects() throws Exception {
        GameCanvas g = map("mark 3 2 2 10", 1);
        // The mark paints its colour at 40,40.
        assertEquals(0xC82828, paint(g, 1, 40, 40));
        Boot.play("mark 3;black 2 A B;money 5", 1);
        Boot.press(Canvas.RIGHT);
        at(sprite(0), 1, 1);
        // During black, the press leaves the player on 1,1, the pixel is black and money 5 has not
        // yet run, so the sum is 0.
        assertEquals(0, paint(g, 2, 40, 40) + g.money);
        Boot.play("fadeout", 1);
        // fadeout takes the lock while money 5 runs.
        assertEquals(5 + 1, g.money + g.lockCount);
        paint(g, 16, 0, 0);
        Boot.play("fadein", 1);
        // After fadein the map shows again and the lock is back to 0.
        assertEquals(MAP, paint(g, 17, 40, 40) + g.lockCount);
        Boot.play("flash 2 255 0 0", 1);
        assertEquals(0xFF0000, paint(g, 1, 120, 160));
        Boot.play("film 1", 1);
        // Each sum checks two samples at once, so one assert covers the film bars and the open
        // middle.
        assertEquals(MAP, paint(g, 8, 120, 290) + paint(g, 1, 120, 318));
        Boot.play("film 0;movie 1", 1);
        assertEquals(MAP, paint(g, 1, 120, 160) + paint(g, 1, 120, 100));
        Boot.play("movie 0;mask 2", 1);
        // mask 2 gives the corner sample the sum shown with the centre sample.
        assertEquals(0x283CC8, paint(g, 1, 24, 24) + paint(g, 1, 120, 160));
    }
}
