// Stand-in for OpenIAB's QueryInventoryFinishedListener (not served by any registry).
package b.a.a.a.b;

public interface j
{
    void onQueryInventoryFinished(k result, l inventory);
}
