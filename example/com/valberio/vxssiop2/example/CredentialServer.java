/*
 * Serves one object through a dynamic servant. Every operation on it answers, as a string, a
 * credential that the server interceptor left in VxSSIOPCurrent for the current request. plugin()
 * gives the ORB properties that this server and the example client share. main adds the extension
 * name the listener needs, activates the servant on the root POA and writes its reference to the
 * given file, where the client reads it.
 */
package com.valberio.vxssiop2.example;

import java.io.FileWriter;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ServerRequest;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.VxSSIOP.Current;
import org.omg.VxSSIOP.CurrentHelper;
import org.omg.VxSSIOP.CurrentPackage.NoContext;

/**
 * Example server: publishes one object over VxSSIOP that answers the caller's credentials.
 * Usage: CredentialServer <ior file>
 */
public class CredentialServer
    extends DynamicImplementation
{
    private ORB orb;
    private Current current;

    public CredentialServer(ORB orb, Current current)
    {
        this.orb = orb;
        this.current = current;
    }

    /**
     * The ORB properties that load the plug-in.
     */
    public static Properties plugin()
    {
        Properties props = new Properties();
        props.setProperty("jacorb.transport.factories", "com.valberio.vxssiop2.VxSSIOPFactories");
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.com.valberio.vxssiop2.VxSSIOPInitializer", "");
        props.setProperty("vxssiop.support_vxss", "on");
        // The listener publishes this host in the profile instead of looking up the local host
        // name.
        props.setProperty("pbxiop.host", "localhost");
        return props;
    }

    /**
     * Operations "peer" and "originator" answer the credential the server interceptor left in
     * VxSSIOPCurrent for this request.
     */
    public void invoke(ServerRequest request)
    {
        String answer;
        try
        {
            // Any operation other than "peer", including an unknown one, is answered with the
            // originator credential.
            byte[] cred = request.operation().equals("peer") ?
                current.get_peer_credential() : current.get_originator_credential();
            answer = new String(cred);
        }
        catch (NoContext nc)
        {
            // NoContext comes when the Current has no credential for this request; the answer is
            // then this fixed text.
            answer = "<none>";
        }
        // The empty argument list is set before the result, as the dynamic skeleton interface
        // requires.
        request.arguments(orb.create_list(0));
        Any result = orb.create_any();
        result.insert_string(answer);
        request.set_result(result);
    }

    public String[] _all_interfaces(POA poa, byte[] oid)
    {
        return new String[] { "IDL:example/Credentials:1.0" };
    }

    public static void main(String[] args) throws Exception
    {
        Properties props = plugin();
        // VxSSIOPListener reads this attribute with no default, so without it configuring the
        // listener throws ConfigurationException.
        props.setProperty("pbxiop.serviceid", "example");
        ORB orb = ORB.init(args, props);
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        Current current = CurrentHelper.narrow(orb.resolve_initial_references("VxSSIOPCurrent"));

        org.omg.CORBA.Object obj = poa.servant_to_reference(new CredentialServer(orb, current));
        FileWriter out = new FileWriter(args[0]);
        out.write(orb.object_to_string(obj));
        out.close();
        orb.run();
    }
}
