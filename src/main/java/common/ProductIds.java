/*
 * Holds the three product ids unchanged. Its constructor is package-private, so code outside this
 * package gets one through AppConfig.getProducts.
 */
package common;

/**
 * The store ids of the app's three ad-removing products.
 */
public final class ProductIds {

    private final String premiumId;
    private final String promoId;
    private final String saleId;

    /**
     * The parameter order premium, promo, sale matters because all three are plain strings and the
     * compiler cannot catch a swap.
     */
    ProductIds(String premiumId, String promoId, String saleId) {
        this.premiumId = premiumId;
        this.promoId = promoId;
        this.saleId = saleId;
    }

    public String getPremiumId() {
        return premiumId;
    }

    public String getPromoId() {
        return promoId;
    }

    public String getSaleId() {
        return saleId;
    }
}
