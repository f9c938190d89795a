// Stand-in for OpenIAB's SkuManager (not served by any registry): keeps the SKU mappings the
// program declares; the stand-in store reads none of them.
package b.a.a;

import java.util.HashMap;
import java.util.Map;

public class aq
{
    private static final aq INSTANCE = new aq();

    /** store name to (SKU to the store's own SKU) */
    private final Map<String, Map<String, String>> mStoreSkus = new HashMap<String, Map<String, String>>();

    private aq()
    {
    }

    /** @return the single instance */
    public static aq a()
    {
        return INSTANCE;
    }

    /** Maps sku to storeSku in the store named storeName. */
    public synchronized aq a(String sku, String storeName, String storeSku)
    {
        Map<String, String> skus = this.mStoreSkus.get(storeName);
        if (skus == null)
        {
            skus = new HashMap<String, String>();
            this.mStoreSkus.put(storeName, skus);
        }
        // A repeated mapping simply overwrites, without the argument checks that OpenIAB's
        // SkuManager makes.
        skus.put(sku, storeSku);
        return this;
    }
}
