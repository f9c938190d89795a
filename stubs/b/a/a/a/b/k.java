// Stand-in for OpenIAB's IabResult (not served by any registry): a response code and a message.
package b.a.a.a.b;

public class k
{
    /** Response codes the stand-in store answers with (Play billing's numbers). */
    public static final int OK                  = 0;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_ALREADY_OWNED  = 7;
    public static final int ITEM_NOT_OWNED      = 8;

    private final int    mResponse;
    private final String mMessage;

    public k(int response, String message)
    {
        this.mResponse = response;
        this.mMessage  = message;
    }

    /** @return the response code */
    public int a()
    {
        return this.mResponse;
    }

    /** @return true when the response code is OK */
    public boolean c()
    {
        return this.mResponse == OK;
    }

    /** @return true when the response code is not OK */
    public boolean d()
    {
        return !this.c();
    }

    @Override
    public String toString()
    {
        // Shows the bare number, e.g. "(response: 3)", where OpenIAB's IabResult shows the code's
        // description.
        return "IabResult: " + this.mMessage + " (response: " + this.mResponse + ")";
    }
}
