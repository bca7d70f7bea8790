package unnamed;

public final class ManualAnimation extends StillAnimation {

    public ManualAnimation(GameCanvas canvas) {
        super(canvas);
    }
}
