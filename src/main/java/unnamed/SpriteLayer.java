package unnamed;

import java.util.Vector;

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
    private Vector sprites = new Vector();

    public SpriteLayer(GameCanvas canvas) {
        super(canvas);
        this.showsLoading = true;
    }

    public void load(byte[] chunk, int sceneId, int x, int y, int dir) {
    }

    public Sprite getSprite(int k) {
        return (Sprite) this.sprites.elementAt(k);
    }

    public void addSprite(Sprite sprite) {
        this.sprites.addElement(sprite);
    }

    public void removeSprite(int k) {
    }

    public void setMapTile(int x, int y, int frame, int blocked) {
    }

    public void centerOn(int px, int py, int speed) {
    }

    public void setPlayerImage(String key) {
    }

    public Object[] scriptAt(int k, int n) {
        return null;
    }

    public void setRunning(boolean running) {
    }

    public void resume() {
    }

    public void checkEncounter() {
    }
}
