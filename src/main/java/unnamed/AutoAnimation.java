package unnamed;

/**
 * Now and then walks a random free step.
 */
public final class AutoAnimation extends StillAnimation {

    public AutoAnimation(GameCanvas canvas) {
        super(canvas);
    }

    public void update(Sprite sprite) {
        if (sprite.distanceLeft == 0 && Storage.random(20) == 0) {
            sprite.direction = Storage.random(4);
            this.step(sprite);
        }
    }
}
