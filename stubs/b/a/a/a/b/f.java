// Stand-in for OpenIAB's OnIabPurchaseFinishedListener (not served by any registry).
package b.a.a.a.b;

public interface f
{
    /** info is null when the purchase failed. */
    void onIabPurchaseFinished(k result, m info);
}
