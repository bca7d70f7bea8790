package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A figure on the map. Directions: 0 down, 1 left, 2 right, 3 up. Walks 4 pixels an update.
 */
public final class Sprite {

    static final int[] DX = {0, -1, 1, 0};
    static final int[] DY = {1, 0, 0, -1};
    public int tileX;
    public int tileY;
    public int pixelX;
    public int pixelY;
    public int distanceLeft;
    public int direction;
    public byte moveMode;
    public boolean visible = true;
    public String name;
    public short frameX;
    public short frameY;
    public Object[] actions;
    public boolean solid;
    int mapWidth;
    int mapHeight;
    byte[] mapData;
    byte eventType;
    byte searchRange;
    byte drawStyle;
    Animation animation;
    String imageKey;
    StillAnimation controller;
    ScriptStack serial;
    /** Serial steps left in the current entry. */
    int steps;
    /** Set when the player starts a step, so its controller sees it arrive. */
    boolean walked;
    /** Its index in the layer, set by SpriteLayer.addSprite. */
    int index;
    SpriteLayer layer;

    public Sprite(int direction, String name, int x, int y, byte moveMode, byte eventType, byte searchRange,
            byte solid, Animation animation, String imageKey, StillAnimation controller, ScriptStack serial,
            byte drawStyle, Object[] actions) {
        this.direction = direction;
        this.name = name;
        this.moveTo(x, y, 0);
        this.moveMode = moveMode;
        this.eventType = eventType;
        this.searchRange = searchRange;
        this.solid = solid != 0;
        this.animation = animation;
        this.imageKey = imageKey;
        this.controller = controller;
        this.serial = serial;
        this.drawStyle = drawStyle;
        this.actions = actions;
    }

    public void bindMap(int w, int h, byte[] data) {
        this.mapWidth = w;
        this.mapHeight = h;
        this.mapData = data;
    }

    /** Mode 0 jumps there, any other walks there (x first), facing the way it walks. */
    public void moveTo(int x, int y, int mode) {
        if (mode == 0) {
            this.pixelX = x * 16;
            this.pixelY = y * 16;
        } else if (x * 16 != this.pixelX || y * 16 != this.pixelY) {
            this.direction = x * 16 < this.pixelX ? 1 : x * 16 > this.pixelX ? 2 : y * 16 < this.pixelY ? 3 : 0;
        }
        this.tileX = x;
        this.tileY = y;
        this.distanceLeft = Math.abs(x * 16 - this.pixelX) + Math.abs(y * 16 - this.pixelY);
    }

    /** Walks a tile away from where it faces, still facing that way. */
    public void stepBack() {
        int d = this.direction;
        int x = this.tileX - DX[d];
        int y = this.tileY - DY[d];
        if (Storage.canMove(this, x, y)) {
            this.moveTo(x, y, 1);
            this.direction = d;
        }
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public void setController(StillAnimation controller) {
        this.controller = controller;
    }

    public void setSerial(ScriptStack serial) {
        this.serial = serial;
        this.steps = 0;
    }

    /** Runs the scripts actions[kind] lists until one runs a command. */
    public void runAction(int kind) {
        if (kind < this.actions.length) {
            String[] list = (String[]) this.actions[kind];
            for (int i = 0; i < list.length; i++) {
                if (this.layer.canvas.runScriptAt(this.index, Integer.parseInt(list[i]))) {
                    return;
                }
            }
        }
    }

    /** One update: 4 pixels nearer the tile it walks to, x first. */
    void move() {
        if (this.distanceLeft > 0) {
            int dx = this.tileX * 16 - this.pixelX;
            if (dx != 0) {
                this.pixelX += dx > 0 ? 4 : -4;
            } else {
                this.pixelY += this.tileY * 16 > this.pixelY ? 4 : -4;
            }
            this.distanceLeft -= 4;
        }
    }

    /** Drawn on its tile's bottom centre, moved by frameX/frameY; it steps through frames while walking. */
    void paint(Graphics g, int viewX, int viewY, int tick) {
        Image2 image = GameCanvas.resources.getImage(this.imageKey);
        image.drawFrame(g, this.animation.frame(this.direction, this.distanceLeft > 0 ? tick : 0),
                this.pixelX + viewX + this.frameX + (16 - image.getWidth()) / 2,
                this.pixelY + viewY + this.frameY + 16 - image.getHeight());
    }
}
