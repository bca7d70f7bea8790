package unnamed;

public final class Memory {

    /** Frees what is no longer held. */
    public static void flush() {
        System.gc();
    }
}
