package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Boots the real MIDlet once per test JVM in MicroEmulator's Headless, waits for the splash to
 * end and hands out the ScreenHost with its loop paused, so tests drive game.update() themselves.
 */
final class Boot {

    private static ScreenHost host;

    static synchronized ScreenHost host() throws Exception {
        if (host == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                "engine.GameMIDlet"});
            for (int i = 0; i < 1200 && !(GameCanvas.getCurrentDisplayable() instanceof ScreenHost); i++) {
                Thread.sleep(25);
            }
            host = (ScreenHost) GameCanvas.getCurrentDisplayable();
            host.pause();
            Thread.sleep(200);
        }
        return host;
    }

    /** A fresh game at the title, as after the reset command, its resources loaded. */
    static GameCanvas fresh() throws Exception {
        host().reset();
        return run(1);
    }

    /** Queues the commands (cut at ';', fields at ' ') and runs n updates. */
    static GameCanvas play(String script, int n) throws Exception {
        host().game.pushArgs(Storage.split(script, ';', ' '), false);
        return run(n);
    }

    /** Presses and releases the key of a game action (GAME_A and GAME_B as the soft keys), one update between. */
    static void press(int action) throws Exception {
        int code = action == Canvas.GAME_A ? -6 : action == Canvas.GAME_B ? -7 : host().getKeyCode(action);
        host.keyPressed(code);
        run(1);
        host.keyReleased(code);
        host.pressed = 0;
    }

    /** Runs n updates of the current game. */
    static GameCanvas run(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            host().game.update();
        }
        return host.game;
    }

    /** Scene slot i of the game. */
    static SceneBase scene(GameCanvas game, int i) throws Exception {
        Field scenes = GameCanvas.class.getDeclaredField("scenes");
        scenes.setAccessible(true);
        return ((SceneBase[]) scenes.get(game))[i];
    }
}
