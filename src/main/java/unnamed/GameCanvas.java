/*
 * Runs a game screen on a MIDP canvas in two roles: a startup splash and the game itself. The
 * splash constructor decrypts an embedded byte table with SHA-1-keyed RC4 into twenty numeric
 * strings and an image. A thread then repaints the splash for a fixed number of frames, with paint
 * decoding one string per frame, and afterwards calls the MIDlet's start methods. In play,
 * String[] commands wait in scriptStack and update runs them only while lockCount and delayFrames
 * are zero; active entries of scenes are updated and painted, and paintGame draws flashes, bars, a
 * sight mask, black text screens and column fades over them. Save data is written and read in one
 * fixed field order by writeSave and readSave, and several methods return early unless hashString
 * of a decoded string, less frameClock, equals a stored checkSeed value.
 */
package unnamed;

import engine.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Count of open blocking effects: update treats any value above zero as busy and runs no
     * script. Each black, fadeout and fadein command adds one, and paintGame removes it when that
     * effect ends, so the increments and decrements must stay paired.
     */
    public int lockCount;
    private boolean busy;
    public SpriteLayer spriteLayer;
    /**
     * Evaluates the condition text of if commands in runScript.
     */
    private RandomSource conditions;
    public String spriteName;
    /**
     * Party in play. aplayer adds here, fplayer moves an entry to benchPlayers and jplayer moves
     * it back, so an id is in at most one of the two lists while only those commands change them.
     */
    public Vector activePlayers;
    public Vector benchPlayers;
    /**
     * Key of the player sprite's animation. It starts as one of the keys registered in
     * loadResources and is saved and restored with the game.
     */
    public String animName;
    public byte mode;
    public int money;
    public Vector missions;
    /**
     * Flat list of Integer groups of four (id, x, y, time) added by the mark command; loadScene
     * clears it.
     */
    public Vector marks;
    public int randomValue;
    /**
     * Set by nofight to stop updateSprites from calling checkEncounter; loadScene clears it again.
     */
    public boolean noFight;
    /**
     * savedSceneId through savedSceneState are filled, in field order, by readSave from the last
     * five ints of a full save.
     */
    public int savedSceneId;
    public int savedTileX;
    public int savedTileY;
    public int savedDirection;
    public int savedSceneState;
    public int savedScene;
    public int fightX;
    public int fightValue;
    public int fightY;
    /**
     * Four longs kept in the time record. Element 0 holds the slot last written by
     * writeTimestamps, and elements 1 to 3 hold the play time stored for that slot number.
     */
    public long[] timestamps;
    /**
     * Cleared at the start of each update and set by triggerSpriteEvent, so at most one sprite
     * action starts per frame.
     */
    private boolean scriptRunning;
    /**
     * Ten slots that script commands fill by index. caction stores split action tables and cserial
     * stores ScriptStack instances; saction, sserial and csprite read them back by index. dserial
     * nulls every slot, and activateScene and loadScene null slot 0.
     */
    private Object[] scriptValues;
    /**
     * Frames left before the interpreter resumes; update counts it down by one per frame.
     */
    public int delayFrames;
    private ScriptStack scriptStack;
    /**
     * Set when runScript processes any command other than end or a false if; runScriptAt returns
     * it.
     */
    private boolean scriptYielded;
    /**
     * One-element holder that pushArgs reuses to treat a lone command as a list of one.
     */
    private Object[] singleArgs;
    /**
     * Kept in the member store under verify. checkLicense adds the service id to it after a
     * successful payment.
     */
    public int verifyCount;
    public int lastCount;
    /**
     * Result of the most recent LicenseChecker.pay call.
     */
    public boolean licensed;

    private SceneOne sceneOne;
    private SceneTwo sceneTwo;
    private FightScene fightScene;
    private ShopScene shopScene;
    /**
     * Indexed by activateScene: 0 sceneOne, 1 sceneTwo, 2 shopScene, 3 fightScene, 4 spriteLayer.
     * paintGame draws its film bars, movie bars and mask only while index 4 is active.
     */
    private SceneBase[] scenes;
    /**
     * Stays -1 until the first activateScene, which then has no scene to deactivate.
     */
    private int activeScene;
    /**
     * Count of open fade and black effects. While it is above zero, update stops the sprite layer,
     * and when it drops back to zero update restarts the layer.
     */
    public int fadeCount;
    /**
     * Records whether update has already stopped the sprite layer, so setRunning is called only
     * when fadeCount moves between zero and non-zero.
     */
    private boolean fadeActive;
    public MessageBox messageBox;
    public boolean showMask;
    /**
     * Sight mask radius in 16-pixel tiles; a mask command with 0 turns the mask off.
     */
    public int maskRadius;
    /**
     * Key of the image loaded by the image command. paintGame draws it centred on black screens,
     * shifted by imageX and imageY, and the previous image is unloaded before a new one loads.
     */
    private String imageName;
    private int imageX;
    private int imageY;
    /**
     * Frames left on the black text screen. blackText holds the whole black command, and its
     * elements from index 2 on are the lines drawn.
     */
    private int blackFrames;
    private String[] blackText;
    /**
     * Zero means no fade. Positive values step a fade to black, negative values step a fade back
     * in, and paintGame moves the value by one each frame.
     */
    private int fadeState;
    /**
     * filmOn moves filmPhase up or down one step per painted frame, and the phase sets the height
     * of the top and bottom bars.
     */
    private boolean filmOn;
    private int filmPhase;
    private boolean movieOn;
    /**
     * Frames left for a full-screen colour fill, with its RGB parts in the next three fields, all
     * set by the flash command.
     */
    private int flashFrames;
    private int flashRed;
    private int flashGreen;
    private int flashBlue;

    public ScreenHost host;
    public static Resources resources = new Resources();

    public boolean pending;

    /**
     * Value the first byte of any blob passed to decryptData must have.
     */
    private byte rc4Index = 2;
    /**
     * RC4 permutation of 0 to 255. rc4I and rc4J are the stream positions carried between rc4Crypt
     * calls.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * Twenty strings. loadDataTables fills each with the decimal text of a 32-bit value from the
     * decrypted table, and paint then replaces one per splash frame with its decodeString result.
     */
    private static String[] strings = new String[20];
    /**
     * Encrypted table in the layout decryptData expects. loadDataTables replaces it with the plain
     * bytes, whose first 80 bytes hold twenty big-endian ints and whose remainder is passed to
     * Image.createImage, and then drops it.
     */
    private static byte[] resourceData = {
        2, 47, -51, -44, -88, -101, -44, 106, -57, 127, 63, 106, 50, -114, 24, 42,
        -47, -96, 72, -33, 116, 41, 113, 119, 44, -127, -112, 111, 1, -105, -16, -44,
        58, 70, -104, 84, 64, 62, 22, -68, -113, -11, -40, -75, -79, -66, -81, 103,
        71, -17, 118, -96, -128, 95, -14, -29, -36, -98, 113, 9, -82, 94, 73, 116,
        88, -7, 51, -95, 73, -63, -45, -44, -89, 121, -68, -86, -96, -51, 70, 18,
        75, -65, 116, -92, -60, -75, -53, -93, -68, -58, -107, -50, -102, 116, -109, 27,
        -86, -29, 5, 105, -74, -17, -10, -54, 30, -52, -54, -102, 106, -68, 25, -125,
        -57, -121, 97, -117, -45, -52, 13, -84, -46, -49, 103, 94, 24, 94, -57, 53,
        -102, 36, -103, -29, -100, 3, -8, 49, 93, -90, -5, 57, 127, -110, 36, 14,
        -53, 118, -21, 65, -82, -25, -96, -95, 117, -95, -31, 107, 63, 97, -39, -25,
        10, -69, 67, -90, 72, 80, 72, -29, -26, -88, -55, -42, 30, -110, -125, 86,
        30, 72, -99, -75, -10, 25, 118, -6, 110, 63, -89, -61, -29, 79, -22, -60,
        -84, -27, -74, -47, -63, -97, -41, -28, -14, -1, 126, 96, 38, 126, -122, -52,
        -9, 35, 100, -13, -100, -81, -119, 125, -103, 27, -43, -127, -114, -67, -57, 7,
        -44, 95, -31, 35, 36, 38, -68, 31, -11, -7, 90, 6, 14, -95, -84, -12,
        46, -109, 37, 32, -54, -81, 116, -119, 11, 126, 114, -56, -72, 98, -36, -10,
        122, -53, 71, -58, -40, 97, 100, 12, -75, 120, -113, -82, 46, -55, -17, -48,
        19, -37, -27, -39, -47, -116, -119, 66, -98, -70, 37, 14, 116, -21, -59, 59,
        -87, 107, -11, -19, 106, -78, -60, 42, 92, -72, 48, -123, 22, -72, 48, -56,
        118, 116, 72, -11, 11, 86, 126, 107, -24, 120, 59, -49, -97, -4, -30, -70,
        93, 74, 120, 59, -20, -59, 106, -123, 47, -53, -101, 32, -112, -7, 66, 34,
        -58, -73, -124, 39, 64, 6, -32, -14, 16, 85, -78, -58, -47, -111, 27, -113,
        -119, -29, 14, -40, -95, 77, 7, -82, 52, -114, -63, -15, -88, 127, 82, 121,
        56, -44, 106, -106, 13, -56, 124, -8, -41, 114, 73, -125, -128, 124, -97, 106,
        -77, -19, 34, 97, 10, -59, 107, -71, -104, -127, 96, -124, 66, -47, -41, 113,
        113, -79, 79, 122, -99, 84, -37, 52, 89, 82, -42, -79, -66, -92, -106, -116,
        -119, -88, 124, -43, 74, 57, -126, -29, 117, -53, 16, -67, -62, -10, -56, 105,
        0, 3, 52, 112, -66, -24, 86, 100, -70, -83, -119, 55, 96, 41, -127, 0,
        50, -11, 71, 92, -59, 54, -87, 75, -122, -126, -77, -4, -78, 115, 66, 112,
        51, -14, -89, 67, -2, 125, 10, 75, -102, 4, -82, -20, -103, -99, -37, -55,
        -127, 16, -37, 1, -46, 62, -94, -99, 77, -59, 41, 47, 41, -125, 52, -97,
        -76, 45, -84, -20, 91, 15, 68, -46, 126, 80, 42, -39, 60, -19, -27, 13,
        -11, -118, 29, 65, 71, 119, 101, -33, 92, -19, -102, -87, -123, -99, -28, 51,
        49, -2, -126, -28, 38, 34, -104, 30, -73, 120, -45, 119, -116, -83, -50, 117,
        -110, 64, 118, -78, 53, 52, -83, 22, 51, -2, -97, 11, -9, -104, 82, -18,
        -68, 27, 122, -58, 64, -63, -32, 12, -43, -125, 109, -32, 105, 38, -92, -59,
        43, 36, -63, -36, 61, -74, 3, -76, 112, -61, -96, -77, -9, 124, 101, -1,
        -46, 124, -93, -90, -22, -109, 65, 68, 59, -45, -83, -6, -19, 122, -70, 68,
        87, 112, -60, -9, 98, 112, 36, -101, -97, 40, 50, -22, -113, 116, 0, 104,
        -31, -60, 108, -61, 34, -4, -118, 54, -34, -6, 30, 22, -126, -67, -26, -75,
        35, -56, 118, -53, -108, 10, -119, 62, -54, -65, -117, -67, 29, 16, -30, -59,
        -54, 9, -53, 19, -45, -15, 59, -4, 85, 1, 37, 113, -39, 70, 110, -55,
        -109, 49, 36, -118, -100, 9, -81, -127, 50, 8, 26, -56, 48, -9, -108, -81,
        -96, 117, 61, 42, 107, -84, 121, 58, 94, 79, -125, 116, 30, -39, -69, -31,
        -59, -88, 104, -79, 9, 121, -3, -7, -117, -52, -72, -4, -69, 122, -66, -41,
        110, 50, -26, -17, 38, -36, -1, 63, 114, 10, -16, 64, 124, -102, -66, 7,
        49, 56, 72, 35, -41, -111, -94, 114, 103, -31, 109, 40, -112, -62, 90, 47,
        54, 12, -17, 19, -6, 50, -113, -116, -97, 16, -82, -1, -5, 11, 56, -106,
        116, -52, -13, 74, 122, 3, 16, 49, 78, -32, -6, -91, 57, -12, 13, -94,
        14, 9, 111, -82, -98, -62, -47, -52, 122, -84, -13, 25, -52, -2, -52, -1,
        -83, -8, -5, -18, 114, 74, 70, 54, -89, 121, -66, -30, -41, 6, 74, -53,
        98, 33, 123, 79, -118, -103, 94, -68, -14, 38, -36, -31, -34, 80, -103, 93,
        -107, -111, 25, -53, -122, -14, -52, 79, 21, -20, 37, 119, 99, 101, 18, -90,
        19, -118, 27, -21, 43, -73, -52, 121, -16, -21, -93, -86, 116, 102, -113, -53,
        -90, -30, 37, 64, -45, -97, 77, -59, 13, 96, -91, 57, -54, 113, 113, 40,
        -14, -9, 79, -105, 23, 43, -81, 98, 38, -106, 28, -7, 16, 6, 120, 12,
        -114, 30, 37, 80, 56, -82, 28, -14, -121, -63, 105, -105, -59, -54, -102, -67,
        125, 103, -113, 58, -40, 124, 99, -88, -126, -41, -60, 109, 14, 76, -49, -3,
        8, 0, 59, 27, -82, -18, -100, 4, -125, -37, 24, -98, 94, -116, 15, 55,
        121, 7, -23, -32, 7, 45, -98, 2, -69, -50, 64, -124, -58, -25, 101, -69
    };
    private int stringsDecoded = 0;
    /**
     * Milliseconds per splash frame; it is also the step added to frameClock for each shown frame.
     */
    private int frameRate;
    private long frameLimit;
    /**
     * Static splash clock in ms, stepped by frameRate for each shown frame until it reaches
     * frameLimit. Every checkSeed comparison subtracts its current value. With 64 and 2048, the
     * splash lasts 32 shown frames.
     */
    private static long frameClock = 0;

    private static MIDlet midlet;

    private Image splashImage;

    /**
     * Becomes 1 when the splash thread finishes. Until then, currentTime, getResource and
     * getCurrentDisplayable return nothing useful, and paint draws the splash.
     */
    private static int startedCount = 0;

    // caption drawn on the splash screen
    private static byte[] titleChars = {
        103, 97, 109, 101, 115, 98, 111, 97, 114, 100, 46, 101, 120, 97, 109, 112, 108, 101
    };

    // expected values of hashString(strings[n]) - frameClock
    private static int checkSeed0 = 19526;
    private static long checkSeed1 = 742834201;
    private static int checkSeed2 = 19526;
    private static long checkSeed3 = 3172254;
    private static int checkSeed4 = 19526;
    private static long checkSeed5 = 420231888;
    private static int checkSeed6 = 3173054;
    private static long checkSeed7 = -150787801;
    private static int checkSeed8 = -266223179;
    private static long checkSeed9 = 742834201;
    private static int checkSeed10 = 3172467;
    private static long checkSeed11 = 420231888;
    private static int checkSeed12 = 1779230842;
    private static long checkSeed13 = 19526;
    private static int checkSeed14 = 19526;
    private static long checkSeed15 = -438739955;
    private static int checkSeed16 = -150787801;
    private static long checkSeed17 = 163930757;
    private static int checkSeed18 = 19526;
    private static long checkSeed19 = -624049017;

    /**
     * SHA-1 chaining values, the bit count of compressed blocks, the bytes waiting in sha1Buffer
     * and the 80-word schedule. initSha1 must run before sha1Update, and sha1Finish drops the
     * buffers, so any further hashing needs a new initSha1.
     */
    private int sha1H0, sha1H1, sha1H2, sha1H3, sha1H4;
    private long sha1Count;
    private int sha1Pending;
    private byte[] sha1Buffer;
    private int[] sha1Words;

    /**
     * Stores val big-endian in four bytes at off, the byte order both SHA-1 and the decrypted
     * header use.
     */
    private static void writeInt(byte[] buf, int off, int val)
    {
        buf[off    ] = (byte) (val >>> 24);
        buf[off + 1] = (byte) (val >>> 16);
        buf[off + 2] = (byte) (val >>> 8);
        buf[off + 3] = (byte) val;
    }

    /**
     * Inverse of writeInt. Each byte is masked with 0xFF so sign extension does not spill into
     * higher bits: bytes 0x00 0x00 0x01 0x02 give 258.
     */
    private static int readInt(byte[] buf, int off)
    {
        return (buf[off] & 0xFF) << 24 |
               (buf[off+1] & 0xFF) << 16 |
               (buf[off+2] & 0xFF) << 8 |
                buf[off+3] & 0xFF;
    }

    /**
     * XORs len bytes of src from si into dst from di with the RC4 keystream, continuing from rc4I
     * and rc4J. Consecutive calls therefore act as one long stream, and the same call both
     * encrypts and decrypts. dst may be the same array at the same offset, since each byte is read
     * before it is written.
     */
    private void rc4Crypt(byte[] src, int si, byte[] dst, int di, int len)
    {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < len; k++)
        {
            i = i + 1 & 255;
            // j advances by the current state byte; masking with 255 treats the signed byte as 0
            // to 255.
            j = j + (rc4State[i] & 255) & 255;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            // The keystream byte is the state entry at the sum of the two swapped entries, modulo
            // 256.
            int ks = rc4State[((rc4State[i] & 255) + (rc4State[j] & 255)) & 255];
            dst[di + k] = (byte) (src[si + k] ^ ks);
        }
        rc4I = i;
        rc4J = j;
    }

    /**
     * RC4 key schedule: an identity permutation followed by 256 swaps driven by key bytes used
     * cyclically, so a 20-byte digest key repeats from index 20 on. It also resets the stream
     * positions, so rc4Crypt starts from the beginning of the stream.
     */
    private void rc4Init(byte[] key)
    {
        for (int i = 0; i < 256; i++)
        {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++)
        {
            j = j + (rc4State[i] & 255) + (key[i % key.length] & 255) & 255;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Loads the five SHA-1 initial chaining values, zeroes the counters, and allocates a fresh
     * 64-byte buffer and 80-word schedule.
     */
    private void initSha1()
    {
        sha1H0 = 1732584193;
        sha1H1 = -271733879;
        sha1H2 = -1732584194;
        sha1H3 = 271733878;
        sha1H4 = -1009589776;
        sha1Count = 0L;
        sha1Pending = 0;
        sha1Buffer = new byte[64];
        sha1Words = new int[80];
    }

    /**
     * Compresses one 64-byte block at off into the chaining values. Sixteen big-endian words are
     * expanded to 80 by XOR and a one-bit left rotation, then four rounds of 20 steps each apply
     * their own mixing function and constant.
     */
    private void sha1Block(byte[] buf, int off)
    {
        int[] w = sha1Words;
        for (int i = 0; i < 16; i++)
        {
            // buf[off] is not masked, because shifting left by 24 discards its sign-extended upper
            // bits anyway.
            w[i] = buf[off] << 24 |
                   (buf[off+1] & 255) << 16 |
                   (buf[off+2] & 255) << 8 |
                   buf[off+3] & 255;
            off += 4;
        }
        for (int i = 16; i < 80; i++)
        {
            int tmp = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            // Rotates left by one bit.
            w[i] = tmp << 1 | tmp >>> 31;
        }
        int a = sha1H0, b = sha1H1, c = sha1H2, d = sha1H3, e = sha1H4;
        int f;
        int i;
        for (i = 0; i < 20; i++)
        {
            // Steps 0 to 19 pick bits from c or d according to the bits of b.
            f = (b & c | ~b & d) + 1518500249;
            int temp = (a << 5 | a >>> 27) + f + e + w[i];
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; i < 40; i++)
        {
            // Steps 20 to 39 use the parity of b, c and d.
            f = (b ^ c ^ d) + 1859775393;
            int temp = (a << 5 | a >>> 27) + f + e + w[i];
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; i < 60; i++)
        {
            // Steps 40 to 59 take the bitwise majority of b, c and d.
            f = (b & c | b & d | c & d) - 1894007588;
            int temp = (a << 5 | a >>> 27) + f + e + w[i];
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; i < 80; i++)
        {
            // Steps 60 to 79 reuse parity with their own constant.
            f = (b ^ c ^ d) - 899497514;
            int temp = (a << 5 | a >>> 27) + f + e + w[i];
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        sha1H0 += a;
        sha1H1 += b;
        sha1H2 += c;
        sha1H3 += d;
        sha1H4 += e;
        // Counts 512 bits per compressed block; sha1Finish uses this for the length field.
        sha1Count += 512L;
    }

    /**
     * Pads with 0x80, then zeros, then the 64-bit message length, and writes the 20-byte digest at
     * off. If 56 or more bytes were pending, the 0x80 leaves no room for the 8-byte length, so an
     * extra block is compressed. With 60 pending, pos becomes 61, the rest is zero-filled and
     * compressed, and the length goes into a second block of padding. With 55 pending, pos becomes
     * 56 and one block is enough.
     */
    private void sha1Finish(byte[] out, int off)
    {
        byte[] buf = sha1Buffer;
        if (buf != null)
        {
            int pos = sha1Pending;
            // Total bits are the bits already compressed plus 8 per pending byte, taken before
            // padding so the padding is not counted.
            long bitLen = sha1Count + (pos << 3);
            buf[pos++] = -128;
            if (pos > 56)
            {
                while (pos < 64)
                {
                    buf[pos++] = 0;
                }
                sha1Block(buf, 0);
                pos = 0;
            }
            while (pos < 56)
            {
                buf[pos++] = 0;
            }
            writeInt(buf, 56, (int) (bitLen >> 32));
            writeInt(buf, 60, (int) bitLen);
            sha1Block(buf, 0);
            // With the buffers gone, a second call skips padding and writes the same digest again.
            sha1Buffer = null;
            sha1Words = null;
        }
        writeInt(out, off, sha1H0);
        writeInt(out, off + 4, sha1H1);
        writeInt(out, off + 8, sha1H2);
        writeInt(out, off + 12, sha1H3);
        writeInt(out, off + 16, sha1H4);
    }

    /**
     * Finishes the hash and returns its 20 digest bytes in a new array.
     */
    private byte[] sha1Digest()
    {
        byte[] result = new byte[20];
        sha1Finish(result, 0);
        return result;
    }

    /**
     * Tops up a partial buffer first, then compresses whole 64-byte blocks straight from data
     * without copying, and keeps the remainder. With 10 bytes pending and len 150, 54 bytes
     * complete the buffer, 64 are compressed directly from data, and the last 32 are kept, so
     * sha1Pending becomes 32.
     */
    private void sha1Update(byte[] data, int off, int len)
    {
        if (sha1Pending > 0)
        {
            int space = 64 - sha1Pending;
            // When the new data cannot fill the buffer, this is skipped and the final copy appends
            // the data after the pending bytes.
            if (len >= space)
            {
                System.arraycopy(data, off, sha1Buffer, sha1Pending, space);
                sha1Block(sha1Buffer, 0);
                sha1Pending = 0;
                off += space;
                len -= space;
            }
        }
        while (len >= 64)
        {
            sha1Block(data, off);
            off += 64;
            len -= 64;
        }
        System.arraycopy(data, off, sha1Buffer, sha1Pending, len);
        sha1Pending += len;
    }

    /**
     * Verifies and decrypts a blob laid out as byte 0 equal to rc4Index, seven more clear bytes,
     * then RC4 ciphertext. The RC4 key is the SHA-1 of bytes 1 to 7 followed by key. The plaintext
     * holds a 4-byte length, a 4-byte marker that must be -1, the payload, and a trailing 20-byte
     * SHA-1 over the 8 clear bytes and all plaintext before the digest. Any mismatch throws
     * IllegalArgumentException.
     */
    private byte[] decryptData(byte[] key, byte[] input)
    {
        int len = input.length;
        // 36 bytes is the least that fits the 8 clear bytes, the length and marker, and the
        // 20-byte digest, leaving an empty payload.
        if (len < 36 || input[0] != rc4Index)
        {
            throw new IllegalArgumentException();
        }
        initSha1();
        sha1Update(input, 1, 7);
        sha1Update(key, 0, key.length);
        rc4Init(sha1Digest());
        // tmp holds everything after the clear bytes. For a 100-byte input, tmp is 92 bytes: 8 of
        // length and marker, 64 of payload and 20 of stored digest.
        byte[] tmp = new byte[len - 8];
        rc4Crypt(input, 8, tmp, 0, len - 8);
        initSha1();
        sha1Update(input, 0, 8);
        // The stored digest must match both the clear header and the decrypted text before it.
        sha1Update(tmp, 0, len - 28);
        byte[] hash = sha1Digest();
        for (int i = 0; i < 20; i++)
        {
            if (hash[i] != tmp[len - 28 + i])
            {
                throw new IllegalArgumentException();
            }
        }
        int origLen = readInt(tmp, 0);
        int checkVal = readInt(tmp, 4);
        // The result's size comes from the stored length field, and len - 36 payload bytes are
        // copied into it.
        byte[] result = new byte[origLen];
        if (checkVal == -1)
        {
            System.arraycopy(tmp, 8, result, 0, len - 36);
            return result;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds the game state around host: opens the member store and reads its verify and last
     * counters, creates the scenes and their table, and queues a single init command. Resource
     * loading is deferred; the init command runs loadResources on the first update that runs the
     * interpreter. host must be assigned before the first setBusy call, which forwards to it.
     */
    public GameCanvas(ScreenHost host)
    {
        super();
        this.activePlayers = new Vector();
        this.benchPlayers = new Vector();
        this.animName = "4*2*3";
        this.mode = 2;
        this.missions = new Vector();
        this.marks = new Vector();
        this.timestamps = new long[4];
        this.scriptValues = new Object[10];
        this.scriptStack = new ScriptStack(256);
        this.singleArgs = new Object[1];
        this.activeScene = -1;
        this.messageBox = new MessageBox(this);
        this.conditions = new RandomSource(this);
        this.showMask = false;
        // The mask radius defaults to 6 tiles, but showMask stays off until a mask command
        // arrives.
        this.maskRadius = 6;
        Storage.open("member");
        this.verifyCount = Storage.getValue("verify");
        this.lastCount = Storage.getValue("last");
        this.host = host;
        this.setBusy(true, 0);
        this.sceneOne = new SceneOne(this);
        this.sceneTwo = new SceneTwo(this);
        this.shopScene = new ShopScene(this);
        this.fightScene = new FightScene(this);
        this.spriteLayer = new SpriteLayer(this);
        this.scenes = new SceneBase[5];
        this.scenes[0] = this.sceneOne;
        this.scenes[1] = this.sceneTwo;
        this.scenes[2] = this.shopScene;
        this.scenes[3] = this.fightScene;
        this.scenes[4] = this.spriteLayer;
        this.scriptStack.clear();
        this.scriptStack.add(new String[]{"init"});
        // Slot 0 loads the stored times without restoring any play time, because readTimestamps
        // does that only for a slot above 0.
        this.readTimestamps(0);
        this.setBusy(false, 0);
    }

    /**
     * Forwards busy to the host's loading indicator; delay is not used.
     */
    private void setBusy(boolean busy, int delay) {
        this.host.setLoading(busy);
    }

    public final void pauseHost() {
        this.host.pause();
    }

    /**
     * Registers the named animations and controllers, reads events, properties and items from
     * their binary chunks, loads the shared interface images, then starts scene 0. Each chunk is
     * freed before the next loads, with a garbage collection in between. Scene 0 gets variant 0 on
     * the first launch and variant 1 on later launches, tracked by the static ScreenHost.launched
     * flag.
     */
    private void loadResources() {
        this.setBusy(true, 0);
        resources.putAnimation("1*1*1", new Animation("1*1*1"));
        resources.putAnimation("1*1*2", new Animation("1*1*2"));
        resources.putAnimation("4*1*1", new Animation("4*1*1"));
        resources.putAnimation("4*2*2", new Animation("4*2*2"));
        resources.putAnimation("4*2*3", new Animation("4*2*3"));
        resources.putController("still", new StillAnimation(this));
        resources.putController("manual", new ManualAnimation(this));
        resources.putController("auto", new AutoAnimation(this));
        resources.putController("serial", new SerialItem(this));

        Storage.loadChunk("/event.bin", -1);
        resources.loadEvents(Storage.chunk);
        Storage.freeChunk();
        System.gc();
        Storage.loadChunk("/property.bin", -1);
        resources.loadProperties(Storage.chunk);
        Storage.freeChunk();
        System.gc();
        Storage.loadChunk("/item.bin", -1);
        resources.loadItems(Storage.chunk);
        Storage.freeChunk();
        System.gc();

        resources.loadImage("/other/20.png", "itemicon", 16, 16);
        resources.loadImage("/other/19.png", "flag");
        resources.loadImage("/other/22.png", "star", 11, 12);
        resources.loadImage("/other/40.png", "ascii", 9, 18);
        resources.loadImage("/other/42.png", "goodsnum", 8, 11);
        resources.loadImage("/other/27.png", "border", 19, 10);
        resources.loadImage("/other/25.png", "menub1");
        resources.loadImage("/other/26.png", "menub2", 2);
        resources.loadImage("/other/50.png", "textborder", 20, 18);
        resources.loadImage("/other/60.png", "mask", 16, 16);
        System.gc();
        this.setBusy(false, 0);

        if (ScreenHost.launched) {
            this.activateScene(0, 1);
        } else {
            this.activateScene(0, 0);
            ScreenHost.launched = true;
        }
    }

    /**
     * Adds commands to scriptStack. args is either a list of String[] commands or a single command
     * given as a String[], which is wrapped in singleArgs. With preserve set, every queued command
     * is drained first and re-added after the new ones, so the new ones are queued ahead of them;
     * without it, they go after. Returns false only for null or empty args.
     */
    public final boolean pushArgs(Object[] args, boolean preserve) {
        if (args == null || args.length < 1) {
            return false;
        }
        // A String[] is itself an Object[], so its runtime type is what tells a single command
        // from a list of commands.
        if (args instanceof String[]) {
            this.singleArgs[0] = args;
            args = this.singleArgs;
        }
        Object[] saved = null;
        if (preserve && this.scriptStack.count > 0) {
            saved = new Object[this.scriptStack.count];
            for (int i = 0; i < saved.length; i++) {
                saved[i] = this.scriptStack.next();
            }
        }
        for (int i = 0; i < args.length; i++) {
            this.scriptStack.add(args[i]);
        }
        if (saved != null) {
            for (int i = 0; i < saved.length; i++) {
                this.scriptStack.add((String[]) saved[i]);
            }
        }
        return true;
    }

    /**
     * Linear search by Player.id that returns -1 when absent. The script commands use it to keep
     * ids out of both lists twice and to find party members.
     */
    private static int indexOfPlayer(Vector players, int id) {
        for (int i = 0; i < players.size(); i++) {
            Player p = (Player) players.elementAt(i);
            if (p.id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes and executes commands until the queue is empty or a command returns early. The
     * commands say, choose, info, fight, backward, saction, sserial, pcenter, black, shop,
     * fadeout, fadein, delay, levelup, asave, reset and init return, so a later update resumes the
     * queue. halt also returns, after emptying the queue. Every other command takes effect at once
     * and the loop continues.
     */
    private void runScript() {
        while (this.scriptStack.count >= 1) {
            String[] cmd = (String[]) this.scriptStack.next();

            // A false if skips forward to its matching end, counting nested if and end pairs. For
            // if A, if B, end, end with A false, depth goes 1, 2, 1, 0, and skipping stops after
            // the second end. A true if falls through the chain without any action.
            if (cmd[0].equals("if")) {
                if (!this.conditions.evaluate(cmd[1])) {
                    int depth = 1;
                    String[] nested;
                    do {
                        nested = (String[]) this.scriptStack.next();
                        if (nested[0].equals("if")) depth++;
                        if (nested[0].equals("end")) depth--;
                    } while (nested != null && depth != 0);
                    continue;
                }
            }
            // The end markers of taken branches are no-ops.
            if (cmd[0].equals("end")) continue;

            // Every command past this point counts as processed for runScriptAt's result.
            this.scriptYielded = true;

            // halt empties the queue, so none of the remaining commands run.
            if (cmd[0].equals("halt")) {
                this.scriptStack.clear();
                return;
            } else if (cmd[0].equals("say")) {
                this.showMessage(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]), cmd[3], null, false);
                return;
            } else if (cmd[0].equals("choose")) {
                this.showMessage(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]), cmd[3], cmd[4], false);
                return;
            } else if (cmd[0].equals("info")) {
                this.showMessage(-1, 0, cmd[1], null, true);
                return;
            } else if (cmd[0].equals("fight")) {
                this.startFight(cmd);
                return;
            } else if (cmd[0].equals("trigger")) {
                this.pushArgs(resources.eventScript(Integer.parseInt(cmd[1])), false);
            } else if (cmd[0].equals("item")) {
                int itemId = Integer.parseInt(cmd[1]);
                int count = Integer.parseInt(cmd[2]);
                Item item = resources.getItem(itemId);
                // Item counts are capped at 99: holding 95 and adding 10 adds only 4 and shows a
                // notice, and the loop then carries on.
                if (item.count + count > 99) {
                    count = 99 - item.count;
                    this.showMessage(-1, 0, "该物品已达上限", null, true);
                }
                resources.addItem(itemId, count);
            } else if (cmd[0].equals("money")) {
                this.money += Integer.parseInt(cmd[1]);
                // Money never goes below zero; spending more than is held leaves 0.
                if (this.money < 0) this.money = 0;
            } else if (cmd[0].equals("backward")) {
                this.spriteLayer.getSprite(0).stepBack();
                return;
            } else if (cmd[0].equals("map")) {
                this.spriteLayer.setMapTile(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]),
                        Integer.parseInt(cmd[3]), Integer.parseInt(cmd[4]));
            } else if (cmd[0].equals("random")) {
                this.randomValue = Storage.random(Integer.parseInt(cmd[1]));
            } else if (cmd[0].equals("caction")) {
                // Stores an action table parsed with '/' and ',' in slot cmd[1]; saction and
                // csprite read it by slot number.
                this.scriptValues[Integer.parseInt(cmd[1])] = Storage.split(cmd[2], '/', ',');
            } else if (cmd[0].equals("saction")) {
                this.spriteLayer.getSprite(Integer.parseInt(cmd[1])).actions = (Object[]) this.scriptValues[Integer.parseInt(cmd[2])];
                return;
            } else if (cmd[0].equals("cserial")) {
                this.scriptValues[Integer.parseInt(cmd[1])] = new ScriptStack(Storage.split(cmd[2], '/', ','));
            } else if (cmd[0].equals("sserial")) {
                this.spriteLayer.getSprite(Integer.parseInt(cmd[1])).setSerial((ScriptStack) this.scriptValues[Integer.parseInt(cmd[2])]);
                return;
            } else if (cmd[0].equals("dserial")) {
                // Clears every value slot, so later saction, sserial or csprite commands must
                // refill the slots they use.
                for (int i = 0; i < this.scriptValues.length; i++) {
                    this.scriptValues[i] = null;
                }
                System.gc();
            } else if (cmd[0].equals("scenter")) {
                this.spriteLayer.focus = this.spriteLayer.getSprite(Integer.parseInt(cmd[1]));
            } else if (cmd[0].equals("pcenter")) {
                int mapX = Integer.parseInt(cmd[1]);
                int mapY = Integer.parseInt(cmd[2]);
                int speed = Integer.parseInt(cmd[3]);
                // Converts tile coordinates to pixels with 16-pixel tiles plus an offset of 9
                // across and 16 down: tile (3, 2) gives (57, 48).
                this.spriteLayer.centerOn(mapX * 16 + 9, mapY * 16 + 16, speed);
                return;
            } else if (cmd[0].equals("csprite")) {
                // A 17-element command carries every field addSprite reads; any other length takes
                // the short form.
                if (cmd.length != 17) {
                    this.addSimpleSprite(cmd);
                } else {
                    this.addSprite(cmd);
                }
            } else if (cmd[0].equals("dsprite")) {
                this.spriteLayer.removeSprite(Integer.parseInt(cmd[1]));
            } else if (cmd[0].equals("control")) {
                this.spriteLayer.getSprite(Integer.parseInt(cmd[1])).setController(resources.getController(cmd[2]));
            } else if (cmd[0].equals("msprite")) {
                int id = Integer.parseInt(cmd[1]);
                int mapX = Integer.parseInt(cmd[2]);
                int mapY = Integer.parseInt(cmd[3]);
                byte moveMode = (byte) Integer.parseInt(cmd[4]);
                this.spriteLayer.getSprite(id).moveTo(mapX, mapY, moveMode);
            } else if (cmd[0].equals("aplayer")) {
                int pid = Integer.parseInt(cmd[1]);
                // Adds the player only when the id is in neither list.
                if (indexOfPlayer(this.activePlayers, pid) < 0 && indexOfPlayer(this.benchPlayers, pid) < 0) {
                    this.activePlayers.addElement(new Player(pid, false));
                }
            } else if (cmd[0].equals("dplayer")) {
                int pid = Integer.parseInt(cmd[1]);
                int idx = indexOfPlayer(this.activePlayers, pid);
                if (idx >= 0) {
                    this.activePlayers.removeElementAt(idx);
                }
            } else if (cmd[0].equals("fplayer")) {
                int pid = Integer.parseInt(cmd[1]);
                int idx = indexOfPlayer(this.activePlayers, pid);
                if (idx >= 0) {
                    // Moves the Player object itself to the bench, so its stats and equipment
                    // travel with it.
                    this.benchPlayers.addElement(this.activePlayers.elementAt(idx));
                    this.activePlayers.removeElementAt(idx);
                }
            } else if (cmd[0].equals("jplayer")) {
                int pid = Integer.parseInt(cmd[1]);
                int idx = indexOfPlayer(this.benchPlayers, pid);
                if (idx >= 0) {
                    this.activePlayers.addElement(this.benchPlayers.elementAt(idx));
                    this.benchPlayers.removeElementAt(idx);
                }
            } else if (cmd[0].equals("sanimation")) {
                Animation anim = resources.getAnimation(cmd[1]);
                if (anim != null) {
                    this.spriteLayer.getSprite(0).setAnimation(anim);
                    this.animName = cmd[1];
                }
            } else if (cmd[0].equals("splayer")) {
                this.spriteName = "sprite_" + cmd[1];
                this.spriteLayer.setPlayerImage(this.spriteName);
            } else if (cmd[0].equals("state")) {
                this.applyState(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]));
            } else if (cmd[0].equals("stage")) {
                this.activateScene(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]));
            } else if (cmd[0].equals("scene")) {
                this.loadScene(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]),
                        Integer.parseInt(cmd[3]), Integer.parseInt(cmd[4]));
            } else if (cmd[0].equals("black")) {
                this.blackFrames = Integer.parseInt(cmd[1]);
                this.blackText = cmd;
                this.lockCount++;
                this.fadeCount++;
                return;
            } else if (cmd[0].equals("shop")) {
                this.openShop(cmd);
                return;
            } else if (cmd[0].equals("magic")) {
                this.setPlayerSlot(Integer.parseInt(cmd[2]), cmd[1].equals("1"), Integer.parseInt(cmd[3]));
            } else if (cmd[0].equals("equip")) {
                int pid = Integer.parseInt(cmd[1]);
                int playerIdx = indexOfPlayer(this.activePlayers, pid);
                if (playerIdx == -1) continue;
                Player player = (Player) this.activePlayers.elementAt(playerIdx);
                Item item = resources.getItem(Integer.parseInt(cmd[2]));
                // A fourth field other than 1 means unequip, which happens only if that item is
                // the one in slot type - 10. With no fourth field, or with 1, the item is
                // equipped.
                if (cmd.length >= 4 && !cmd[3].equals("1")) {
                    if (player.equipment[item.type - 10] == item.id) {
                        player.equip(item, false);
                    }
                } else {
                    player.equip(item, true);
                }
            } else if (cmd[0].equals("psound")) {
                SoundPlayer.getInstance().play(cmd[1], Integer.parseInt(cmd[2]));
            } else if (cmd[0].equals("ssound")) {
                SoundPlayer.getInstance().stop();
            } else if (cmd[0].equals("fadeout")) {
                this.lockCount++;
                this.fadeCount++;
                this.fadeState = 1;
                return;
            } else if (cmd[0].equals("fadein")) {
                this.lockCount++;
                this.fadeCount++;
                this.fadeState = -1;
                return;
            } else if (cmd[0].equals("in")) {
                this.fadeState = 0;
            } else if (cmd[0].equals("csound")) {
                SoundPlayer.getInstance().setVolume(Integer.parseInt(cmd[1]));
            } else if (cmd[0].equals("mark")) {
                int mid = Integer.parseInt(cmd[1]);
                if (cmd.length == 5) {
                    int cx = Integer.parseInt(cmd[2]);
                    int cy = Integer.parseInt(cmd[3]);
                    int ctime = Integer.parseInt(cmd[4]);
                    // Stored as four consecutive Integers, so marks are found by stepping the
                    // index by 4.
                    this.marks.addElement(new Integer(mid));
                    this.marks.addElement(new Integer(cx));
                    this.marks.addElement(new Integer(cy));
                    this.marks.addElement(new Integer(ctime));
                } else {
                    for (int i = 0; i < this.marks.size(); i += 4) {
                        Integer n = (Integer) this.marks.elementAt(i);
                        if (n.intValue() == mid) {
                            // Removing at the same index four times drops the whole group, because
                            // each removal shifts the rest down.
                            for (int j = 0; j < 4; j++) {
                                this.marks.removeElementAt(i);
                            }
                            break;
                        }
                    }
                }
            } else if (cmd[0].equals("delay")) {
                this.delayFrames = Integer.parseInt(cmd[1]);
                return;
            } else if (cmd[0].equals("show")) {
                this.spriteLayer.getSprite(Integer.parseInt(cmd[1])).visible = cmd[2].equals("1");
            } else if (cmd[0].equals("flash")) {
                this.flashFrames = Integer.parseInt(cmd[1]);
                this.flashRed = Integer.parseInt(cmd[2]);
                this.flashGreen = Integer.parseInt(cmd[3]);
                this.flashBlue = Integer.parseInt(cmd[4]);
            } else if (cmd[0].equals("film")) {
                this.filmOn = cmd[1].equals("1");
            } else if (cmd[0].equals("movie")) {
                this.movieOn = cmd[1].equals("1");
            } else if (cmd[0].endsWith("levelup")) {
                this.levelUp(cmd[1].equals("1"));
                return;
            } else if (cmd[0].endsWith("push")) {
                Sprite player = this.spriteLayer.getSprite(0);
                Sprite target = this.spriteLayer.getSprite(Integer.parseInt(cmd[1]));
                int targetX = target.tileX;
                int targetY = target.tileY;
                if (player.tileX < targetX) {
                    targetX += 1;
                } else if (player.tileX > targetX) {
                    targetX -= 1;
                } else if (player.tileY < targetY) {
                    targetY += 1;
                } else if (player.tileY > targetY) {
                    targetY -= 1;
                }
                if (Storage.canMove(target, targetX, targetY)) {
                    target.moveTo(targetX, targetY, target.moveMode);
                }
            } else if (cmd[0].equals("mask")) {
                this.maskRadius = Integer.parseInt(cmd[1]);
                // A radius of 0 hides the mask; any other value shows it.
                this.showMask = this.maskRadius != 0;
            } else if (cmd[0].equals("image")) {
                // image with no arguments unloads the current image. With a path and x and y
                // offsets, it loads that image and makes it current, unloading the old one first.
                if (cmd.length == 1) {
                    if (this.imageName != null) {
                        resources.unloadImage(this.imageName);
                        this.imageName = null;
                    }
                } else {
                    if (this.imageName != null) {
                        resources.unloadImage(this.imageName);
                    }
                    resources.loadImage(cmd[1], cmd[1]);
                    this.imageName = cmd[1];
                    this.imageX = Integer.parseInt(cmd[2]);
                    this.imageY = Integer.parseInt(cmd[3]);
                }
            } else if (cmd[0].equals("payment")) {
                // An argument of 1 in cmd[1] also adds the service id to the stored verify count
                // on success.
                this.checkLicense(Integer.parseInt(cmd[1]) == 1,
                        Integer.parseInt(cmd[2]), Integer.parseInt(cmd[3]));
            } else if (cmd[0].equals("amission")) {
                // Keeps missions sorted by descending id. An equal id updates state and text in
                // place; otherwise the new mission goes before the first one with a smaller id, or
                // at the end. Ids 9, 5, 2 plus a new 4 give 9, 5, 4, 2.
                Mission incoming = new Mission(Integer.parseInt(cmd[1]), cmd[2]);
                int i;
                for (i = 0; i < this.missions.size(); i++) {
                    Mission existing = (Mission) this.missions.elementAt(i);
                    if (incoming.id == existing.id) {
                        existing.state = incoming.state;
                        existing.text = incoming.text;
                        break;
                    }
                    if (incoming.id > existing.id) {
                        this.missions.insertElementAt(incoming, i);
                        break;
                    }
                }
                // Only true when the loop finished without finding a place; after an update or an
                // insert, i is below the size.
                if (i == this.missions.size()) {
                    this.missions.addElement(incoming);
                }
            } else if (cmd[0].equals("smission")) {
                int mid = Integer.parseInt(cmd[1]);
                int statusVal = Integer.parseInt(cmd[2]);
                for (int i = 0; i < this.missions.size(); i++) {
                    Mission m = (Mission) this.missions.elementAt(i);
                    if (m.id == mid) {
                        m.state = statusVal;
                    }
                }
            } else if (cmd[0].equals("asave")) {
                // Slot 1 with no stream means a full save to the record store; a null result is
                // replaced by a success notice.
                String result = this.writeSave(1, null);
                if (result == null) result = "存档成功";
                this.showMessage(-1, 0, result, null, true);
                return;
            } else if (cmd[0].equals("nofight")) {
                this.noFight = true;
            } else if (cmd[0].equals("psave")) {
                this.saveGame();
            } else if (cmd[0].equals("pload")) {
                this.loadGame();
            } else if (cmd[0].equals("reset")) {
                this.host.reset();
                return;
            } else if (cmd[0].equals("init")) {
                // Queued by the constructor; loads resources and shows the first scene.
                this.loadResources();
                return;
            }
        }
    }

    /**
     * Stores whether LicenseChecker.pay succeeded. When it did and update is set, it adds
     * serviceId to verifyCount and writes the count back to the member store under verify.
     */
    private void checkLicense(boolean update, int serviceId, int amount) {
        this.licensed = LicenseChecker.pay(serviceId, amount);
        if (this.licensed && update) {
            this.verifyCount += serviceId;
            Storage.setValue("verify", this.verifyCount);
        }
    }

    /**
     * Switches the active scene. The loading indicator follows the target's showsLoading, the
     * current scene is deactivated with the new variant, and the target gets its variant before
     * setActive so the value is already set while it activates. Slot 0 of scriptValues is cleared
     * on every switch.
     */
    public final void activateScene(int sceneId, int variant) {
        this.setBusy(this.scenes[sceneId].showsLoading, 0);
        this.scriptValues[0] = null;
        if (this.activeScene != -1) {
            this.scenes[this.activeScene].setActive(false, variant);
        }
        this.scenes[sceneId].variant = variant;
        this.scenes[sceneId].setActive(true, variant);
        this.activeScene = sceneId;
        Memory.flush();
        this.setBusy(false, 0);
    }

    /**
     * Adds or removes a skill id in a party member's skills array, where 0 marks a free slot.
     * Adding an id that is already present does nothing, and when no slot holds 0 the id is not
     * added. Removing clears the first matching slot. Players outside the active party are
     * ignored.
     */
    public final void setPlayerSlot(int playerId, boolean add, int itemId) {
        int idx = indexOfPlayer(this.activePlayers, playerId);
        if (idx == -1) return;
        Player player = (Player) this.activePlayers.elementAt(idx);
        if (add) {
            int existing = indexOfShort(player.skills, itemId);
            if (existing >= 0) return;
            int freeSlot = indexOfShort(player.skills, 0);
            if (freeSlot >= 0) {
                player.skills[freeSlot] = (short) itemId;
            }
        } else {
            int slot = indexOfShort(player.skills, itemId);
            if (slot >= 0) {
                player.skills[slot] = 0;
            }
        }
    }

    private static int indexOfShort(short[] arr, int val) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == val) return i;
        }
        return -1;
    }

    /**
     * Fields: 1 and 2 are fightX and fightY, 3 the arena, 4 the enemy count n, then n enemy ids
     * from index 5, then an optional order string. Active players join first, then the enemy
     * Players. For fight 3 4 a 2 7 8 the enemies are 7 and 8 and there are no orders; an element
     * at index 7 would be read as the orders. The command waits 16 frames and shows scene 3.
     */
    private void startFight(String[] args) {
        this.fightX = Integer.parseInt(args[1]);
        this.fightY = Integer.parseInt(args[2]);
        this.fightScene.arena = args[3];
        for (int i = 0; i < this.activePlayers.size(); i++) {
            this.fightScene.addFighter((Player) this.activePlayers.elementAt(i));
        }
        int enemyCount = Integer.parseInt(args[4]);
        for (int i = 0; i < enemyCount; i++) {
            this.fightScene.addFighter(new Player(Integer.parseInt(args[5 + i]), true));
        }
        if (args.length > 5 + enemyCount) {
            // The order string is split on '&' and '@'; the first part lists ally orders and an
            // optional second part lists enemy orders.
            Object[] obj = Storage.split(args[5 + enemyCount], '&', '@');
            String[] allyOrders = (String[]) obj[0];
            for (int i = 0; i < allyOrders.length; i++) {
                this.fightScene.allyOrders.add(allyOrders[i]);
            }
            if (obj.length > 1) {
                String[] enemyOrders = (String[]) obj[1];
                for (int i = 0; i < enemyOrders.length; i++) {
                    this.fightScene.enemyOrders.add(enemyOrders[i]);
                }
            }
        }
        this.delayFrames = 16;
        this.activateScene(3, 0);
    }

    /**
     * args[1] of 0 turns buying on, with price level args[2] and goods ids from index 3. Any other
     * value turns buying off at price level 1. The shop is then shown as scene 2.
     */
    private void openShop(String[] args) {
        if (Integer.parseInt(args[1]) == 0) {
            this.shopScene.buying = true;
            this.shopScene.priceLevel = Integer.parseInt(args[2]);
            int[] items = new int[args.length - 3];
            for (int i = 3; i < args.length; i++) {
                items[i - 3] = Integer.parseInt(args[i]);
            }
            this.shopScene.goods = items;
        } else {
            this.shopScene.buying = false;
            this.shopScene.priceLevel = 1;
        }
        this.activateScene(2, 0);
    }

    /**
     * Sets stats 3 and 5 for every active player. A value of 0 or more is written directly, -1
     * copies column 3 of stat 2 or stat 4 respectively, and other negative values leave the stat
     * alone. Setting hp either way clears fainted.
     */
    private void applyState(int hp, int mp) {
        for (int i = 0; i < this.activePlayers.size(); i++) {
            Player player = (Player) this.activePlayers.elementAt(i);
            if (hp >= 0) {
                player.setStat(3, 0, hp, true);
                player.fainted = false;
            }
            if (hp == -1) {
                player.setStat(3, 0, player.getStat(2, 3), true);
                player.fainted = false;
            }
            if (mp >= 0) {
                player.setStat(5, 0, mp, true);
            }
            if (mp == -1) {
                player.setStat(5, 0, player.getStat(4, 3), true);
            }
        }
    }

    /**
     * Fields: 1 direction, 2 x, 3 y, 4 image suffix, 5 frame x, 6 frame y. The sprite has an empty
     * name and the still controller.
     */
    private void addSimpleSprite(String[] params) {
        int direction = Integer.parseInt(params[1]);
        String name = "";
        int gridX = Integer.parseInt(params[2]);
        int gridY = Integer.parseInt(params[3]);
        Animation animation = resources.getAnimation("1*1*1");
        String appearanceKey = "sprite_" + params[4];
        StillAnimation animControl = resources.getController("still");
        // The image key is recorded in spriteImages as well as loaded from the sprite archive.
        this.spriteLayer.spriteImages.addElement(appearanceKey);
        resources.loadImage("/sprite.bin", appearanceKey, 1);

        Sprite sprite = new Sprite(direction, name, gridX, gridY,
                (byte) 0, (byte) 0, (byte) 0, (byte) 1,
                animation, appearanceKey, animControl, null, (byte) 0, null);
        // Binds the sprite to the layer's current map width, height and data, so it takes the map
        // that is loaded at this moment.
        sprite.bindMap(this.spriteLayer.mapWidth, this.spriteLayer.mapHeight, this.spriteLayer.mapData);
        sprite.frameX = (short) Integer.parseInt(params[5]);
        sprite.frameY = (short) Integer.parseInt(params[6]);

        this.spriteLayer.addSprite(sprite);
    }

    /**
     * Full form of csprite. Fields: 1 direction, 2 name, 3 and 4 tile x and y, 5 to 8 movement,
     * event type, search range and solid, 9 animation key, 10 image suffix, 11 controller key, 12
     * serial slot, 13 draw style, 14 action-table slot, and 15 and 16 two numbers passed to
     * loadImage. Slots 12 and 14 index scriptValues, so cserial and caction must fill them first.
     * Nothing is created unless the strings[3] comparison holds.
     */
    private void addSprite(String[] params) {
        if (checkSeed3 != hashString(strings[3]) - frameClock) {
            return;
        }
        int direction = Integer.parseInt(params[1]);
        String name = params[2];
        int gridX = Integer.parseInt(params[3]);
        int gridY = Integer.parseInt(params[4]);
        byte movementType = (byte) Integer.parseInt(params[5]);
        byte eventType = (byte) Integer.parseInt(params[6]);
        byte searchRange = (byte) Integer.parseInt(params[7]);
        byte solid = (byte) Integer.parseInt(params[8]);
        Animation animation = resources.getAnimation(params[9]);
        String appearanceKey = "sprite_" + params[10];
        StillAnimation animControl = resources.getController(params[11]);
        ScriptStack serial = (ScriptStack) this.scriptValues[Integer.parseInt(params[12])];
        byte drawStyle = (byte) Integer.parseInt(params[13]);
        Object[] actionTable = (Object[]) this.scriptValues[Integer.parseInt(params[14])];
        this.spriteLayer.spriteImages.addElement(appearanceKey);
        resources.loadImage("/sprite.bin", appearanceKey, Integer.parseInt(params[15]), Integer.parseInt(params[16]));
        Sprite sprite = new Sprite(direction, name, gridX, gridY,
                movementType, eventType, searchRange, solid,
                animation, appearanceKey, animControl, serial, drawStyle, actionTable);
        sprite.bindMap(this.spriteLayer.mapWidth, this.spriteLayer.mapHeight, this.spriteLayer.mapData);
        this.spriteLayer.addSprite(sprite);
    }

    /**
     * Opens the message box with the speaker taken from the name of sprite spriteIdx, or no
     * speaker for a negative index. The canvas stays marked busy until update recomputes busy from
     * lockCount.
     */
    public final void showMessage(int spriteIdx, int textType, String text, String choices, boolean info) {
        String speaker = null;
        if (spriteIdx >= 0) {
            speaker = this.spriteLayer.getSprite(spriteIdx).name;
        }
        this.messageBox.show(speaker, textType, text, choices, info);
        this.busy = true;
    }

    /**
     * Writes game state in the fixed order readSave mirrors: both player lists, then for a full
     * save the flags, items, money, animation and sprite names, mode, missions and five position
     * ints. slot -1 stops after players, items and money. With out null, it checks saveAllowed and
     * noSaveTiles, writes record slot and updates the time record; with out given, it writes only
     * to that stream. Returns null on success or a message string.
     */
    private String writeSave(int slot, DataOutputStream out) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(10240);
        Sprite mainSprite = spriteLayer.getSprite(0);

        DataOutputStream writer;
        if (out != null) {
            writer = out;
        } else {
            if (!this.spriteLayer.saveAllowed) {
                return "此场景不能";
            }
            // noSaveTiles holds x, y pairs; standing on the tile of any pair blocks saving.
            for (int i = 0; i < this.spriteLayer.noSaveTiles.length / 2; i++) {
                if (mainSprite.tileX == this.spriteLayer.noSaveTiles[i * 2] &&
                    mainSprite.tileY == this.spriteLayer.noSaveTiles[i * 2 + 1]) {
                    return "此位置不能";
                }
            }
            writer = new DataOutputStream(byteOut);
        }

        try {
            Vector[] playerLists = new Vector[]{this.activePlayers, this.benchPlayers};
            for (int i = 0; i < playerLists.length; i++) {
                writer.writeInt(playerLists[i].size());
                for (int j = 0; j < playerLists[i].size(); j++) {
                    Player p = (Player) playerLists[i].elementAt(j);
                    writer.writeInt(p.id);
                    p.write(writer);
                }
            }
            // Party-only form used by saveGame; flags, missions and position are left out.
            if (slot == -1) {
                resources.writeItems(writer);
                writer.writeInt(this.money);
                return null;
            }
            // The flag says whether an outside stream is in use, matching the argument readSave
            // passes to readFlags.
            resources.writeFlags(writer, out != null);
            resources.writeItems(writer);
            writer.writeInt(this.money);
            writer.writeUTF(this.animName);
            writer.writeUTF(this.spriteName);
            writer.writeByte(this.mode);
            writer.writeInt(this.missions.size());
            for (int i = 0; i < this.missions.size(); i++) {
                Mission m = (Mission) this.missions.elementAt(i);
                m.write(writer);
            }
            // These five ints are read back in order into savedSceneId through savedSceneState.
            writer.writeInt(this.spriteLayer.sceneId);
            writer.writeInt(mainSprite.tileX);
            writer.writeInt(mainSprite.tileY);
            writer.writeInt(mainSprite.direction);
            writer.writeInt(this.spriteLayer.sceneState);

            if (out != null) {
                return null;
            }
            byte[] data = byteOut.toByteArray();
            boolean ok = Storage.writeRecord("record" + slot, data, data.length);
            this.writeTimestamps(slot);
            resources.afterSave();
            if (ok) {
                return null;
            }
            return "文件错误";
        } catch (Exception e) {
            return "存档失败";
        }
    }

    /**
     * Reads data in writeSave's order from in, or from record slot when in is null, emptying each
     * player list before refilling it. slot -1 reads only players, items and money. A full read
     * from the record store then shows the map layer, loads the saved scene at the saved tile and
     * direction, and restores sceneState and that slot's play time. Returns null on success or a
     * message string; after a failure, the lists may already be partly replaced.
     */
    public final String readSave(int slot, DataInputStream in) {
        try {
            DataInputStream reader = null;
            if (in != null) {
                reader = in;
            } else {
                byte[] data = Storage.readRecord("record" + slot);
                if (data == null || data.length < 1) {
                    return "无效存档";
                }
                reader = new DataInputStream(new ByteArrayInputStream(data));
            }
            Vector[] playerLists = new Vector[]{this.activePlayers, this.benchPlayers};
            for (int i = 0; i < playerLists.length; i++) {
                int count = reader.readInt();
                playerLists[i].removeAllElements();
                for (int j = 0; j < count; j++) {
                    Player p = new Player(reader.readInt(), false);
                    p.read(reader);
                    playerLists[i].addElement(p);
                }
            }
            if (slot != -1) {
                resources.readFlags(reader, in != null);
                resources.readItems(reader, in != null);
                this.money = reader.readInt();
                this.animName = reader.readUTF();
                this.spriteName = reader.readUTF();
                this.mode = reader.readByte();
                this.missions = new Vector();
                int count = reader.readInt();
                for (int i = 0; i < count; i++) {
                    Mission m = new Mission(0, null);
                    m.read(reader);
                    this.missions.addElement(m);
                }
                this.savedSceneId = reader.readInt();
                this.savedTileX = reader.readInt();
                this.savedTileY = reader.readInt();
                this.savedDirection = reader.readInt();
                this.savedSceneState = reader.readInt();
                if (in == null) {
                    // Order: show the map layer, load the scene, then apply the saved sceneState
                    // and play time.
                    this.activateScene(4, 0);
                    this.loadScene(this.savedSceneId, this.savedTileX, this.savedTileY, this.savedDirection);
                    this.spriteLayer.sceneState = this.savedSceneState;
                    this.readTimestamps(slot);
                }
                return null;
            }
            resources.readItems(reader, in != null);
            this.money = reader.readInt();
            return null;
        } catch (Exception e) {
            return "读档失败";
        }
    }

    /**
     * Stores the current play time under slot, records slot in element 0 as the last one used, and
     * writes all four longs to the time record as absolute values. A stream error leaves the
     * record holding only the longs written before it.
     */
    private void writeTimestamps(int slot) {
        this.timestamps[slot] = Storage.playTime();
        this.timestamps[0] = slot;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        try {
            for (int i = 0; i < this.timestamps.length; i++) {
                this.timestamps[i] = Math.abs(this.timestamps[i]);
                out.writeLong(this.timestamps[i]);
            }
        } catch (Exception e) {
        }
        byte[] data = byteOut.toByteArray();
        Storage.writeRecord("time", data, data.length);
    }

    /**
     * Loads the four longs from the time record when it exists; a short or unreadable record
     * resets play time to 0. For a slot above 0, it restores that slot's play time.
     */
    private void readTimestamps(int slot) {
        byte[] data = Storage.readRecord("time");
        if (data != null) {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteIn);
            try {
                for (int i = 0; i < this.timestamps.length; i++) {
                    this.timestamps[i] = in.readLong();
                }
            } catch (Exception e) {
                Storage.setPlayTime(0L);
            }
            if (slot > 0) {
                Storage.setPlayTime(this.timestamps[slot]);
            }
        }
    }

    /**
     * Starts at most one sprite action per frame, because scriptRunning stays set until the next
     * update. kind is narrowed to a byte, so 200 becomes -56. Sprites with no actions are ignored.
     */
    public final void triggerSpriteEvent(int spriteId, int kind) {
        if (!this.scriptRunning) {
            this.scriptRunning = true;
            Sprite sprite = this.spriteLayer.getSprite(spriteId);
            int actionIdx = (byte) kind;
            if (sprite.actions != null && sprite.actions.length > 0) {
                sprite.runAction(actionIdx);
            }
        }
    }

    public final void resumeSprites() {
        this.spriteLayer.resume();
    }

    /**
     * Queues the script at scriptIdx of sprite spriteId and runs the interpreter at once. Returns
     * true if any command other than end or a false if was processed.
     */
    public final boolean runScriptAt(int spriteId, int scriptIdx) {
        this.pushArgs(this.spriteLayer.scriptAt(spriteId, scriptIdx), false);
        this.scriptYielded = false;
        this.runScript();
        return this.scriptYielded;
    }

    public final int getPlayerDistanceLeft() {
        return this.spriteLayer.getSprite(0).distanceLeft;
    }

    public final void updateSprites() {
        // Returns without checking encounters unless the strings[18] comparison holds, and skips
        // them after a nofight command until the next loadScene.
        if (checkSeed18 != hashString(strings[18]) - frameClock) {
            return;
        }
        if (!noFight) {
            this.spriteLayer.checkEncounter();
        }
    }

    /**
     * Per-frame step, where order matters: busy is refreshed from lockCount, the delay counts
     * down, and only then does the interpreter run, and only if nothing is locked or delaying. A
     * delay of n set during one update therefore resumes the script on the n-th update after it.
     */
    public final void update() {
        this.busy = this.lockCount > 0;

        if (this.delayFrames > 0) {
            this.delayFrames--;
        }

        this.scriptRunning = false;
        if (!this.busy && this.delayFrames == 0 && this.scriptStack.count > 0) {
            this.runScript();
        }

        // Acts on changes only: the sprite layer is stopped once when fades begin and restarted
        // once when the last one ends.
        if (this.fadeCount > 0 && !this.fadeActive) {
            this.spriteLayer.setRunning(false);
            this.fadeActive = true;
        }

        if (this.fadeCount == 0 && this.fadeActive) {
            this.spriteLayer.setRunning(true);
            this.fadeActive = false;
        }

        // Every active scene is updated in index order, so the sprite layer at index 4 updates
        // last.
        for (int i = 0; i < this.scenes.length; i++) {
            if (this.scenes[i] != null && this.scenes[i].active) {
                this.scenes[i].update();
            }
        }

        this.messageBox.update();
    }

    /**
     * Draws the active scenes, then overlays in this order: colour flash, film bars, movie bars,
     * sight mask, message box, black text screen, and the column fades on top. It also advances
     * the frame counters for flash, film, black screen and fades, so their timings assume one call
     * per frame. The screen is taken as 240 by 320 pixels.
     */
    public final void paintGame(Graphics g) {
        for (int i = 0; i < this.scenes.length; i++) {
            if (this.scenes[i] != null && this.scenes[i].active) {
                this.scenes[i].paint(g);
            }
        }

        g.setClip(0, 0, 240, 320);

        if (this.flashFrames > 0) {
            this.flashFrames--;
            g.setColor(this.flashRed, this.flashGreen, this.flashBlue);
            g.fillRect(0, 0, 240, 320);
        }

        if (this.filmOn) {
            this.filmPhase++;
        } else {
            this.filmPhase--;
        }
        // Storage.clamp bounds filmPhase using 7. The bars grow 3 pixels per step, so phase 7
        // gives 21-pixel bars.
        this.filmPhase = Storage.clamp(this.filmPhase, 7);

        if (this.filmPhase > 0 && this.activeScene == 4) {
            int size = this.filmPhase * 3;
            g.setColor(0);
            g.fillRect(0, 0, 240, size);
            g.fillRect(0, 320 - size, 240, size);
        }

        // Movie mode leaves a 96-pixel band visible, from y 112 to 208.
        if (this.movieOn && this.activeScene == 4) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 112);
            g.fillRect(0, 208, 240, 112);
        }

        if (this.showMask && this.activeScene == 4) {
            g.setColor(0);
            Sprite mainSprite = this.spriteLayer.getSprite(0);
            // Centre of the player's 16-pixel tile in screen space: sprite pixel position plus
            // view offset plus 8.
            int cx = mainSprite.pixelX + this.spriteLayer.viewX + 8;
            int cy = mainSprite.pixelY + this.spriteLayer.viewY + 8;
            // Radius in pixels; 6 tiles give 96.
            int radius = this.maskRadius * 16;
            int top = cy - radius;
            int topMin = Math.min(0, top);
            int left = cx - radius;
            int leftMin = Math.min(0, left);
            int right = cx + radius;
            int rightMax = Math.max(240, right);
            int bottom = cy + radius;
            int bottomMax = Math.max(320, bottom);

            // These fills blacken the area outside the square around the centre, and the four mask
            // frames then round off its corners.
            g.fillRect(leftMin, topMin, left - leftMin, 320);
            g.fillRect(right, topMin, rightMax - right, 320);
            g.fillRect(0, topMin, 240, top);
            g.fillRect(0, bottom, 240, bottomMax);

            Image2 maskImg = resources.getImage("mask");
            maskImg.drawFrame(g, 0, left, top);
            maskImg.drawFrame(g, 1, right - 16, top);
            maskImg.drawFrame(g, 2, left, bottom - 16);
            maskImg.drawFrame(g, 3, right - 16, bottom - 16);

            g.setClip(0, 0, 240, 320);
        }

        this.messageBox.paint(g);

        if (this.blackFrames > 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (this.imageName != null) {
                Image2 img = resources.getImage(this.imageName);
                int px = (240 - img.getWidth()) / 2;
                int py = (320 - img.getHeight()) / 2;
                img.draw(g, px + this.imageX, py + this.imageY);
            }
            g.setColor(0xFFFFFF);
            // Lines from index 2 of the black command are centred across the screen. The block
            // height counts 19 pixels per line, while the lines are drawn 21 pixels apart.
            int blockHeight = 19 * (this.blackText.length - 2);
            for (int i = 2; i < this.blackText.length; i++) {
                Storage.drawText(this.blackText[i], 999, 0, 0, g,
                        (240 - Storage.textWidth(this.blackText[i])) / 2,
                        (320 - blockHeight) / 2 + (i - 2) * 21 - 3);
            }
            // When the count runs out, the lock and fade taken by the black command are released.
            this.blackFrames--;
            if (this.blackFrames <= 0) {
                this.lockCount--;
                this.fadeCount--;
                this.blackText = null;
            }
        }

        if (this.fadeState > 0) {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            // Fade out: 16 columns, each 16 pixels wide, fill from the left 4 pixels per frame,
            // with column i starting i frames later. At fadeState 5, column 0 is 16 pixels, column
            // 3 is 8, column 4 is 4 and column 5 is empty. The lock is released at 17, but
            // positive values keep drawing black until a later command resets fadeState.
            for (int i = 0; i < 16; i++) {
                int x = i * 16;
                int fadePos = (this.fadeState - i) * 4;
                if (fadePos > 16) fadePos = 16;
                if (fadePos > 0) {
                    g.fillRect(x, 0, fadePos, 320);
                }
            }
            this.fadeState++;
            if (this.fadeState == 17) {
                this.lockCount--;
                this.fadeCount--;
            }
        }

        if (this.fadeState < 0) {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            // Fade in: each column's black part, anchored at the column's right edge, narrows 4
            // pixels per frame, with column i starting i frames later. At -17 the fade ends,
            // fadeState returns to 0 and the lock is released.
            for (int i = 0; i < 16; i++) {
                int x = (i + 1) * 16;
                int fadePos = (-this.fadeState - i) * 4;
                if (fadePos > 16) fadePos = 16;
                if (fadePos < 0) fadePos = 0;
                fadePos = 16 - fadePos;
                if (fadePos > 0) {
                    g.fillRect(x - fadePos, 0, fadePos, 320);
                }
            }
            this.fadeState--;
            if (this.fadeState == -17) {
                this.fadeState = 0;
                this.lockCount--;
                this.fadeCount--;
            }
        }
    }

    /**
     * Raises every active player one level when their table has that level. GameData.levelTable[id
     * - 1] starts with its first level, then holds 8 values per level, written to stats 1, 2, 4,
     * 6, 7, 8, 12 and 10. A table starting at level 1 with 81 entries covers levels 1 to 10, and
     * going to level 3 reads from offset 17. Stats 3 and 5 are then refilled, and the skills
     * listed for the new level are added.
     */
    private void levelUp(boolean showLevelPopup) {
        Vector levelMessages = new Vector();
        int level;
        int[] expTbl;
        int maxLevel;
        int offset;

        for (int i = 0; i < this.activePlayers.size(); i++) {
            Player player = (Player) this.activePlayers.elementAt(i);
            level = player.getStat(0, 0) + 1;
            expTbl = GameData.levelTable[player.id - 1];
            offset = (level - expTbl[0]) * 8 + 1;
            maxLevel = expTbl[0] + (expTbl.length - 1) / 8 - 1;
            System.out.println(level + "," + maxLevel + "," + (expTbl.length - 1) + "," + offset);
            if (level > maxLevel) continue;
            player.setStat(0, 0, level, true);
            player.setStat(1, 0, expTbl[offset], true);
            player.setStat(2, 0, expTbl[offset + 1], false);
            player.setStat(4, 0, expTbl[offset + 2], false);
            player.setStat(6, 0, expTbl[offset + 3], false);
            player.setStat(7, 0, expTbl[offset + 4], false);
            player.setStat(8, 0, expTbl[offset + 5], false);
            player.setStat(12, 0, expTbl[offset + 6], false);
            player.setStat(10, 0, expTbl[offset + 7], false);
            for (int j = 2; j < player.stats.length; j++) {
                // Column 3 = (column 0 + column 1) * column 2 / 100; for example, 50 and 10 at 120
                // give 72.
                player.stats[j][3] = (player.stats[j][0] + player.stats[j][1]) * player.stats[j][2] / 100;
            }
            player.setStat(3, 0, player.getStat(2, 3), true);
            player.setStat(5, 0, player.getStat(4, 3), true);
            player.fainted = false;

            levelMessages.addElement(new String[]{"info", player.name + "(等级提升"});
            // Each skillTable row is a pair of a level and an item id.
            short[] skillTable = GameData.skillTable[player.id];
            int newLevel = player.getStat(0, 0);
            for (int j = 0; j < skillTable.length; j += 2) {
                if (skillTable[j] != newLevel) continue;
                Item skill = resources.getItem(skillTable[j + 1]);
                this.setPlayerSlot(player.id, true, skill.id);
                levelMessages.addElement(new String[]{"info", "习得(" + skill.name});
            }
        }

        // Messages are pushed from last to first with preserve set. Each goes ahead of what is
        // already queued, so they end up in list order ahead of the rest of the script.
        if (showLevelPopup) {
            for (int i = levelMessages.size() - 1; i >= 0; i--) {
                this.pushArgs((String[]) levelMessages.elementAt(i), true);
            }
        }
    }

    /**
     * Refills every active player, then writes a fixed header string plus the party, items and
     * money (writeSave with slot -1) to the shared save record. A failure at any stage queues a
     * failure notice ahead of the script rather than returning it.
     */
    private void saveGame() {
        if (checkSeed14 != hashString(strings[14]) - frameClock) {
            return;
        }
        this.applyState(-1, -1);
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(10240);
        DataOutputStream out = new DataOutputStream(byteOut);
        try {
            out.writeUTF("幻想战国延续存档");
            String error = this.writeSave(-1, out);
            if (error != null) {
                throw new RuntimeException();
            }
            byte[] data = byteOut.toByteArray();
            if (!Storage.writeSharedRecord("save", data, data.length, true)) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
            this.pushArgs(new String[]{"info", "存档失败"}, true);
        }
    }

    /**
     * Reads the shared record under two fixed names, the second built from GameData.version minus
     * one. It skips the header string and restores party, items and money. Every exception is
     * caught and ignored, leaving whatever readSave had already replaced.
     */
    private void loadGame() {
        try {
            byte[] data = Storage.readSharedRecord("save", "简乐互动",
                    "幻想战国" + (Integer.parseInt(GameData.version) - 1));
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteIn);
            in.readUTF();
            String error = this.readSave(-1, in);
            if (error != null) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
        }
    }

    public final boolean hasFile(String path) {
        return this.host.hasFile(path);
    }

    /**
     * Loads scene sceneId from the scene archive into the sprite layer at tile x, y facing
     * direction, and queues the scene's enter script ahead of the current queue. It then resets
     * per-scene state: fights are allowed again and marks are cleared. fadeState 64 makes
     * paintGame cover the screen black every frame until a fadein or in command changes it.
     */
    private void loadScene(int sceneId, int x, int y, int direction) {
        this.setBusy(true, 0);
        this.scriptValues[0] = null;
        Storage.loadChunk("/scene.bin", sceneId);
        this.spriteLayer.load(Storage.chunk, sceneId, x, y, direction);
        // Clearing fadeActive makes the next update call setRunning(false) again if a fade is
        // still counted.
        this.fadeActive = false;
        if (this.spriteLayer.enterScript != null) {
            this.pushArgs(this.spriteLayer.enterScript, true);
        }
        Storage.freeChunk();
        System.gc();
        Memory.flush();
        this.setBusy(false, 0);
        this.fadeState = 64;
        this.noFight = false;
        this.marks.removeAllElements();
    }

    /**
     * Folds the default-charset bytes of s from last to first: start at 147, then each step
     * multiplies by 147 and XORs the signed byte, wrapping in 32 bits. For the single byte 1: 147
     * * 147 = 21609, and XOR 1 gives 21608.
     */
    private static final int hashString(String s)
    {
        byte[] bytes = s.getBytes();
        int result = 147;
        try
        {
            for (int i = bytes.length; i > 0;)
            {
                i--;
                result = result * 147 ^ bytes[i];
            }
        }
        catch (Exception e) {}
        return result;
    }

    /**
     * Returns wall-clock milliseconds once startup has finished, and 0 before that.
     */
    public static long currentTime()
    {
        if (startedCount >= 1)
        {
            return System.currentTimeMillis();
        }
        else
        {
            return 0L;
        }
    }

    /**
     * Returns null before startup ends. With a caller class, it resolves path relative to that
     * class. Otherwise it adds a leading slash if one is missing and looks the path up from the
     * root through the String class.
     */
    public static InputStream getResource(Class caller, String path)
    {
        if (startedCount >= 1)
        {
            if (caller != null)
            {
                return caller.getResourceAsStream(path);
            }
            else
            {
                if (!path.startsWith("/"))
                {
                    path = new StringBuffer().append("/").append(path).toString();
                }
                return "".getClass().getResourceAsStream(path);
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Each char becomes (c - 1) XOR its index, since subtraction binds tighter than XOR; the key
     * grows by one per character.
     */
    private String decodeString(String encoded)
    {
        char[] buf = new char[encoded.length()];
        encoded.getChars(0, encoded.length(), buf, 0);
        int key = 0;
        int n = 0;
        while (n < buf.length)
        {
            buf[n] = (char) (buf[n] - 1 ^ key);
            n++;
            key++;
        }
        return new String(buf);
    }

    private void incStarted()
    {
        startedCount++;
    }

    /**
     * Builds a 16-byte key from the first 8 bytes of each of two decoded strings and decrypts
     * resourceData with decryptData; any exception yields null.
     */
    private byte[] decryptResource()
    {
        byte[] result;
        try
        {
            byte[] compositeKey = new byte[16];
            System.arraycopy(decodeString("e677g5hf").getBytes(), 0, compositeKey, 0, 8);
            System.arraycopy(decodeString("ech52a?e").getBytes(), 0, compositeKey, 8, 8);
            result = decryptData(compositeKey, resourceData);
        }
        catch (Exception ex)
        {
            result = null;
        }
        return result;
    }

    /**
     * Decrypts resourceData, fills strings with the decimal text of twenty big-endian ints from
     * its first 80 bytes, and builds splashImage from the rest. On any failure, including a null
     * result from decryptResource, the MIDlet is told to destroy itself.
     */
    private void loadDataTables()
    {
        try
        {
            resourceData = decryptResource();
            int idx = 0;
            for (int j = 0; j < strings.length; j++)
            {
                // Uses the same big-endian read as readInt; bytes 0 0 1 2 give the text 258.
                strings[j] = new StringBuffer().append("").append((resourceData[idx] & 255) << 24 | (resourceData[idx + 1] & 255) << 16 | (resourceData[idx + 2] & 255) << 8 | resourceData[idx + 3] & 255).toString();
                idx += 4;
            }
            splashImage = Image.createImage(resourceData, 80, resourceData.length - 80);
            // The plain bytes are dropped once the image is built.
            resourceData = null;
            if (splashImage == null)
            {
                midlet.notifyDestroyed();
            }
        }
        catch (Exception ex)
        {
            resourceData = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws black copies offset 1 px up, left, right and down, then white on top, giving an
     * outlined caption.
     */
    private static final void drawOutlined(Graphics g, String s, int x, int y)
    {
        g.setColor(0);
        g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Hands control to the game by calling prepareStart and then startGame on the MIDlet, which
     * must be a GameMIDlet.
     */
    public void startMidlet()
            throws Exception
    {
        ((GameMIDlet) midlet).prepareStart();
        ((GameMIDlet) midlet).startGame();
    }

    private void noop()
    {
    }

    /**
     * Splash constructor: sets 64 ms frames and a 2048 ms limit, resets the static clock, decrypts
     * the tables, and makes this canvas current in full-screen mode. startX is not used.
     * startSplash starts the frame loop.
     */
    public GameCanvas(MIDlet app, int startX)
    {
        super();
        frameRate = 64;
        frameLimit = 2048L;
        frameClock = 0L;
        midlet = app;
        loadDataTables();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Repaints the splash about every frameRate ms while the canvas is shown, adding frameRate to
     * frameClock per frame however long the frame took. When the clock reaches frameLimit, it
     * marks startup as done and starts the game, ignoring any exception from that call.
     */
    public void run()
    {
        // The clock advances only while the canvas is shown.
        while (frameClock < frameLimit)
            if (isShown())
            {
                long startTime = System.currentTimeMillis();
                noop();
                repaint();
                // serviceRepaints waits for paint, which decodes one string per frame; with 32
                // frames, all 20 strings are decoded before startup ends.
                serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - startTime);
                if (elapsed < frameRate)
                {
                    try
                    {
                        Thread.sleep(frameRate - elapsed);
                    }
                    catch (Exception ex) { }
                    frameClock += frameRate;
                }
                else
                {
                    frameClock += frameRate;
                }
            }
        incStarted();
        try
        {
            startMidlet();
        }
        catch (Exception e) {
        }
    }

    /**
     * Runs the splash loop on a new thread.
     */
    public void startSplash()
    {
        (new Thread(this)).start();
    }

    /**
     * Until startup ends it decodes one entry of strings per call and draws the splash, the image
     * centred on the screen.
     */
    public void paint(Graphics g)
    {
        if (startedCount < 1)
        {
            if (stringsDecoded < 20)
            {
                // The checkSeed comparisons see decoded text for an entry only after this call has
                // reached it, so all twenty are decoded only after twenty paints.
                strings[stringsDecoded] = decodeString(strings[stringsDecoded]);
                stringsDecoded++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if (splashImage != null)
            {
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            // Drawn at (2, 2) with a black outline.
            drawOutlined(g, new String(titleChars), 2, 2);
            return;
        }
    }

    /**
     * True when the strings[4] comparison does not match, the opposite of the test the guarded
     * methods make; isCheckFourAgain makes the same test.
     */
    public static boolean isCheckFour()
    {
        return checkSeed4 != hashString(strings[4]) - frameClock;
    }

    public static boolean isCheckFive()
    {
        return checkSeed5 != hashString(strings[5]) - frameClock;
    }

    public static boolean isCheckFourAgain()
    {
        return checkSeed4 != hashString(strings[4]) - frameClock;
    }

    /**
     * Returns null when nothing is current or startup has not finished; otherwise it looks up the
     * current displayable again and returns it.
     */
    public static Displayable getCurrentDisplayable()
    {
        Displayable curr = Display.getDisplay(midlet).getCurrent();
        if (curr == null)
        {
            return null;
        }
        else
        {
            if (startedCount < 1)
            {
                return null;
            }
            else
            {
                return Display.getDisplay(midlet).getCurrent();
            }
        }
    }
}
