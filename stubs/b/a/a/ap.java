// Stand-in for OpenIAB's Options.Builder (not served by any registry): keeps the options the
// program sets; the stand-in store reads none of them.
package b.a.a;

import java.util.HashMap;
import java.util.Map;

public class ap
{
    private int                 mFirstMode  = 0;
    private int                 mSecondMode = 0;
    private Map<String, String> mStoreKeys  = new HashMap<String, String>();

    public ap a(int mode)
    {
        this.mFirstMode = mode;
        return this;
    }

    public ap b(int mode)
    {
        this.mSecondMode = mode;
        return this;
    }

    /** @param storeKeys store name to the store's public key */
    public ap a(Map<String, String> storeKeys)
    {
        // Replaces any keys set earlier, whereas OpenIAB's Options.Builder adds to those already
        // set.
        this.mStoreKeys = new HashMap<String, String>(storeKeys);
        return this;
    }

    /** Builds the options: the callers never name their type, so they are a copy of this builder. */
    public ap a()
    {
        ap options = new ap();
        options.mFirstMode  = this.mFirstMode;
        options.mSecondMode = this.mSecondMode;
        options.mStoreKeys  = new HashMap<String, String>(this.mStoreKeys);
        return options;
    }
}
