package unnamed;

public final class AutoAnimation extends StillAnimation {

    public AutoAnimation(GameCanvas canvas) {
        super(canvas);
    }
}
