package unnamed;

public final class SceneTwo extends SceneBase {

    public SceneTwo(GameCanvas canvas) {
        super(canvas);
    }
}
