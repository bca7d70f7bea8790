/*
 * Drives fights through the fight command and checks hit points and mp after the turns. Slot 3
 * holds the fight, slot 4 the map it returns to after a win, and a loss replaces the game with a
 * new one at the title. Stats are read from column 3 of getStat.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FightTest {

    /**
     * First active party member; each test adds one with aplayer 1.
     */
    private static Player ally(GameCanvas game) {
        return (Player) game.activePlayers.elementAt(0);
    }

    /** Ally (hp 40, atk 12, def 6) and two enemies (hp 20, atk 8, def 3); the first falls, the second acts on. */
    @Test
    public void fightTakesTurnsSkippingTheFainted() throws Exception {
        Boot.fresh();
        // Thirty updates open the fight scene in slot 3 before the turns are counted.
        GameCanvas game = Boot.play("aplayer 1;fight 20 40 0 2 2 2", 30);
        assertTrue(Boot.scene(game, 3).active);
        game.paintGame(Image.createImage(240, 320).getGraphics());
        Boot.run(40);
        // 11 damage a hit: two hits each; the allies take 5 from each living enemy's turn.
        assertEquals(20, ally(game).getStat(3, 3));
        // At 20 hit points the ally is still standing, and winning returns to the map in slot 4.
        assertFalse(ally(game).fainted);
        assertTrue(Boot.scene(game, 4).active);
    }

    @Test
    public void ordersUseSkillsWhenMpAllows() throws Exception {
        Boot.fresh();
        // Fireball (power 12, mp 4) twice: 12 + 8 - 1 = 19 each; the enemy has mp 0 and attacks.
        GameCanvas game = Boot.play("aplayer 1;fight 20 40 0 1 2 2@2&2", 60);
        // 40 - 35 = 5, one enemy attack taken; mp goes from 10 to 2 after two fireballs costing 4
        // each.
        assertEquals(35, ally(game).getStat(3, 3));
        assertEquals(2, ally(game).getStat(5, 3));
        // Mp 5 pays one fireball, then an attack of 0 still does 1.
        Boot.fresh();
        game = Boot.play("aplayer 1", 1);
        // Mp is forced to 5 and attack to 0, so only one fireball can be paid.
        ally(game).setStat(5, 0, 5, true);
        ally(game).setStat(6, 0, 0, true);
        Boot.play("fight 20 40 0 1 2 2@2", 60);
        // 5 - 4 = 1 mp left after the single fireball.
        assertEquals(1, ally(game).getStat(5, 3));
        assertEquals(35, ally(game).getStat(3, 3));
        assertTrue(Boot.scene(game, 4).active);
    }

    @Test
    public void wonGoesBackToTheMapAndTheScriptGoesOn() throws Exception {
        Boot.fresh();
        // The fight holds the script lock, so money 7 waits and the arena image is loaded
        // meanwhile.
        GameCanvas game = Boot.play("aplayer 1;stage 4 0;fight 20 40 t 1 2;money 7", 20);
        assertEquals(1, game.lockCount);
        assertEquals(0, game.money);
        assertNotNull(GameCanvas.resources.getImage("arena"));
        Boot.run(20);
        // Once the fight ends the lock is released and the queued money command runs.
        assertEquals(0, game.lockCount);
        assertEquals(7, game.money);
        assertTrue(Boot.scene(game, 4).active);
        assertFalse(Boot.scene(game, 3).active);
    }

    @Test
    public void lostBringsBackTheTitle() throws Exception {
        Boot.fresh();
        GameCanvas game = Boot.play("aplayer 1", 1);
        // With 1 hit point left, the first enemy hit faints the only ally.
        ally(game).setStat(3, 0, 1, true);
        Boot.play("fight 20 40 0 1 2", 30);
        assertTrue(ally(game).fainted);
        // The update after the loss swaps in a new game at the title.
        GameCanvas title = Boot.run(1);
        assertNotSame(game, title);
        assertTrue(Boot.scene(title, 0).active);
        assertEquals(1, Boot.scene(title, 0).variant);
    }
}
