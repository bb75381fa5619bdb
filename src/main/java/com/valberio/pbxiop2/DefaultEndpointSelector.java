package com.valberio.pbxiop2;

import java.util.Iterator;

/**
 * Gives the profile's primary address first, then each of its alternate addresses, then null.
 */
public class DefaultEndpointSelector
    implements EndpointSelector
{
    private PBXIOPProfile profile = null;
    private boolean primary_given = false;
    private Iterator alternates = null;

    public DefaultEndpointSelector()
    {
    }

    public void initialize(PBXIOPProfile profile)
    {
        this.profile = profile;
        // Resets the round, so the primary is given again after each initialize.
        primary_given = false;
        alternates = null;
    }

    public PBXIOPAddress selectEndpoint()
    {
        // Before initialize, every call answers null.
        if (profile == null)
        {
            return null;
        }

        if (!primary_given)
        {
            primary_given = true;
            PBXIOPAddress primary = profile.getAddress();
            // A null primary is skipped, and the round goes straight to the alternates.
            if (primary != null)
            {
                return primary;
            }
        }

        // The alternates are read from the profile once per round.
        if (alternates == null)
        {
            // Alternates added to the profile after this read are not seen until the next
            // initialize.
            alternates = profile.getAlternateAddresses().iterator();
        }
        if (alternates.hasNext())
        {
            return (PBXIOPAddress) alternates.next();
        }
        return null;
    }
}
