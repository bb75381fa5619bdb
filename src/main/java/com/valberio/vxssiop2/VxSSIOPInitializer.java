/*
 * Registers the VxSSIOP portable interceptors with the ORB. pre_init creates a VxSSIOPCurrentImpl
 * and registers it as the "VxSSIOPCurrent" initial reference. post_init resolves that object,
 * builds a CDR codec, and gives both to a server interceptor and a client interceptor. It then
 * registers two policy factories.
 */
package com.valberio.vxssiop2;

import com.valberio.pbxiop2.PBXIOPPolicyFactory;

import org.jacorb.orb.ORB;
import org.jacorb.orb.portableInterceptor.ORBInitInfoImpl;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.VxSSIOP.Current;
import org.omg.VxSSIOP.CurrentHelper;

public class VxSSIOPInitializer
    extends org.omg.CORBA.LocalObject
    implements ORBInitializer
{
    public VxSSIOPInitializer() { }

    public void post_init(org.omg.PortableInterceptor.ORBInitInfo info)
    {
        try 
        {       
            // get VxSSIOPCurrent object
            Current current = null;
            // This cast ties the code to JacORB's ORBInitInfoImpl; any other ORBInitInfo fails
            // with ClassCastException.
            ORB orb = ((ORBInitInfoImpl) info).getORB();
            try 
            {
                // If pre_init did not register it, current stays null and both interceptors
                // receive null.
                current = CurrentHelper.narrow(info.resolve_initial_references("VxSSIOPCurrent"));
            } 
            catch(org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName in) 
            {
            }  

            // CDR encapsulation, version 1.0; the same codec is shared by the client and
            // server interceptors.
            Codec c = info.codec_factory().create_codec(new Encoding(ENCODING_CDR_ENCAPS.value,(byte)1,(byte)0));
            // The same current, ORB and codec objects go to both interceptors.
            info.add_server_request_interceptor(new VxSSIOPServerInterceptor(current, orb, c));
            info.add_client_request_interceptor(new VxSSIOPClientInterceptor(current, orb, c));
            // These steps run in order inside one try, so a DuplicateName or UnknownEncoding skips
            // every step after the one that failed.
            info.register_policy_factory (1329809673, new IdentityPolicyFactoryImpl(orb));
            info.register_policy_factory (1329809675, new PBXIOPPolicyFactory()); 
        }
        catch(org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName dne)
        {
            // The failure is only printed, and ORB initialization continues.
            dne.printStackTrace();
        }
        catch(UnknownEncoding ue)
        {
            ue.printStackTrace();
        }
    }

    public void pre_init(org.omg.PortableInterceptor.ORBInitInfo info)
    {
        // create the VxSSIOPCurrent object and register it as an initial reference

        Current current = new VxSSIOPCurrentImpl();

        try
        {
            // Any exception is discarded, including one for a name that is already registered;
            // post_init then resolves whatever object holds the name.
            info.register_initial_reference("VxSSIOPCurrent", current);
        }
        catch(Exception e) {}
    }
}
