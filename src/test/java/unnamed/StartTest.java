package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashEndsInTheTitle() throws Exception {
        GameCanvas game = Boot.run(1);
        assertFalse(GameCanvas.isCheckFour() || GameCanvas.isCheckFive() || GameCanvas.isCheckFourAgain());
        assertTrue(ScreenHost.launched);
        assertTrue(Boot.scene(game, 0).active);
        assertEquals(0, Boot.scene(game, 0).variant);
    }
}
