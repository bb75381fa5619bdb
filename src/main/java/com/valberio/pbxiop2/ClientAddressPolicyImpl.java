package com.valberio.pbxiop2;

import org.omg.CORBA.Policy;
import org.omg.PBXIOP.ClientBindRange;
import org.omg.PBXIOP._ClientAddressPolicyLocalBase;

/**
 * Policy holding the local interface address and port range a client binds its connections to.
 */
public class ClientAddressPolicyImpl
    extends
        _ClientAddressPolicyLocalBase
{
    /**
     * copy() shares this range with the copy and does not duplicate it.
     */
    ClientBindRange value;

    public ClientAddressPolicyImpl( ClientBindRange value )
    {
        this.value = value;
    }

    public ClientBindRange value()
    {
        return value;
    }

    public int policy_type()
    {
        // Must equal the type PBXIOPPolicyFactory accepts, or no policy of this kind can be
        // created.
        return 1329809675;
    }

    public Policy copy()
    {
        return new ClientAddressPolicyImpl(value);
    }

    /**
     * Holds nothing to release.
     */
    public void destroy()
    {
    }
}
