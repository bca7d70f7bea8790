/*
 * Once the sprite finishes its tile move and its count runs out, takes the next {dir, count}
 * entry, then tries one step. The count drops only when step succeeds, so a blocked tile is
 * retried on the next update.
 */
package unnamed;

/**
 * Walks the sprite's serial steps, "dir,count" entries, then stands. A blocked step waits.
 */
public final class SerialItem extends StillAnimation {

    public SerialItem(GameCanvas canvas) {
        super(canvas);
    }

    public void update(Sprite sprite) {
        if (sprite.distanceLeft == 0) {
            if (sprite.steps == 0 && sprite.serial != null && sprite.serial.count > 0) {
                // For example, the entry {"2","3"} faces right and walks three tiles.
                String[] entry = (String[]) sprite.serial.next();
                sprite.direction = Integer.parseInt(entry[0]);
                sprite.steps = Integer.parseInt(entry[1]);
            }
            if (sprite.steps > 0 && this.step(sprite)) {
                sprite.steps--;
            }
        }
    }
}
