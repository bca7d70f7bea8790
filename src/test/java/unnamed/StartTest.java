/*
 * These tests start the game through Boot, which hands back the current GameCanvas, then check the
 * splash, pause and resume, reset, sound commands and a refused reset. They read public fields
 * and, by reflection, private fields of SoundPlayer and GameCanvas. The pause test and the
 * refused-reset test put back the shared state they change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashEndsInTheTitle() throws Exception {
        GameCanvas game = Boot.run(1);
        assertFalse(GameCanvas.isCheckFour() || GameCanvas.isCheckFive() || GameCanvas.isCheckFourAgain());
        assertTrue(ScreenHost.launched);
        assertTrue(Boot.scene(game, 0).active);
    }

    @Test
    public void pauseStopsTheLoopAndShowResumesIt() throws Exception {
        ScreenHost host = Boot.host();
        GameCanvas game = Boot.play("delay 1000", 1);
        host.showNotify();
        Thread.sleep(400);
        int running = game.delayFrames;
        // Within 400 ms of showNotify the frame count must have moved below 999, which shows the
        // loop is running.
        assertTrue(running < 999);
        Boot.play("psound test -1", 0);
        host.hideNotify();
        // The 200 ms wait lets any frame still in progress finish before the paused value is
        // sampled.
        Thread.sleep(200);
        int paused = game.delayFrames;
        Thread.sleep(300);
        assertEquals(paused, game.delayFrames);
        assertNull(field(SoundPlayer.getInstance(), "player"));
        // Halting and zeroing delayFrames leaves no pending delay for later tests.
        Boot.play("halt", 0);
        game.delayFrames = 0;
    }

    @Test
    public void resetBringsBackTheTitleWithAFreshGame() throws Exception {
        GameCanvas before = Boot.play("money 50", 1);
        GameCanvas after = Boot.play("reset", 2);
        assertNotSame(before, after);
        assertEquals(0, after.money);
        assertTrue(Boot.scene(after, 0).active);
        assertEquals(1, Boot.scene(after, 0).variant);
    }

    @Test
    public void soundCommandsReachTheMediaPlayer() throws Exception {
        Boot.fresh();
        Boot.play("csound 40;psound test 2", 1);
        // Where no sound device exists the player stays silent and no error escapes.
        assertEquals(40, ((Integer) field(SoundPlayer.getInstance(), "volume")).intValue());
        Boot.play("psound missing 1;ssound", 1);
        assertNull(field(SoundPlayer.getInstance(), "player"));
    }

    @Test
    public void resetRefusedWhenTheSplashDidNotRunThrough() throws Exception {
        GameCanvas game = Boot.fresh();
        Field clock = GameCanvas.class.getDeclaredField("frameClock");
        clock.setAccessible(true);
        long kept = clock.getLong(null);
        // A zero frame clock makes the splash look unfinished, so reset must keep the same game
        // instance.
        clock.setLong(null, 0L);
        try {
            Boot.host().reset();
            assertSame(game, Boot.host().game);
        } finally {
            clock.setLong(null, kept);
        }
    }

    /**
     * getDeclaredField looks only at the owner's own class, so an inherited field throws
     * NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
