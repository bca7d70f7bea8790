package unnamed;

public final class SerialItem extends StillAnimation {

    public SerialItem(GameCanvas canvas) {
        super(canvas);
    }
}
