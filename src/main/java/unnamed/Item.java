package unnamed;

/**
 * Types: 0 goods, 1 skill (a = power, b = mp cost), 10 and up equipment for slot type - 10
 * (a = stat index, b = bonus).
 */
public final class Item {

    public int id;
    public int type;
    public int price;
    public String name;
    public int count;
    public int a;
    public int b;

    /** Fields: id type price name a b. */
    public Item(String[] fields) {
        this.id = Integer.parseInt(fields[0]);
        this.type = Integer.parseInt(fields[1]);
        this.price = Integer.parseInt(fields[2]);
        this.name = fields[3];
        this.a = Integer.parseInt(fields[4]);
        this.b = Integer.parseInt(fields[5]);
    }
}
