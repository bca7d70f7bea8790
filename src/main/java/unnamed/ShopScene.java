package unnamed;

public final class ShopScene extends SceneBase {

    public boolean buying;
    public int priceLevel;
    public int[] goods;

    public ShopScene(GameCanvas canvas) {
        super(canvas);
    }
}
