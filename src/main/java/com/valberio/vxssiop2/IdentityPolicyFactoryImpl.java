/*
 * Builds identity policy objects for the ORB. At construction it looks up the VxSSIOP factories
 * and keeps their VxSS_Info, which it then passes to every policy it creates.
 */
package com.valberio.vxssiop2;

import org.jacorb.orb.ORB;
import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.VxSSIOP.IdentityPolicyValueHelper;

public class IdentityPolicyFactoryImpl
    extends LocalObject
    implements PolicyFactory
{
    /**
     * Stays null if the factory lookup at construction fails or finds nothing.
     */
    VxSS_Info vxss_info = null;
    /**
     * Public constructor for constructing the PolicyFactory
     */
    public IdentityPolicyFactoryImpl(ORB orb)
    {
        try {
            // Any failure, including a failed cast, is swallowed, so the factory still builds
            // policies with a null vxss_info.
            VxSSIOPFactories vf = (VxSSIOPFactories)orb.getTransportManager().getFactories(1329809665);
            if (vf != null) {
                vxss_info = vf.get_vxss_info();
            }
        }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * Use this method to create Identity Policy objects
     */
    public Policy create_policy(int type, Any val) throws PolicyError
    {
        // Only this one policy type is accepted; any other type raises PolicyError.
        if (type != 1329809673)
        {
            throw new PolicyError();
        }

        // Every policy created receives this same vxss_info reference.
        return new IdentityPolicyImpl(IdentityPolicyValueHelper.extract(val), vxss_info);
    }

}
