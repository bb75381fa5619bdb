/*
 * Starts an ORB with the example server's plug-in properties and can give the transport a user
 * identity and an originator credential. It then reads the server's stringified reference from a
 * file and calls the "peer" and "originator" operations through the dynamic invocation interface,
 * printing each answer.
 */
package com.valberio.vxssiop2.example;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.VxSSIOP.CurrentHelper;
import org.omg.VxSSIOP.IdentityPolicyValue;
import org.omg.VxSSIOP.IdentityPolicyValueHelper;
import org.omg.VxSSIOP.ServiceType;

/**
 * Example client: calls the example server as the given user, optionally naming an originator.
 * Usage: CredentialClient <ior file> [user [originator]]
 */
public class CredentialClient
{
    /**
     * args[0] is required. The identity and the originator are set before the reference is
     * resolved, so they are in place before either call.
     */
    public static void main(String[] args) throws Exception
    {
        ORB orb = ORB.init(args, CredentialServer.plugin());

        if (args.length > 1)
        {
            // Creating the policy sets the identity whose credential the transport presents.
            IdentityPolicyValue value = new IdentityPolicyValue
                ("", 0, "", "", args[1], ServiceType.INTEGRITY_AND_CONFIDENTIALITY);
            // As RulesTest shows, the empty broker, domain and domain type strings end up as null,
            // which leaves only the user name set.
            Any any = orb.create_any();
            IdentityPolicyValueHelper.insert(any, value);
            orb.create_policy(1329809673, any);
        }
        if (args.length > 2)
        {
            // The originator credential is the argument's bytes in the platform's default charset.
            CurrentHelper.narrow(orb.resolve_initial_references("VxSSIOPCurrent"))
                .set_originator_credential(args[2].getBytes());
        }

        org.omg.CORBA.Object server = orb.string_to_object
            (new String(Files.readAllBytes(Paths.get(args[0]))));
        System.out.println("peer credential: " + call(orb, server, "peer"));
        System.out.println("originator credential: " + call(orb, server, "originator"));
        orb.shutdown(true);
    }

    public static String call(ORB orb, org.omg.CORBA.Object server, String operation)
    {
        Request request = server._request(operation);
        request.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
        request.invoke();
        // A failure recorded in the request's environment is thrown here, so main stops instead of
        // printing a result.
        if (request.env().exception() != null)
            throw (RuntimeException)request.env().exception();
        return request.return_value().extract_string();
    }
}
