package unnamed;

/**
 * A sprite controller that never moves its sprite.
 */
public class StillAnimation {

    public GameCanvas canvas;

    public StillAnimation(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void update(Sprite sprite) {
    }

    /** Walks a tile the way it faces if that tile is free. */
    boolean step(Sprite sprite) {
        int x = sprite.tileX + Sprite.DX[sprite.direction];
        int y = sprite.tileY + Sprite.DY[sprite.direction];
        if (this.canvas.spriteLayer.free(sprite, x, y)) {
            sprite.moveTo(x, y, 1);
            return true;
        }
        return false;
    }
}
