package com.valberio.pbxiop2;

import org.jacorb.orb.etf.FactoriesBase;
import org.omg.ETF.Profile;

/**
 * Factories of the PBXIOP protocol. It serves no corbaloc scheme of its own: subclasses such as
 * VxSSIOPFactories add the connections, listeners and schemes they carry.
 */
public class PBXIOPFactories extends FactoriesBase
{
    public int profile_tag()
    {
        // Must match PBXIOPProfile.tag() so that profiles of this tag reach these factories.
        return 1329809665;
    }

    /**
     * Answers null, so that JacORB asks the next factories for this corbaloc.
     */
    public Profile decode_corbaloc(String corbaloc)
    {
        return null;
    }
}
