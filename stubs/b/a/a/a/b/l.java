// Stand-in for OpenIAB's Inventory (not served by any registry): the items owned and the prices
// known at the time of a query.
package b.a.a.a.b;

import java.util.HashMap;
import java.util.Map;

public class l
{
    private final Map<String, o> mSkuDetails = new HashMap<String, o>();
    private final Map<String, m> mPurchases  = new HashMap<String, m>();

    public void addSkuDetails(String sku, o details)
    {
        this.mSkuDetails.put(sku, details);
    }

    public void addPurchase(m purchase)
    {
        this.mPurchases.put(purchase.d(), purchase);
    }

    /** @return the details (price) of sku, or null when none are known */
    public o a(String sku)
    {
        return this.mSkuDetails.get(sku);
    }

    /** @return the purchase of sku, or null when it is not owned */
    public m b(String sku)
    {
        return this.mPurchases.get(sku);
    }

    /** @return whether sku is owned */
    public boolean c(String sku)
    {
        return this.mPurchases.containsKey(sku);
    }
}
