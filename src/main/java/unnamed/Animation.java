package unnamed;

/**
 * "D*F*T": D directions (1 or 4), F frames each, T updates a frame.
 */
public final class Animation {

    private int directions;
    private int frames;
    private int ticks;

    public Animation(String spec) {
        String[] parts = Storage.cut(spec, '*');
        this.directions = Integer.parseInt(parts[0]);
        this.frames = Integer.parseInt(parts[1]);
        this.ticks = Integer.parseInt(parts[2]);
    }

    /** The frame to draw, row-major: a row of frames a direction. */
    public int frame(int direction, int tick) {
        return direction % this.directions * this.frames + tick / this.ticks % this.frames;
    }
}
