package unnamed;

import java.lang.reflect.Field;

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

    /** Runs n updates of the current game. */
    static GameCanvas run(int n) throws Exception {
        GameCanvas game = host().game;
        for (int i = 0; i < n; i++) {
            game.update();
        }
        return game;
    }

    /** Scene slot i of the game. */
    static SceneBase scene(GameCanvas game, int i) throws Exception {
        Field scenes = GameCanvas.class.getDeclaredField("scenes");
        scenes.setAccessible(true);
        return ((SceneBase[]) scenes.get(game))[i];
    }
}
