// Stand-in for OpenIAB's IabException (not served by any registry): thrown by the synchronous
// inventory query.
package b.a.a.a.b;

public class c extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message; OpenIAB's IabException carries an IabResult.
     */
    public c(String message)
    {
        super(message);
    }
}
