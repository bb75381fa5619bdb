package com.valberio.pbxiop2;

/**
 * Chooses the endpoints a client tries, in turn, to reach the target of a profile. A class named
 * by vxssiop.client.endpointselector must have a public no-argument constructor.
 */
public interface EndpointSelector
{
    /**
     * Starts a new round of endpoints for this profile.
     */
    void initialize(PBXIOPProfile profile);

    /**
     * Returns the next endpoint to try, or null when none is left.
     */
    PBXIOPAddress selectEndpoint();
}
