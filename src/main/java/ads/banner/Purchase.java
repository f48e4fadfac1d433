package ads.banner;

/**
 * A bought product, by its store id.
 */
public final class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
