package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A fighter. stats rows: 0 level, 1 exp to the next level, 2 max hp, 3 hp, 4 max mp, 5 mp,
 * 6 attack, 7 defense, 8 magic, 9-12 others; columns: 0 base, 1 equipment bonus, 2 percent,
 * 3 in effect = (c0 + c1) * c2 / 100.
 */
public final class Player {

    public int id;
    public String name;
    public boolean enemy;
    public boolean fainted;
    public int[][] stats = new int[13][4];
    /** Item ids in 3 slots, 0 empty. */
    public int[] equipment = new int[3];
    /** Skill item ids in 4 slots, 0 free. */
    public short[] skills = new short[4];

    /** Name and starting stats from the property line of id. */
    public Player(int id, boolean enemy) {
        this.id = id;
        this.enemy = enemy;
        String[] property = GameCanvas.resources.getProperty(id);
        this.name = property[1];
        int[] rows = {0, 2, 4, 6, 7, 8};
        for (int i = 0; i < this.stats.length; i++) {
            this.stats[i][2] = 100;
        }
        for (int i = 0; i < rows.length; i++) {
            this.setStat(rows[i], 0, Integer.parseInt(property[i + 2]), true);
        }
        this.setStat(3, 0, this.getStat(2, 3), true);
        this.setStat(5, 0, this.getStat(4, 3), true);
    }

    public int getStat(int row, int col) {
        return this.stats[row][col];
    }

    /** Sets that column, and column 3 too when both. */
    public void setStat(int row, int col, int v, boolean both) {
        this.stats[row][col] = v;
        if (both) {
            this.stats[row][3] = v;
        }
    }

    /** Puts the item in slot type - 10, or empties it, moving its bonus in or out of column 1. */
    public void equip(Item item, boolean on) {
        int slot = item.type - 10;
        if (this.equipment[slot] != 0) {
            this.addBonus(GameCanvas.resources.getItem(this.equipment[slot]), -1);
            this.equipment[slot] = 0;
        }
        if (on) {
            this.equipment[slot] = item.id;
            this.addBonus(item, 1);
        }
    }

    private void addBonus(Item item, int sign) {
        int[] stat = this.stats[item.a];
        stat[1] += sign * item.b;
        stat[3] = (stat[0] + stat[1]) * stat[2] / 100;
    }

    public void write(DataOutputStream out) throws IOException {
        for (int i = 0; i < this.stats.length; i++) {
            for (int j = 0; j < 4; j++) {
                out.writeInt(this.stats[i][j]);
            }
        }
        for (int i = 0; i < this.equipment.length; i++) {
            out.writeInt(this.equipment[i]);
        }
        for (int i = 0; i < this.skills.length; i++) {
            out.writeShort(this.skills[i]);
        }
        out.writeBoolean(this.fainted);
    }

    public void read(DataInputStream in) throws IOException {
        for (int i = 0; i < this.stats.length; i++) {
            for (int j = 0; j < 4; j++) {
                this.stats[i][j] = in.readInt();
            }
        }
        for (int i = 0; i < this.equipment.length; i++) {
            this.equipment[i] = in.readInt();
        }
        for (int i = 0; i < this.skills.length; i++) {
            this.skills[i] = in.readShort();
        }
        this.fainted = in.readBoolean();
    }
}
