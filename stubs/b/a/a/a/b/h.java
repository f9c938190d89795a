// Stand-in for OpenIAB's OnConsumeFinishedListener (not served by any registry).
package b.a.a.a.b;

public interface h
{
    void onConsumeFinished(m purchase, k result);
}
