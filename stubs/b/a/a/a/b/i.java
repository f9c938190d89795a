// Stand-in for OpenIAB's OnIabSetupFinishedListener (not served by any registry).
package b.a.a.a.b;

public interface i
{
    void onIabSetupFinished(k result);
}
