// Stand-in for OpenIAB's Purchase (not served by any registry): one owned item.
package b.a.a.a.b;

public class m
{
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mOriginalJson;
    private final String mStoreName;

    /**
     * Takes each field as given, whereas OpenIAB's Purchase reads them from the purchase JSON.
     */
    public m(String orderId, String sku, String developerPayload, String originalJson, String storeName)
    {
        this.mOrderId          = orderId;
        this.mSku              = sku;
        this.mDeveloperPayload = developerPayload;
        this.mOriginalJson     = originalJson;
        this.mStoreName        = storeName;
    }

    /** @return the order id */
    public String b()
    {
        return this.mOrderId;
    }

    /** @return the item's SKU */
    public String d()
    {
        return this.mSku;
    }

    /** @return the developer payload */
    public String e()
    {
        return this.mDeveloperPayload;
    }

    /** @return the purchase JSON as the store gave it */
    public String g()
    {
        return this.mOriginalJson;
    }

    /** @return the name of the store the purchase comes from */
    public String h()
    {
        return this.mStoreName;
    }

    @Override
    public String toString()
    {
        return "Purchase: " + this.mOriginalJson;
    }
}
