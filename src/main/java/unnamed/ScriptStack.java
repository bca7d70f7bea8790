/*
 * A growable circular queue: add writes at (head + count) mod length and next reads at head, so no
 * element ever shifts. When the array is full, add copies the items, oldest first, into 2n+1
 * slots. This also lets capacity 0 grow to 1.
 */
package unnamed;

/**
 * A first-in first-out queue of Objects: the script queue, serial steps and fight orders.
 */
public final class ScriptStack {

    public int count;
    private Object[] items;
    private int head;

    public ScriptStack(int capacity) {
        this.items = new Object[capacity];
    }

    /**
     * The capacity equals the array's length, so these adds never grow it.
     */
    public ScriptStack(Object[] items) {
        this(items.length);
        for (int i = 0; i < items.length; i++) {
            this.add(items[i]);
        }
    }

    public void add(Object item) {
        if (this.count == this.items.length) {
            Object[] bigger = new Object[this.count * 2 + 1];
            for (int i = 0; i < this.count; i++) {
                bigger[i] = this.items[(this.head + i) % this.items.length];
            }
            this.items = bigger;
            this.head = 0;
        }
        this.items[(this.head + this.count) % this.items.length] = item;
        this.count++;
    }

    /** The oldest item, or null when empty. */
    public Object next() {
        if (this.count == 0) {
            return null;
        }
        Object item = this.items[this.head];
        // The slot is cleared so that the queue no longer keeps the object reachable.
        this.items[this.head] = null;
        this.head = (this.head + 1) % this.items.length;
        this.count--;
        return item;
    }

    /**
     * Dequeues until next returns null, which an empty queue returns.
     */
    public void clear() {
        while (this.next() != null) {
        }
    }
}
