/*
 * Static helpers shared by the game. cut and split parse the space- and semicolon-separated text
 * formats, lines decodes resources that loadChunk leaves in the shared chunk field, and canMove
 * checks a sprite's bound map. The store opened by open holds integer values, one record per key.
 * writeRecord and readRecord keep a single record in each named store. Play time is kept as a
 * start moment that setPlayTime shifts, and drawText wraps text by the default font's widths.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Text cutting, random numbers, resource chunks, record stores, play time and text drawing.
 */
public final class Storage {

    /**
     * The bytes from the last loadChunk call, or null when that load failed; callers read it right
     * after calling.
     */
    public static byte[] chunk;
    private static RecordStore values;
    private static final Random RANDOM = new Random();
    private static long playStart = GameCanvas.currentTime();

    /** s cut at sep. */
    public static String[] cut(String s, char sep) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = s.indexOf(sep, from)) >= 0) {
            parts.addElement(s.substring(from, at));
            from = at + 1;
        }
        parts.addElement(s.substring(from));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /** s cut at outer, each piece cut at inner: "a,b/c", '/', ',' gives { {"a","b"}, {"c"} }. */
    public static Object[] split(String s, char outer, char inner) {
        String[] pieces = cut(s, outer);
        Object[] out = new Object[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            out[i] = cut(pieces[i], inner);
        }
        return out;
    }

    /** The lines of a UTF-8 text resource. */
    public static String[] lines(byte[] data) {
        // Strips a trailing \r so CRLF files split the same as LF files. A decoding error gives an
        // empty array.
        try {
            String text = new String(data, "UTF-8");
            String[] lines = cut(text, '\n');
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].endsWith("\r")) {
                    lines[i] = lines[i].substring(0, lines[i].length() - 1);
                }
            }
            return lines;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Uniform from 0 to n-1; Random.nextInt rejects n of 0 or below.
     */
    public static int random(int n) {
        return RANDOM.nextInt(n);
    }

    /**
     * Bounds to 0..max, e.g. clamp(5, 3) is 3 and clamp(-2, 3) is 0.
     */
    public static int clamp(int v, int max) {
        return v < 0 ? 0 : v > max ? max : v;
    }

    /** Index -1 reads the resource path whole, index n reads path + "/" + n. */
    public static void loadChunk(String path, int index) {
        if (index >= 0) {
            path = path + "/" + index;
        }
        // Reset first so a failed load leaves null. A missing resource makes in null, the read
        // throws, and the catch keeps chunk null.
        chunk = null;
        try {
            InputStream in = GameCanvas.getResource(Storage.class, path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Stops at -1 (end of stream) and also on a zero-length read.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            chunk = out.toByteArray();
        } catch (Exception e) {
        }
    }

    public static void freeChunk() {
        chunk = null;
    }

    /** x, y inside the map bound to s and that tile walkable. */
    public static boolean canMove(Sprite s, int x, int y) {
        // The bounds tests come first, so the array index is never out of range. A mapData value
        // of 0 means walkable.
        return x >= 0 && y >= 0 && x < s.mapWidth && y < s.mapHeight && s.mapData[y * s.mapWidth + x] == 0;
    }

    public static void open(String store) {
        try {
            // Creates the store if it is missing. On failure values stays null, so getValue then
            // returns 0 and setValue stores nothing, both through their catch.
            values = RecordStore.openRecordStore(store, true);
        } catch (Exception e) {
            values = null;
        }
    }

    /** The record id holding key, or 0. */
    private static int find(String key) throws Exception {
        RecordEnumeration records = values.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            if (new DataInputStream(new ByteArrayInputStream(values.getRecord(id))).readUTF().equals(key)) {
                return id;
            }
        }
        return 0;
    }

    /**
     * A missing key and any error both give 0, the same as a stored 0.
     */
    public static int getValue(String key) {
        try {
            int id = find(key);
            if (id > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(values.getRecord(id)));
                in.readUTF();
                return in.readInt();
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Rewrites the key's record if one exists, otherwise adds a new one.
     */
    public static void setValue(String key, int v) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.writeInt(v);
            byte[] data = bytes.toByteArray();
            int id = find(key);
            if (id > 0) {
                values.setRecord(id, data, 0, data.length);
            } else {
                values.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        }
    }

    public static boolean writeRecord(String name, byte[] data, int len) {
        return writeSharedRecord(name, data, len, false);
    }

    /** The store opened with AUTHMODE_ANY when shared, so a later game of the series can read it. */
    public static boolean writeSharedRecord(String name, byte[] data, int len, boolean shared) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true,
                    shared ? RecordStore.AUTHMODE_ANY : RecordStore.AUTHMODE_PRIVATE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, len);
            } else {
                store.setRecord(1, data, 0, len);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static byte[] readRecord(String name) {
        try {
            return first(RecordStore.openRecordStore(name, false));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens another suite's store by its vendor and suite names; RMS allows this only for a store
     * created with AUTHMODE_ANY.
     */
    public static byte[] readSharedRecord(String name, String vendor, String suite) {
        try {
            return first(RecordStore.openRecordStore(name, vendor, suite));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads record id 1, or null when the store is empty, and closes the store either way.
     */
    private static byte[] first(RecordStore store) throws Exception {
        byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
        store.closeRecordStore();
        return data;
    }

    /** Play time in ms. */
    public static long playTime() {
        return GameCanvas.currentTime() - playStart;
    }

    /**
     * Moves the start back so that playTime returns time now. For example, 60000 sets playStart to
     * now minus 60000.
     */
    public static void setPlayTime(long time) {
        playStart = GameCanvas.currentTime() - time;
    }

    /**
     * Draws s wrapped at width pixels, 21 px a line, from wrapped line from, at most lines lines
     * (0 = all). Returns the number of wrapped lines.
     */
    public static int drawText(String s, int width, int from, int lines, Graphics g, int x, int y) {
        Font font = Font.getDefaultFont();
        int line = 0;
        int start = 0;
        while (start < s.length()) {
            int end = start + 1;
            while (end < s.length() && font.substringWidth(s, start, end + 1 - start) <= width) {
                end++;
            }
            if (g != null && line >= from && (lines == 0 || line < from + lines)) {
                g.drawSubstring(s, start, end - start, x, y + (line - from) * 21, Graphics.TOP | Graphics.LEFT);
            }
            line++;
            start = end;
        }
        return line;
    }

    public static int textWidth(String s) {
        return Font.getDefaultFont().stringWidth(s);
    }
}
