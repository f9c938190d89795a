// Stand-in for OpenIAB's SkuDetails (not served by any registry): the price of one item.
package b.a.a.a.b;

public class o
{
    private final String mPrice;
    private final String mJson;

    /**
     * Takes the price as given; OpenIAB's SkuDetails reads it from the JSON.
     */
    public o(String price, String json)
    {
        this.mPrice = price;
        this.mJson  = json;
    }

    /** @return the price as shown to the user, e.g. "$0.99" */
    public String b()
    {
        return this.mPrice;
    }

    /** @return the item's JSON (productId, price, price_amount_micros, price_currency_code) */
    public String c()
    {
        return this.mJson;
    }

    @Override
    public String toString()
    {
        return "SkuDetails: " + this.mJson;
    }
}
