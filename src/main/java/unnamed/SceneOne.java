package unnamed;

public final class SceneOne extends SceneBase {

    public SceneOne(GameCanvas canvas) {
        super(canvas);
    }
}
