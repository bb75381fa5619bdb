package com.valberio.pbxiop2;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.PBXIOP.ClientBindRangeHelper;
import org.omg.PortableInterceptor.PolicyFactory;

/**
 * Makes the policy whose type ClientAddressPolicyImpl.policy_type reports.
 */
public class PBXIOPPolicyFactory
    extends LocalObject
    implements PolicyFactory
{
    /**
     * Public constructor for constructing the PolicyFactory
     */
    public PBXIOPPolicyFactory()
    {
    }

    /**
     * Use this method to create ClientAddressPolicy objects from an Any holding a
     * ClientBindRange.
     */
    public Policy create_policy(int type, Any val) throws PolicyError
    {
        // Only this one policy type is accepted; any other raises PolicyError.
        if (type != 1329809675)
        {
            throw new PolicyError();
        }

        // The type is checked before the Any is read. A wrong type is refused even with a null
        // Any, which RulesTest relies on.
        return new ClientAddressPolicyImpl(ClientBindRangeHelper.extract(val));
    }
}
