package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scene slot 4, the map: 16 px tiles and the sprites on them, sprite 0 the player. Scene file
 * /scene.bin/N: "width height steps x y arena enemyId...", "save [x y]...", height rows of width
 * letters (lowercase walkable, uppercase blocked, the letter less 'a' the frame in /map.png), the
 * enter script, then "K N commands" lines: script N of sprite K.
 */
public final class SpriteLayer extends SceneBase {

    public Vector spriteImages = new Vector();
    public int mapWidth;
    public int mapHeight;
    public byte[] mapData;
    public Sprite focus;
    public int viewX;
    public int viewY;
    public boolean saveAllowed;
    public int[] noSaveTiles = new int[0];
    public int sceneId;
    public int sceneState;
    public Object[] enterScript;
    private boolean running = true;
    private Vector sprites = new Vector();
    private byte[] tiles;
    private String[] header;
    private int steps;
    private Hashtable scripts = new Hashtable();
    private int tick;
    private int panX;
    private int panY;
    private int panSpeed;

    public SpriteLayer(GameCanvas canvas) {
        super(canvas);
        this.showsLoading = true;
    }

    public void load(byte[] chunk, int sceneId, int x, int y, int dir) {
        Resources res = GameCanvas.resources;
        for (int i = 0; i < this.spriteImages.size(); i++) {
            res.unloadImage((String) this.spriteImages.elementAt(i));
        }
        this.spriteImages.removeAllElements();
        this.sprites.removeAllElements();
        this.scripts.clear();
        String[] lines = Storage.lines(chunk);
        this.header = Storage.cut(lines[0], ' ');
        int w = this.mapWidth = Integer.parseInt(this.header[0]);
        int h = this.mapHeight = Integer.parseInt(this.header[1]);
        this.steps = Integer.parseInt(this.header[2]);
        String[] save = Storage.cut(lines[1], ' ');
        this.saveAllowed = save[0].equals("1");
        this.noSaveTiles = new int[save.length - 1];
        for (int i = 0; i < this.noSaveTiles.length; i++) {
            this.noSaveTiles[i] = Integer.parseInt(save[i + 1]);
        }
        this.mapData = new byte[w * h];
        this.tiles = new byte[w * h];
        for (int i = 0; i < w * h; i++) {
            char c = lines[2 + i / w].charAt(i % w);
            this.setMapTile(i % w, i / w, Character.toLowerCase(c) - 'a', c < 'a' ? 1 : 0);
        }
        this.enterScript = Storage.split(lines[2 + h], ';', ' ');
        for (int i = 3 + h; i < lines.length; i++) {
            String line = lines[i];
            int a = line.indexOf(' ');
            int b = line.indexOf(' ', a + 1);
            if (b > 0) {
                this.scripts.put(new Integer(Integer.parseInt(line.substring(0, a)) * 256
                        + Integer.parseInt(line.substring(a + 1, b))), Storage.split(line.substring(b + 1), ';', ' '));
            }
        }
        res.loadImage("/map.png", "map", 16, 16);
        this.setPlayerImage(this.canvas.spriteName);
        Sprite player = new Sprite(dir, ((Player) this.canvas.activePlayers.elementAt(0)).name, x, y, (byte) 1,
                (byte) 0, (byte) 0, (byte) 1, res.getAnimation(this.canvas.animName), this.canvas.spriteName,
                res.getController("manual"), null, (byte) 0, null);
        player.bindMap(w, h, this.mapData);
        this.addSprite(player);
        this.focus = player;
        this.sceneId = sceneId;
        this.sceneState = 0;
        this.follow();
    }

    public Sprite getSprite(int k) {
        return (Sprite) this.sprites.elementAt(k);
    }

    public void addSprite(Sprite sprite) {
        sprite.index = this.sprites.size();
        sprite.layer = this;
        this.sprites.addElement(sprite);
    }

    /** The indices of the others stay. */
    public void removeSprite(int k) {
        this.sprites.setElementAt(null, k);
    }

    public void setMapTile(int x, int y, int frame, int blocked) {
        this.tiles[y * this.mapWidth + x] = (byte) frame;
        this.mapData[y * this.mapWidth + x] = (byte) blocked;
    }

    /** Pans the view to that map pixel, speed pixels an update; scenter gives focus back. */
    public void centerOn(int px, int py, int speed) {
        this.focus = null;
        this.panX = px;
        this.panY = py;
        this.panSpeed = speed;
    }

    /** The player's sheet: 4 rows (directions) of 2 frames. */
    public void setPlayerImage(String key) {
        Resources res = GameCanvas.resources;
        res.loadImage("/sprite.bin", key, 1);
        Image2 sheet = res.getImage(key);
        res.loadImage("/sprite.bin", key, sheet.getWidth() / 2, sheet.getHeight() / 4);
        if (this.sprites.size() > 0) {
            this.getSprite(0).imageKey = key;
        }
    }

    public Object[] scriptAt(int k, int n) {
        return (Object[]) this.scripts.get(new Integer(k * 256 + n));
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /** Running again unless a fade holds the sprites. */
    public void resume() {
        this.running = this.canvas.fadeCount == 0;
    }

    /** Counts a player step; every steps steps queues a fight with one of the scene's enemies. */
    public void checkEncounter() {
        if (++this.sceneState >= this.steps && this.steps > 0) {
            this.sceneState = 0;
            String[] h = this.header;
            this.canvas.pushArgs(new String[] {"fight", h[3], h[4], h[5], "1", h[6 + Storage.random(h.length - 6)]}, false);
        }
    }

    /** The visible sprite other than except on that tile, or -1. */
    int spriteAt(int x, int y, Sprite except) {
        for (int k = 0; k < this.sprites.size(); k++) {
            Sprite s = this.getSprite(k);
            if (s != null && s != except && s.visible && s.tileX == x && s.tileY == y) {
                return k;
            }
        }
        return -1;
    }

    /** Inside the map, walkable and no solid sprite there. */
    boolean free(Sprite sprite, int x, int y) {
        int k = this.spriteAt(x, y, sprite);
        return Storage.canMove(sprite, x, y) && (k < 0 || !this.getSprite(k).solid);
    }

    /** Triggers sprite k's event of that kind, if it has events. */
    void touch(int k, int kind) {
        if (k >= 0 && this.getSprite(k).eventType != 0) {
            this.canvas.triggerSpriteEvent(k, kind);
        }
    }

    /** The player arrived on a tile: kind 1 for a sprite there, kind 2 for one that sees it. */
    void arrived(Sprite player) {
        for (int k = 1; k < this.sprites.size(); k++) {
            Sprite s = this.getSprite(k);
            if (s != null && s.visible) {
                int dx = player.tileX - s.tileX;
                int dy = player.tileY - s.tileY;
                int d = s.direction;
                int ahead = dx * Sprite.DX[d] + dy * Sprite.DY[d];
                if (dx == 0 && dy == 0) {
                    this.touch(k, 1);
                } else if (dx * Sprite.DY[d] == dy * Sprite.DX[d] && ahead > 0 && ahead <= s.searchRange) {
                    this.touch(k, 2);
                }
            }
        }
    }

    public void update() {
        if (this.running) {
            this.tick++;
            for (int i = 0; i < this.sprites.size(); i++) {
                Sprite s = this.getSprite(i);
                if (s != null) {
                    s.move();
                    s.controller.update(s);
                }
            }
        }
        this.follow();
    }

    /** The view follows focus, or pans toward the centerOn pixel; it stays on the map. */
    private void follow() {
        Sprite f = this.focus;
        int s = f != null ? 9999 : this.panSpeed;
        this.viewX += pan(fit(120 - (f != null ? f.pixelX + 8 : this.panX), this.mapWidth * 16, 240) - this.viewX, s);
        this.viewY += pan(fit(160 - (f != null ? f.pixelY + 8 : this.panY), this.mapHeight * 16, 320) - this.viewY, s);
    }

    private static int fit(int v, int size, int screen) {
        return size < screen ? (screen - size) / 2 : Math.max(screen - size, Math.min(0, v));
    }

    private static int pan(int d, int speed) {
        return d > speed ? speed : d < -speed ? -speed : d;
    }

    /** Tiles, marks (the flag image), the flat sprites (drawStyle 1), then the other visible sprites. */
    public void paint(Graphics g) {
        if (this.tiles == null) {
            return;
        }
        Image2 map = GameCanvas.resources.getImage("map");
        int x0 = Math.max(0, -this.viewX / 16);
        int y0 = Math.max(0, -this.viewY / 16);
        for (int y = y0; y < Math.min(this.mapHeight, y0 + 21); y++) {
            for (int x = x0; x < Math.min(this.mapWidth, x0 + 16); x++) {
                map.drawFrame(g, this.tiles[y * this.mapWidth + x], x * 16 + this.viewX, y * 16 + this.viewY);
            }
        }
        Vector marks = this.canvas.marks;
        for (int i = 0; i < marks.size(); i += 4) {
            GameCanvas.resources.getImage("flag").draw(g, ((Integer) marks.elementAt(i + 1)).intValue() * 16 + this.viewX,
                    ((Integer) marks.elementAt(i + 2)).intValue() * 16 + this.viewY);
        }
        for (int style = 1; style >= 0; style--) {
            for (int i = 0; i < this.sprites.size(); i++) {
                Sprite s = this.getSprite(i);
                if (s != null && s.visible && (s.drawStyle == 1) == (style == 1)) {
                    s.paint(g, this.viewX, this.viewY, this.tick);
                }
            }
        }
    }
}
