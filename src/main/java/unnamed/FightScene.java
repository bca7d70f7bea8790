/*
 * Runs a fight that plays itself on the fight slot. setActive(true) resets the counters and loads
 * the arena image, addFighter fills the list, update resolves one action every sixth call, and
 * paint draws the enemies in a row with the allies' panel below them. The fighter list and both
 * order stacks are shared by these methods until setActive(false) empties them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Slot 3, the fight. It plays by itself: every few updates the next living fighter (in the order
 * added, allies first) acts on the first living fighter of the other side, with its side's next
 * order (a skill item id) when its mp allows, else a plain attack. Holds a lock while open.
 */
public final class FightScene extends SceneBase {

    public String arena;
    public ScriptStack allyOrders = new ScriptStack(8);
    public ScriptStack enemyOrders = new ScriptStack(8);
    private Vector fighters = new Vector();
    private int tick;
    private int turn;
    private String text = "";

    public FightScene(GameCanvas canvas) {
        super(canvas);
    }

    public void addFighter(Player player) {
        this.fighters.addElement(player);
    }

    /** Opening takes the lock and loads the arena image; closing gives it back and clears the fight. */
    public void setActive(boolean on, int variant) {
        // The lock moves only when the state flips, so opening twice takes it once and closing
        // twice gives back nothing extra.
        if (on != this.active) {
            this.canvas.lockCount += on ? 1 : -1;
        }
        super.setActive(on, variant);
        String path = "/arena/" + this.arena + ".png";
        if (on) {
            this.tick = 0;
            this.turn = 0;
            this.text = "";
            if (this.canvas.hasFile(path)) {
                GameCanvas.resources.loadImage(path, "arena");
            }
        } else {
            this.fighters.removeAllElements();
            this.allyOrders.clear();
            this.enemyOrders.clear();
            GameCanvas.resources.unloadImage("arena");
        }
    }

    private Player first(boolean enemy) {
        for (int i = 0; i < this.fighters.size(); i++) {
            Player p = (Player) this.fighters.elementAt(i);
            if (p.enemy == enemy && !p.fainted) {
                return p;
            }
        }
        return null;
    }

    /** Damage: skill power + magic, or attack, less half the target's defense; at least 1. */
    public void update() {
        // With the pre-increment, actions fall on calls 6, 12, 18 and so on.
        if (++this.tick % 6 != 0) {
            return;
        }
        // Allies are checked first, so if both sides are down it counts as a loss and goes to slot
        // 4.
        if (this.first(true) == null) {
            this.canvas.activateScene(4, 0);
            return;
        }
        if (this.first(false) == null) {
            // The flag is cleared directly instead of through setActive, so this branch leaves the
            // lock count and fighter list as they are.
            this.active = false;
            this.canvas.host.reset();
            return;
        }
        Player actor = null;
        // Turns go round the list by index with modulo, skipping fainted fighters: with 3 fighters
        // and turn 4, index 1 acts. The loop ends because both sides still have a living fighter.
        while (actor == null || actor.fainted) {
            actor = (Player) this.fighters.elementAt(this.turn++ % this.fighters.size());
        }
        Player target = this.first(!actor.enemy);
        // next() is called for every action, even when the skill then can't be paid for in mp.
        String order = (String) (actor.enemy ? this.enemyOrders : this.allyOrders).next();
        Item skill = order == null ? null : GameCanvas.resources.getItem(Integer.parseInt(order));
        int damage = actor.getStat(6, 3);
        String how = "攻击";
        // The cost b is checked against mp in effect, and the new mp is written to both the base
        // and effect columns.
        if (skill != null && actor.getStat(5, 3) >= skill.b) {
            actor.setStat(5, 0, actor.getStat(5, 3) - skill.b, true);
            damage = skill.a + actor.getStat(8, 3);
            how = "使用" + skill.name;
        }
        // With attack 12 against defense 6 this gives 12 - 3 = 9. A skill of power 20 with magic 8
        // against defense 7 gives 28 - 3 = 25. Attack 12 against defense 30 gives -3, which is
        // raised to 1.
        damage = Math.max(1, damage - target.getStat(7, 3) / 2);
        int hp = Math.max(0, target.getStat(3, 3) - damage);
        target.setStat(3, 0, hp, true);
        target.fainted = hp == 0;
        this.text = actor.name + how + "，" + target.name + "受到" + damage + "点伤害" + (hp == 0 ? "，倒下了" : "");
    }

    public void paint(Graphics g) {
        Image2 image = GameCanvas.resources.getImage("arena");
        g.setColor(0x5a8040);
        // The whole screen is filled first, so the green shows when there is no arena image.
        g.fillRect(0, 0, 240, 320);
        if (image != null) {
            image.draw(g, 0, 0);
        }
        int enemies = 0;
        int allies = 0;
        for (int i = 0; i < this.fighters.size(); i++) {
            allies += ((Player) this.fighters.elementAt(i)).enemy ? 0 : 1;
        }
        // The panel grows 20 px per ally above a 48 px base. With 2 allies it starts at 232, and
        // the rows are drawn at 278 and 298 because y grows before each one.
        int y = 320 - 20 * allies - 48;
        g.setColor(0x202040);
        g.fillRect(0, y, 240, 320 - y);
        g.setColor(0xffffff);
        // This draws the action text at most 2 lines deep, in the form MessageBox uses for its
        // page and line count.
        Storage.drawText(this.text, 232, 0, 2, g, 4, y + 2);
        for (int i = 0; i < this.fighters.size(); i++) {
            Player p = (Player) this.fighters.elementAt(i);
            if (p.enemy) {
                // Slots are counted for fainted enemies too, so the others keep their places 56 px
                // apart.
                int x = this.canvas.fightX + 56 * enemies++;
                if (!p.fainted) {
                    g.setColor(0xc03020);
                    g.fillRect(x, this.canvas.fightY, 32, 32);
                    g.setColor(0xffffff);
                    g.drawString(p.name, x, this.canvas.fightY + 34, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                y += 20;
                g.setColor(p.fainted ? 0x808080 : 0xffffff);
                g.drawString(p.name, 4, y + 26, Graphics.TOP | Graphics.LEFT);
                g.drawString("HP " + p.getStat(3, 3) + "/" + p.getStat(2, 3), 80, y + 26, Graphics.TOP | Graphics.LEFT);
                g.drawString("MP " + p.getStat(5, 3) + "/" + p.getStat(4, 3), 166, y + 26, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
