package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The player: arrow keys walk or face, FIRE talks to the sprite in front, GAME_A opens the status
 * menu. No keys while the message box shows.
 */
public final class ManualAnimation extends StillAnimation {

    private static final int[] KEYS = {Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.UP};

    public ManualAnimation(GameCanvas canvas) {
        super(canvas);
    }

    public void update(Sprite sprite) {
        SpriteLayer layer = this.canvas.spriteLayer;
        boolean arrived = sprite.walked && sprite.distanceLeft == 0;
        if (arrived) {
            sprite.walked = false;
            this.canvas.updateSprites();
            layer.arrived(sprite);
        }
        if (this.canvas.getPlayerDistanceLeft() != 0 || this.canvas.messageBox.visible) {
            return;
        }
        int keys = this.canvas.host.keys | this.canvas.host.pressed;
        int pressed = this.canvas.host.pressed;
        if ((pressed & 1 << Canvas.FIRE) != 0) {
            layer.touch(layer.spriteAt(sprite.tileX + Sprite.DX[sprite.direction],
                    sprite.tileY + Sprite.DY[sprite.direction], sprite), 0);
        } else if ((pressed & 1 << Canvas.GAME_A) != 0) {
            this.canvas.activateScene(1, 0);
        } else {
            for (int d = 0; d < 4; d++) {
                if ((keys & 1 << KEYS[d]) != 0) {
                    sprite.direction = d;
                    int x = sprite.tileX + Sprite.DX[d];
                    int y = sprite.tileY + Sprite.DY[d];
                    int k = layer.spriteAt(x, y, sprite);
                    sprite.walked = this.step(sprite);
                    // Walking into a sprite counts once a press, or on arriving before it.
                    if (!sprite.walked && (arrived || (pressed & 1 << KEYS[d]) != 0)) {
                        layer.touch(k, 1);
                    }
                    return;
                }
            }
        }
    }
}
