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
}
