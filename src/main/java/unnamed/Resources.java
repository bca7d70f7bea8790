package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The game's data: animations, controllers, events, fighters' properties, items and images.
 */
public final class Resources {

    private Hashtable animations = new Hashtable();
    private Hashtable controllers = new Hashtable();
    private Hashtable images = new Hashtable();
    private Hashtable properties = new Hashtable();
    private String[] events = new String[0];
    /** Set once event n has been triggered. */
    public boolean[] eventFlags = new boolean[0];
    /** Indexed by id; null where no item has that id. */
    public Item[] items = new Item[0];

    public void putAnimation(String name, Animation animation) {
        this.animations.put(name, animation);
    }

    public Animation getAnimation(String name) {
        return (Animation) this.animations.get(name);
    }

    public void putController(String name, StillAnimation controller) {
        this.controllers.put(name, controller);
    }

    public StillAnimation getController(String name) {
        return (StillAnimation) this.controllers.get(name);
    }

    /** One event a line; clears the event flags. */
    public void loadEvents(byte[] data) {
        this.events = Storage.lines(data);
        this.eventFlags = new boolean[this.events.length];
    }

    /** Event n's commands, cut at ';', fields at ' '; sets flag n. */
    public Object[] eventScript(int n) {
        this.eventFlags[n] = true;
        return Storage.split(this.events[n], ';', ' ');
    }

    /** A line a fighter: id name level maxHp maxMp attack defense magic. */
    public void loadProperties(byte[] data) {
        String[] lines = Storage.lines(data);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() > 0) {
                String[] fields = Storage.cut(lines[i], ' ');
                this.properties.put(new Integer(Integer.parseInt(fields[0])), fields);
            }
        }
    }

    public String[] getProperty(int id) {
        return (String[]) this.properties.get(new Integer(id));
    }

    /** A line an item: id type price name a b; counts 0. */
    public void loadItems(byte[] data) {
        String[] lines = Storage.lines(data);
        this.items = new Item[0];
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() > 0) {
                Item item = new Item(Storage.cut(lines[i], ' '));
                if (item.id >= this.items.length) {
                    Item[] bigger = new Item[item.id + 1];
                    System.arraycopy(this.items, 0, bigger, 0, this.items.length);
                    this.items = bigger;
                }
                this.items[item.id] = item;
            }
        }
    }

    public Item getItem(int id) {
        return this.items[id];
    }

    /** The count stays within 0..99. */
    public void addItem(int id, int n) {
        this.items[id].count = Storage.clamp(this.items[id].count + n, 99);
    }

    public void loadImage(String path, String key) {
        this.loadImage(path, key, 1);
    }

    /** n frames side by side. */
    public void loadImage(String path, String key, int n) {
        Image image = this.openImage(path, key);
        if (image != null) {
            this.images.put(key, new Image2(image, image.getWidth() / n, image.getHeight()));
        }
    }

    /** Frames of w x h. */
    public void loadImage(String path, String key, int w, int h) {
        Image image = this.openImage(path, key);
        if (image != null) {
            this.images.put(key, new Image2(image, w, h));
        }
    }

    /** A path ending in .bin reads path + "/" + N where the key ends in _N. */
    private Image openImage(String path, String key) {
        if (path.endsWith(".bin")) {
            path = path + "/" + key.substring(key.lastIndexOf('_') + 1);
        }
        try {
            return Image.createImage(GameCanvas.getResource(Resources.class, path));
        } catch (Exception e) {
            return null;
        }
    }

    public Image2 getImage(String key) {
        return (Image2) this.images.get(key);
    }

    public void unloadImage(String key) {
        this.images.remove(key);
    }

    public void writeFlags(DataOutputStream out, boolean shared) throws IOException {
        out.writeInt(this.eventFlags.length);
        for (int i = 0; i < this.eventFlags.length; i++) {
            out.writeBoolean(this.eventFlags[i]);
        }
    }

    public void readFlags(DataInputStream in, boolean shared) throws IOException {
        this.eventFlags = new boolean[in.readInt()];
        for (int i = 0; i < this.eventFlags.length; i++) {
            this.eventFlags[i] = in.readBoolean();
        }
    }

    public void writeItems(DataOutputStream out) throws IOException {
        out.writeInt(this.items.length);
        for (int i = 0; i < this.items.length; i++) {
            out.writeInt(this.items[i] == null ? 0 : this.items[i].count);
        }
    }

    public void readItems(DataInputStream in, boolean shared) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            int count = in.readInt();
            if (i < this.items.length && this.items[i] != null) {
                this.items[i].count = count;
            }
        }
    }

    /** Frees what the save used. */
    public void afterSave() {
        Memory.flush();
    }
}
