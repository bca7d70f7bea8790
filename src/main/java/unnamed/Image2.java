/*
 * Wraps an Image so it can be drawn whole or one frame at a time, with the frame size set at
 * construction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An Image cut into frames of equal size, counted row-major.
 */
public final class Image2 {

    private Image image;
    private int frameWidth;
    private int frameHeight;

    public Image2(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void draw(Graphics g, int x, int y) {
        g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        // The column count comes from the image width. With a 96 px image and 32 px frames there
        // are 3 columns, so frame 4 is read from x 32, y one frame height down.
        int columns = this.image.getWidth() / this.frameWidth;
        g.drawRegion(this.image, frame % columns * this.frameWidth, frame / columns * this.frameHeight,
                this.frameWidth, this.frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * This returns the frame size, not the size of the whole image.
     */
    public int getWidth() {
        return this.frameWidth;
    }

    public int getHeight() {
        return this.frameHeight;
    }
}
