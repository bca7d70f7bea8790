/*
 * Tests saving from map scene 9 and loading back. shown() reads the private message text and then
 * closes the box with FIRE. saveThenContinue stores money, items, missions, equipment, stats,
 * sprite and scene state, then reads the save into a fresh game. The second test checks that a
 * refusal writes nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Saving at a save point of the test scene 9 (saving allowed, refused on tile 1,1) and continuing. */
public class SaveTest {

    /**
     * The text is read before FIRE, because the press closes the box.
     */
    static String shown(GameCanvas game) throws Exception {
        Field text = MessageBox.class.getDeclaredField("text");
        text.setAccessible(true);
        String s = (String) text.get(game.messageBox);
        Boot.press(Canvas.FIRE);
        return s;
    }

    @Test
    public void saveThenContinue() throws Exception {
        GameCanvas game = MapTest.map("money 30;item 1 4;amission 2 m;smission 2 1;splayer 9;sanimation 4*2*2;"
            + "msprite 0 3 4 2;equip 1 3;state 7 -2", 1);
        // Play time is set before saving so the load can be checked against 60 seconds.
        Storage.setPlayTime(60000);
        game.spriteLayer.sceneState = 2;
        assertEquals("存档成功", shown(Boot.play("asave", 1)));

        game = Boot.fresh();
        Storage.setPlayTime(0);
        // A successful readSave returns null; a failure returns a message string, as slot 3 does
        // below.
        assertNull(game.readSave(1, null));
        Player p = (Player) game.activePlayers.elementAt(0);
        Mission m = (Mission) game.missions.elementAt(0);
        Sprite s = game.spriteLayer.getSprite(0);
        assertEquals("7 3 30 4 m1 sprite_9 4*2*2 9 3 4 2 2", p.getStat(3, 3) + " " + p.equipment[0] + " "
            + game.money + " " + GameCanvas.resources.getItem(1).count + " " + m.text + m.state + " "
            + game.spriteName + " " + game.animName + " " + game.spriteLayer.sceneId + " " + s.tileX + " "
            + s.tileY + " " + s.direction + " " + game.spriteLayer.sceneState);
        assertTrue(Boot.scene(game, 4).active);
        // Loading restores the saved play time, plus under ten seconds for the elapsed test time.
        assertTrue(Storage.playTime() >= 60000 && Storage.playTime() < 70000);
        assertEquals("无效存档", game.readSave(3, null));
    }

    @Test
    public void refusedSavesWriteNothing() throws Exception {
        GameCanvas game = MapTest.map("", 1);
        // Writes an empty record1 so that the final check would see any record a refused save
        // left.
        Storage.writeRecord("record1", new byte[0], 0);
        // Tile 1,1 refuses with the position message; after the move to 2,1, saveAllowed false
        // refuses with the scene message.
        assertEquals("此位置不能", shown(Boot.play("asave", 1)));
        Boot.play("msprite 0 2 1 0", 1);
        game.spriteLayer.saveAllowed = false;
        assertEquals("此场景不能", shown(Boot.play("asave", 1)));
        assertNull(Storage.readRecord("record1"));
    }
}
