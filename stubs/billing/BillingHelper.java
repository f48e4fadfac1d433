// Stand-in for the store's billing service: the store "connects" at once and every purchase
// answers unpaid, unless a test made that product paid with setPaidForTest. Nothing is fetched
// from a network.
package billing;

import android.app.Activity;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

import ads.banner.Purchase;
import common.ProductIds;

public class BillingHelper {
    private static final Set<String> paidForTest = new HashSet<>();

    private final ProductIds products;
    private final BillingListener listener;
    private boolean connected;

    private BillingHelper(BillingBuilder builder) {
        products = builder.products;
        listener = builder.listener;
    }

    /** Only tests call this: makes later purchases of sku answer paid. */
    public static void setPaidForTest(String sku) {
        synchronized (paidForTest) {
            paidForTest.add(sku);
        }
    }

    private static boolean isPaid(String sku) {
        synchronized (paidForTest) {
            return paidForTest.contains(sku);
        }
    }

    public void connect() {
        connected = true;
        if (listener != null) listener.onSetupFinished(true);
    }

    public void disconnect() {
        connected = false;
    }

    /** Clears the per-connection state only. */
    public void reset() {
        connected = false;
    }

    public void launchPurchaseFlow(Activity activity) {
        if (listener == null) return;
        listener.onConnecting();
        String sku = products.getPremiumId();
        listener.onPurchaseFinished(sku, isPaid(sku));
    }

    /** No store activity runs here, so there is no result to handle. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class BillingBuilder {
        private final ProductIds products;
        private BillingListener listener;

        public BillingBuilder(Activity activity, ProductIds products) {
            this.products = products;
        }

        public BillingBuilder setListener(BillingListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingHelper build() {
            return new BillingHelper(this);
        }
    }

    public interface BillingListener {
        void onSetupFinished(boolean success);

        void onPurchaseFinished(String sku, boolean success);

        void onPurchased(Purchase purchase);

        void onConnecting();
    }
}
