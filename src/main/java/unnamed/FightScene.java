package unnamed;

public final class FightScene extends SceneBase {

    public String arena;
    public ScriptStack allyOrders = new ScriptStack(8);
    public ScriptStack enemyOrders = new ScriptStack(8);

    public FightScene(GameCanvas canvas) {
        super(canvas);
    }

    public void addFighter(Player player) {
    }
}
