package unnamed;

public final class Sprite {

    public int tileX;
    public int tileY;
    public int pixelX;
    public int pixelY;
    public int energy;
    public int direction;
    public byte moveMode;
    public boolean visible = true;
    public String name;
    public short frameX;
    public short frameY;
    public Object[] actions;
    int mapWidth;
    int mapHeight;
    byte[] mapData;

    public Sprite(int direction, String name, int x, int y, byte moveMode, byte eventType, byte searchRange,
            byte solid, Animation animation, String imageKey, StillAnimation controller, ScriptStack serial,
            byte drawStyle, Object[] actions) {
        this.direction = direction;
        this.name = name;
        this.tileX = x;
        this.tileY = y;
        this.moveMode = moveMode;
        this.actions = actions;
    }

    public void bindMap(int w, int h, byte[] data) {
        this.mapWidth = w;
        this.mapHeight = h;
        this.mapData = data;
    }

    public void moveTo(int x, int y, int mode) {
    }

    public void stepBack() {
    }

    public void setAnimation(Animation animation) {
    }

    public void setController(StillAnimation controller) {
    }

    public void setSerial(ScriptStack serial) {
    }

    public void runAction(int kind) {
    }
}
