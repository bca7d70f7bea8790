/*
 * Splits a condition at its first operator character and looks up the left-hand name in the
 * canvas, the item counts, the event flags or the missions.
 */
package unnamed;

/**
 * Evaluates the if command's condition: NAME OP NUMBER, OP one of = ! (not equal) < >.
 */
public final class RandomSource {

    private GameCanvas canvas;

    public RandomSource(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public boolean evaluate(String cond) {
        int at = 0;
        // The name is everything before the first of =!<>, and the number is everything after that
        // single character. For example, "money>100" gives at 5, the money value and 100.
        while ("=!<>".indexOf(cond.charAt(at)) < 0) {
            at++;
        }
        int actual = this.valueOf(cond.substring(0, at));
        int value = Integer.parseInt(cond.substring(at + 1));
        switch (cond.charAt(at)) {
            case '=':
                return actual == value;
            case '!':
                return actual != value;
            case '<':
                return actual < value;
            default:
                return actual > value;
        }
    }

    private int valueOf(String name) {
        if (name.equals("random")) {
            return this.canvas.randomValue;
        } else if (name.equals("money")) {
            return this.canvas.money;
        } else if (name.equals("paid")) {
            return this.canvas.licensed ? 1 : 0;
        } else if (name.equals("verify")) {
            return this.canvas.verifyCount;
        }
        // Dotted names read a table entry: "item.3" is that item's count and "event.2" is 1 or 0.
        // Any other prefix reads the mission with that id, or -1 if there is none.
        int dot = name.indexOf('.');
        int n = Integer.parseInt(name.substring(dot + 1));
        name = name.substring(0, dot);
        if (name.equals("item")) {
            return GameCanvas.resources.getItem(n).count;
        } else if (name.equals("event")) {
            return GameCanvas.resources.eventFlags[n] ? 1 : 0;
        }
        for (int i = 0; i < this.canvas.missions.size(); i++) {
            Mission m = (Mission) this.canvas.missions.elementAt(i);
            if (m.id == n) {
                return m.state;
            }
        }
        return -1;
    }
}
