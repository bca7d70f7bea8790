/*
 * Checks data loading, event flags, item limits, party and state commands, equipment, skills,
 * level-up, missions and image display. Each test queues a script through Boot, runs updates and
 * then reads game fields, some of them through reflection. Resources are static and shared by
 * every game, so each test calls Boot.fresh() first; that call clears item counts and event flags,
 * as the first test shows.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DataTest {

    /**
     * The static resource store that every game shares; it outlives individual games and is reset
     * only by Boot.fresh().
     */
    private static final Resources RES = GameCanvas.resources;

    /**
     * First active party member; it throws if the party is empty, so callers add a player first.
     */
    private static Player player(GameCanvas game) {
        return (Player) game.activePlayers.elementAt(0);
    }

    /**
     * Joins column 3 of stats 0 to 8, each followed by a space, so expected strings end in a
     * space.
     */
    private static String stats(Player p) {
        String s = "";
        for (int i = 0; i < 9; i++) {
            s += p.getStat(i, 3) + " ";
        }
        return s;
    }

    private static String[] next(GameCanvas game) throws Exception {
        Field f = GameCanvas.class.getDeclaredField("scriptStack");
        f.setAccessible(true);
        return (String[]) ((ScriptStack) f.get(game)).next();
    }

    @Test
    public void initLoadsAllAndResetStartsAfresh() throws Exception {
        GameCanvas game = Boot.fresh();
        // After a reset, the title in slot 0 is active with variant 1.
        assertTrue(Boot.scene(game, 0).active && Boot.scene(game, 0).variant == 1);
        String[] names = {"1*1*1", "1*1*2", "4*1*1", "4*2*2", "4*2*3", "still", "manual", "auto", "serial",
            "itemicon", "flag", "star", "ascii", "goodsnum", "border", "menub1", "menub2", "textborder", "mask"};
        // The first five names are animations, the next four controllers and the rest images; the
        // Object cast lets the ternary mix the two return types.
        for (int i = 0; i < names.length; i++) {
            assertNotNull(names[i], i < 5 ? RES.getAnimation(names[i])
                : i < 9 ? (Object) RES.getController(names[i]) : RES.getImage(names[i]));
        }
        Item i = RES.getItem(3);
        // Expected values are the star height 12, the menub2 width 16, and item 3 with type 10,
        // price 50, its name, a 6 and b 5.
        assertEquals("12 16 10 50 铁剑 6 5", RES.getImage("star").getHeight() + " " + RES.getImage("menub2").getWidth()
            + " " + i.type + " " + i.price + " " + i.name + " " + i.a + " " + i.b);
        // Sets an item count and event flag 0 so that the next fresh() can be seen to clear both.
        Boot.play("item 1 5;trigger 0;halt", 1);
        Boot.fresh();
        assertFalse(RES.eventFlags[0] || RES.getItem(1).count > 0);
    }

    @Test
    public void triggerQueuesTheEventAndMarksIt() throws Exception {
        Boot.fresh();
        GameCanvas game = Boot.play("trigger 0;delay 9", 1);
        // trigger 0 puts the event's commands ahead of the delay; the first is "aplayer 1".
        assertArrayEquals(new String[] {"aplayer", "1"}, next(game));
        while (next(game) != null) {
        }
        // Clearing the delay lets the if run in the very next update; flag 0 is now set, so mask 3
        // runs.
        game.delayFrames = 0;
        assertEquals(3, Boot.play("if event.0=1;mask 3;end", 1).maskRadius);
    }

    @Test
    public void itemCountsStayWithin0To99() throws Exception {
        Field busy = GameCanvas.class.getDeclaredField("busy");
        busy.setAccessible(true);
        Boot.fresh();
        // Traced: -5 clamps to 0, +97 gives 97, +2 gives 99, and busy stays off; reaching 99
        // exactly raises no limit message.
        GameCanvas game = Boot.play("item 1 -5;item 1 97;item 1 2", 1);
        assertTrue(RES.getItem(1).count == 99 && !busy.getBoolean(game));
        // 99 - 4 = 95, then +5 would be 100, so it clamps to 99 and busy turns on, marking the
        // limit message.
        Boot.play("item 1 -4;item 1 5", 1);
        assertTrue("limit message", RES.getItem(1).count == 99 && busy.getBoolean(game));
    }

    @Test
    public void partyAndState() throws Exception {
        Boot.fresh();
        // Only the first aplayer 1 adds the player, and fplayer 1 moves it to the bench; the last
        // aplayer 1 adds nothing, so only player 2 stays active.
        GameCanvas game = Boot.play("aplayer 1;aplayer 1;aplayer 2;fplayer 1;aplayer 1", 1);
        Player p = (Player) game.benchPlayers.elementAt(0);
        assertEquals("阿明 1 0 40 40 10 10 12 6 8 ", p.name + " " + stats(p));
        assertEquals("1 山贼", game.activePlayers.size() + " " + player(game).name);
        // jplayer brings p back from the bench and dplayer 2 drops the other member; state 5 3
        // leaves the sixth stat at 3.
        Boot.play("jplayer 1;dplayer 2;state 5 3", 1);
        assertTrue(game.benchPlayers.isEmpty() && game.activePlayers.size() == 1 && player(game) == p);
        p.fainted = true;
        // state 7 -2 puts the fourth stat at 7 and clears fainted, even though it was set by hand.
        Boot.play("state 7 -2", 1);
        assertEquals("false 1 0 40 7 10 3 12 6 8 ", p.fainted + " " + stats(p));
        // state -1 -1 puts the fourth and sixth stats back to 40 and 10.
        Boot.play("state -1 -1", 1);
        assertEquals("1 0 40 40 10 10 12 6 8 ", stats(p));
    }

    @Test
    public void equipmentAndSkills() throws Exception {
        Boot.fresh();
        Player p = player(Boot.play("aplayer 1;equip 1 3;equip 1 3", 1));
        // Equipping item 3 twice fills slot 0 once: column 1 of stat 6 reads 5, and column 3 goes
        // from 12 to 17 without stacking.
        assertEquals("3 5 17", p.equipment[0] + " " + p.getStat(6, 1) + " " + p.getStat(6, 3));
        // Even with column 2 forced to 200, unequipping through the trailing 0 gives column 3 as
        // 24, and slot 0 and column 1 read 0.
        p.stats[6][2] = 200;
        Boot.play("equip 1 3 0", 1);
        assertEquals("0 0 24", p.equipment[0] + " " + p.getStat(6, 1) + " " + p.getStat(6, 3));
        // Four slots: 2, 5, 6 and 7 fill them, the duplicate 2 is not added, 8 finds no room, and
        // magic 0 removes 5, which leaves 0 in its slot.
        Boot.play("magic 1 1 2;magic 1 1 2;magic 1 1 5;magic 1 1 6;magic 1 1 7;magic 1 1 8;magic 0 1 5", 1);
        assertEquals("[2, 0, 6, 7]", Arrays.toString(p.skills));
        // The freed slot takes 8.
        Boot.play("magic 1 1 8", 1);
        assertEquals("[2, 8, 6, 7]", Arrays.toString(p.skills));
    }

    @Test
    public void levelUpFollowsTheTables() throws Exception {
        Boot.fresh();
        // Traced: levelup 1 reaches level 2 with the stats shown and learns skill 2. It queues a
        // level message and a learned message ahead of the money command.
        GameCanvas game = Boot.play("aplayer 1;state 3 0;levelup 1;money 1", 1);
        Player p = player(game);
        assertEquals("2 50 52 52 14 14 15 8 10 [2, 0, 0, 0]", stats(p) + Arrays.toString(p.skills));
        assertEquals("阿明(等级提升", next(game)[1]);
        assertEquals("习得(火球", next(game)[1]);
        assertEquals("money", next(game)[0]);
        // Four updates run the four level-ups; level reads 5 and nothing more is queued.
        Boot.play("levelup 0;levelup 0;levelup 0;levelup 0", 4);
        assertEquals(5, p.getStat(0, 3));
        assertNull(next(game));
    }

    @Test
    public void missionsKeepDescendingIds() throws Exception {
        Boot.fresh();
        // Missions stay sorted by descending id. A repeated id 5 replaces the text a with e, and
        // smission 7 3 sets only mission 7's state.
        GameCanvas game = Boot.play("amission 5 a;amission 9 b;amission 2 c;amission 7 d;amission 5 e;smission 7 3", 1);
        String s = "";
        for (int i = 0; i < game.missions.size(); i++) {
            Mission m = (Mission) game.missions.elementAt(i);
            s += m.id + m.text + m.state + " ";
        }
        assertEquals("9b0 7d3 5e0 2c0 ", s);
    }

    @Test
    public void imageShowsCentredDuringBlack() throws Exception {
        Boot.fresh();
        // The image is drawn while black runs for three frames; each paint must still show it.
        GameCanvas game = Boot.play("image /t34.png 10 -20;black 3", 1);
        Image screen = Image.createImage(240, 320);
        int[] px = new int[22 * 12];
        for (int i = 0; i < 3; i++) {
            game.paintGame(screen.getGraphics());
            // red 20x10 at (110 + 10, 155 - 20); px from (119, 134)
            screen.getRGB(px, 0, 22, 119, 134, 22, 12);
            // With a row stride of 22, px[22] and px[23] are (119,135) and (120,135), and px[240]
            // and px[241] are (139,144) and (140,144). The red area is therefore exactly x 120 to
            // 139 and y 135 to 144.
            assertArrayEquals(new int[] {0, 0xFF0000, 0xFF0000, 0}, new int[] {px[22] & 0xFFFFFF,
                px[23] & 0xFFFFFF, px[240] & 0xFFFFFF, px[241] & 0xFFFFFF});
        }
        // image with no arguments unloads the image from the store.
        Boot.play("image", 1);
        assertNull(RES.getImage("/t34.png"));
    }
}
