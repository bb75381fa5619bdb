/*
 * Runs the VxSSIOP plug-in end to end with JacORB. A PBXExchange is started once on a free
 * loopback port, and that port goes into pbx.port so every ORB built here can reach it. Each test
 * builds server and client ORBs in this JVM, makes calls through CredentialClient, and checks what
 * comes back: returned identity strings, the effective profiles of IORs, or messages captured from
 * the "vxssiop.connection" logger. ORBs are collected in orbs and shut down after each test, and
 * the captured log is cleared then too. Tests that change pbx.port or os.name put the old value
 * back in a finally block.
 */
package com.valberio.vxssiop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valberio.PBXExchange;
import com.valberio.PBXServerSocket;
import com.valberio.PBXSocket;
import com.valberio.pbxiop2.PBXIOPAddress;
import com.valberio.vxssiop2.example.CredentialClient;
import com.valberio.vxssiop2.example.CredentialServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.jacorb.orb.ParsedIOR;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyManagerHelper;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.SetOverrideType;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.TAG_ALTERNATE_IIOP_ADDRESS;
import org.omg.PBXIOP.ClientBindRange;
import org.omg.PBXIOP.ClientBindRangeHelper;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;
import org.omg.VxSSIOP.Current;
import org.omg.VxSSIOP.CurrentHelper;
import org.omg.VxSSIOP.IdentityPolicyValue;
import org.omg.VxSSIOP.IdentityPolicyValueHelper;
import org.omg.VxSSIOP.ServiceType;

/**
 * The plug-in as JacORB loads it: a server ORB and a client ORB in this JVM, joined through the
 * exchange stand-in started here.
 */
public class VxSSIOPTest
{
    /**
     * Shared by every test. corbaloc() and refusals build addresses from its port.
     */
    static PBXExchange exchange;
    /**
     * The identity a VxSS call is expected to report when the caller sets no other identity: the
     * process user name, "@", and the local host name.
     */
    static String me;
    /**
     * Set to FINE in startExchange so that fine messages reach the capturing handler. The tests
     * look for "SSL service_type" and "SessionId" text among them.
     */
    static final java.util.logging.Logger connection_log =
        java.util.logging.Logger.getLogger("vxssiop.connection");
    /**
     * Holds message text only. Every access synchronizes on the list itself, because publish can
     * run on ORB threads while a test reads it.
     */
    static final List<String> log = new ArrayList<String>();

    /**
     * Every ORB a test creates is added here so that shutdown() can stop it.
     */
    private List<ORB> orbs = new ArrayList<ORB>();

    @BeforeClass
    public static void startExchange() throws Exception
    {
        exchange = PBXExchange.start(0);
        // This must happen before any ORB is built, because PBXServerSocket reads pbx.port in its
        // constructor and otherwise falls back to 1556.
        System.setProperty("pbx.port", String.valueOf(exchange.getPort()));
        me = System.getProperty("user.name") + "@" + InetAddress.getLocalHost().getHostName();
        connection_log.setLevel(Level.FINE);
        // The handler keeps r.getMessage(), which is the raw message without its parameters filled
        // in, so logged() matches against that text.
        connection_log.addHandler(new Handler()
        {
            public void publish(LogRecord r) { synchronized (log) { log.add(r.getMessage()); } }
            public void flush() { }
            public void close() { }
        });
    }

    @AfterClass
    public static void stopExchange() throws Exception
    {
        exchange.close();
    }

    @After
    public void shutdown()
    {
        // shutdown(false) returns without waiting for requests still in progress.
        for (ORB orb : orbs)
            orb.shutdown(false);
        synchronized (log) { log.clear(); }
    }

    /** An ORB with the plug-in, VxSS on, and the given settings (name, value, ...). */
    ORB orb(String... settings)
    {
        // Settings are applied after plugin()'s properties, so a setting replaces any default with
        // the same key. An odd number of settings throws ArrayIndexOutOfBoundsException when it
        // reaches the last name.
        Properties props = CredentialServer.plugin();
        props.setProperty("jacorb.log.default.verbosity", "0");
        for (int i = 0; i < settings.length; i += 2)
            props.setProperty(settings[i], settings[i + 1]);
        // Each call yields a separate ORB, with its own Current and POA.
        ORB orb = ORB.init(new String[0], props);
        orbs.add(orb);
        return orb;
    }

    static Current current(ORB orb) throws Exception
    {
        // This is the Current that the plug-in's initializer registers. Setting an originator
        // credential on a client's Current changes what that client's later calls carry.
        return CurrentHelper.narrow(orb.resolve_initial_references("VxSSIOPCurrent"));
    }

    static org.omg.CORBA.Object serve(ORB orb, Servant servant) throws Exception
    {
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        // A new POA manager starts in the holding state, and requests wait until it is activated.
        poa.the_POAManager().activate();
        return poa.servant_to_reference(servant);
    }

    /** A credential server on a server ORB with the given settings. */
    org.omg.CORBA.Object server(String serviceid, String... settings) throws Exception
    {
        // all starts with pbxiop.serviceid and its value, followed by the caller's pairs. For
        // example, server("hex", "vxssiop.server.supported_options", "1e") gives
        // {"pbxiop.serviceid", "hex", "vxssiop.server.supported_options", "1e"}.
        String[] all = new String[settings.length + 2];
        all[0] = "pbxiop.serviceid";
        all[1] = serviceid;
        System.arraycopy(settings, 0, all, 2, settings.length);
        ORB orb = orb(all);
        return serve(orb, new CredentialServer(orb, current(orb)));
    }

    /** Calls op on the server's object through the client ORB, as the ORB hands it the IOR. */
    static String call(ORB client, org.omg.CORBA.Object server, String op)
    {
        // The server ORB stringifies the reference and the client ORB parses it, so the client
        // works from the IOR as published rather than from the server's local object.
        ORB orb = ((ObjectImpl)server)._orb();
        return CredentialClient.call(client, client.string_to_object(orb.object_to_string(server)), op);
    }

    static ParsedIOR ior(org.omg.CORBA.Object obj)
    {
        // The cast works only for references made by a JacORB ORB.
        return ((org.jacorb.orb.Delegate)((ObjectImpl)obj)._get_delegate()).getParsedIOR();
    }

    static Policy identity(ORB orb, String user, ServiceType type) throws Exception
    {
        Any any = orb.create_any();
        // The first four fields are left empty or zero; only the user and the service type are
        // set.
        IdentityPolicyValueHelper.insert(any, new IdentityPolicyValue("", 0, "", "", user, type));
        return orb.create_policy(1329809673, any);
    }

    /** A free port up to 10000 or so above from, picked at random. */
    static int freePort(int from) throws Exception
    {
        // The search starts at a random port from from to from + 9999 and moves up by one until a
        // bind succeeds. For example, freePort(20000) starts somewhere between 20000 and 29999.
        for (int port = from + (int)(Math.random() * 10000); ; port++)
        {
            try
            {
                // A port counts as free if a ServerSocket can bind it at this moment. It is closed
                // again straight away so the caller can use it.
                new ServerSocket(port).close();
                return port;
            }
            catch (java.io.IOException e)
            {
            }
        }
    }

    static boolean logged(String text)
    {
        synchronized (log)
        {
            // Matches a substring of a message, not the whole message.
            for (String line : log)
                if (line.contains(text))
                    return true;
        }
        return false;
    }

    @Test
    public void plainCall() throws Exception
    {
        org.omg.CORBA.Object server = server("plain", "vxssiop.support_vxss", "off");
        assertEquals("<none>", call(orb("vxssiop.support_vxss", "off"), server, "peer"));

        // The objects of one server share the client's connection, which JacORB keys by profile.
        ORB orb = ((ObjectImpl)server)._orb();
        // A second servant is activated on the same ORB and RootPOA, so both references come from
        // one server.
        org.omg.CORBA.Object other = serve(orb, new CredentialServer(orb, current(orb)));
        assertEquals(ior(server).getEffectiveProfile(), ior(other).getEffectiveProfile());
        // Equal hash codes are checked as well, since connection lookup keyed by profile depends
        // on them.
        assertEquals(ior(server).getEffectiveProfile().hashCode(), ior(other).getEffectiveProfile().hashCode());
    }

    @Test
    public void securedCallPublishesCredentials() throws Exception
    {
        org.omg.CORBA.Object server = server("secured");
        ORB client = orb();
        // With no originator credential set, peer and originator both come back as the calling
        // user.
        assertEquals(me, call(client, server, "peer"));
        assertEquals(me, call(client, server, "originator"));
        // The credential set on the client's Current replaces the originator for later calls from
        // that client.
        current(client).set_originator_credential("boss".getBytes());
        assertEquals("boss", call(client, server, "originator"));

        // on HP-UX the client polls for each reply header; closing it meanwhile must not hang
        final ORB hp = orb("jacorb.vxssiop.sleep_in_available_loop", "0");
        String os = System.getProperty("os.name");
        // The call is made with os.name reporting HP-UX, and the real value is restored in finally
        // so later ORBs read the true name.
        System.setProperty("os.name", "HP-UX");
        try
        {
            assertEquals(me, call(hp, server, "peer"));
        }
        finally
        {
            System.setProperty("os.name", os);
        }
        // Shutdown runs on its own thread with a 10-second join, so a hang fails the assertion
        // instead of blocking the whole run.
        Thread closer = new Thread()
        {
            public void run() { hp.shutdown(false); }
        };
        closer.start();
        closer.join(10000);
        assertTrue("closing the client hung", !closer.isAlive());
    }

    /** A servant that asks a second server, on the thread that serves its own caller. */
    static class Relay
        extends DynamicImplementation
    {
        ORB orb;
        /**
         * A reference already parsed by orb, to which each incoming operation is forwarded.
         */
        org.omg.CORBA.Object next;

        public void invoke(ServerRequest request)
        {
            // DSI requires arguments() before set_result. The empty list declares that the
            // operations take no arguments.
            request.arguments(orb.create_list(0));
            Any result = orb.create_any();
            // The outgoing call is made from inside invoke, so it runs on the request thread that
            // is serving the relay's caller.
            result.insert_string(CredentialClient.call(orb, next, request.operation()));
            request.set_result(result);
        }

        public String[] _all_interfaces(POA poa, byte[] oid)
        {
            // Gives the relay the same repository id as the credential servant, so
            // CredentialClient's calls fit it.
            return new String[] { "IDL:example/Credentials:1.0" };
        }
    }

    @Test
    public void relayPassesTheOriginatorOn() throws Exception
    {
        Relay relay = new Relay();
        relay.orb = orb("pbxiop.serviceid", "relay");
        // The server's reference is passed through string form so that the relay's own ORB parses
        // the IOR for "last".
        relay.next = relay.orb.string_to_object(relay.orb.object_to_string(server("last")));
        org.omg.CORBA.Object first = serve(relay.orb, relay);

        ORB client = orb();
        identity(client, "alice", ServiceType.INTEGRITY_AND_CONFIDENTIALITY);
        String alice = "alice@" + InetAddress.getLocalHost().getHostName();
        // last sees alice as originator, carried over from the first caller's identity policy, but
        // sees me as peer, because the relay process is the one connected to it.
        assertEquals(alice, call(client, first, "originator"));
        assertEquals(me, call(client, first, "peer"));
        current(client).set_originator_credential("boss".getBytes());
        assertEquals("boss", call(client, first, "originator"));
    }

    @Test
    public void identityPolicyChoosesTheUser() throws Exception
    {
        org.omg.CORBA.Object server = server("identity");
        ORB client = orb();
        identity(client, "alice", ServiceType.CREDENTIAL_OPTIONAL);
        assertEquals("alice@" + InetAddress.getLocalHost().getHostName(), call(client, server, "peer"));
    }

    static String corbaloc(org.omg.CORBA.Object server)
    {
        StringBuilder key = new StringBuilder();
        // Each key byte becomes a "%" and two lowercase hex digits. For example, bytes 0x0a and
        // 0xff give "%0a%ff".
        for (byte b : ior(server).get_object_key())
            key.append(String.format("%%%02x", b));
        // The extension in the address is fixed as "corbaloc", so it reaches only a server
        // registered under that service id, as in the test that follows.
        return "corbaloc:vxssiop:localhost:" + exchange.getPort() + ":corbaloc/" + key;
    }

    @Test
    public void corbalocTakesItsVxSSComponentFromTheSettings() throws Exception
    {
        org.omg.CORBA.Object server = server("corbaloc");
        ORB client = orb();
        assertEquals(me, CredentialClient.call(client, client.string_to_object(corbaloc(server)), "peer"));

        // With vxssiop.corbaloc.required_options set to 1, the call through the same corbaloc
        // string is expected to fail with NO_PERMISSION.
        ORB plain = orb("vxssiop.corbaloc.required_options", "1");
        try
        {
            CredentialClient.call(plain, plain.string_to_object(corbaloc(server)), "peer");
            fail("a client that supports no NoProtection called a target that requires it");
        }
        catch (NO_PERMISSION e)
        {
        }
    }

    @Test
    public void failoverToTheAlternateAddress() throws Exception
    {
        VxSSIOPProfile live = (VxSSIOPProfile)ior(server("failover")).getEffectiveProfile();
        VxSSIOPAddress alternate = (VxSSIOPAddress)live.getAddress();
        // The primary address is a freshly picked port where nothing is registered. The live
        // server's address is added only as TAG_ALTERNATE_IIOP_ADDRESS, so the call succeeds only
        // if the client moves to the alternate.
        VxSSIOPProfile profile = new VxSSIOPProfile
            (new PBXIOPAddress("localhost", freePort(20000), "failover"), live.get_object_key());
        // The live profile's first component is copied unchanged under tag 1329809664.
        profile.addComponent(1329809664, live.getComponents().get(0).component_data);
        profile.addComponent(TAG_ALTERNATE_IIOP_ADDRESS.value, alternate.toCDR());

        // With retries at 0, the dead primary address is not tried again before the alternate.
        org.jacorb.orb.ORB client = (org.jacorb.orb.ORB)orb("jacorb.retries", "0");
        org.omg.CORBA.Object target =
            client._getObject(new ParsedIOR(client, ParsedIOR.createObjectIOR(profile)));
        assertEquals(me, CredentialClient.call(client, target, "peer"));
    }

    /** The client port a client ORB connects from, as a server behind the exchange sees it. */
    static int seenPort(ORB client) throws Exception
    {
        final PBXServerSocket server_socket = new PBXServerSocket();
        // The extension is registered directly rather than through an ORB, so accept() returns the
        // raw connection that the exchange hands on.
        server_socket.register("bind");
        // After 20 seconds without a connection, accept() throws instead of waiting indefinitely.
        server_socket.setSoTimeout(20000);
        final org.omg.CORBA.Object target = client.string_to_object
            ("corbaloc:vxssiop:localhost:" + server_socket.getExchangePort() + ":bind/key");
        Thread caller = new Thread()
        {
            public void run()
            {
                // The call blocks because no reply ever comes. When the socket is closed it fails,
                // and that exception is ignored.
                try { target._non_existent(); } catch (RuntimeException e) { }
            }
        };
        caller.start();
        // accept() returns only after the exchange header, which names the client's port, has been
        // read.
        PBXSocket socket = server_socket.accept();
        // Closing both sockets ends the blocked call, so caller.join() returns.
        socket.close();
        server_socket.close();
        caller.join();
        return socket.getPort();
    }

    @Test
    public void clientBindsToTheConfiguredPortOrThePolicys() throws Exception
    {
        // a configured port above 32767 binds too
        int port = freePort(40000);
        // The range runs from port to port + 1, for example "45123-45124", and the client is
        // expected to connect from its lower end.
        assertEquals(port, seenPort(orb("vxssiop.support_vxss", "off",
                                        "pbxiop.client_port_range", port + "-" + (port + 1))));

        // a ClientAddressPolicy port is a short whose negative values keep the configured one
        ORB client = orb("vxssiop.support_vxss", "off");
        // A start between 20000 and 29999 stays below 32768, so the cast to short keeps the port
        // positive.
        int policy_port = freePort(20000);
        Any any = client.create_any();
        ClientBindRangeHelper.insert
            (any, new ClientBindRange(new byte[] { 127, 0, 0, 1 }, (short)policy_port, (short)policy_port));
        // ADD_OVERRIDE adds this policy, type 1329809675, to the ORB-level overrides, where the
        // client's later connections pick it up.
        PolicyManagerHelper.narrow(client.resolve_initial_references("ORBPolicyManager")).set_policy_overrides
            (new Policy[] { client.create_policy(1329809675, any) }, SetOverrideType.ADD_OVERRIDE);
        assertEquals(policy_port, seenPort(client));
    }

    @Test
    public void refusals() throws Exception
    {
        org.omg.CORBA.Object server = server("refusals");
        try
        {
            call(orb("vxssiop.client.required_options", "1"), server, "peer");
            fail("a client that requires NoProtection called a server that doesn't support it");
        }
        catch (NO_PERMISSION e)
        {
        }

        // With retries at 0, the unreachable endpoint raises TRANSIENT straight away.
        ORB client = orb("jacorb.retries", "0");
        try
        {
            // Nothing is registered at this freshly picked port, so the connection cannot be made.
            client.string_to_object("corbaloc:vxssiop:localhost:" + freePort(20000) + ":none/key")._non_existent();
            fail("called a dead endpoint");
        }
        catch (TRANSIENT e)
        {
        }
    }

    @Test
    public void serverOrbFailsWithoutExchangeOrServiceId() throws Exception
    {
        // No exchange listens on this port, so building the server's PBXServerSocket is expected
        // to throw PBXUnavailableException.
        System.setProperty("pbx.port", String.valueOf(freePort(20000)));
        try
        {
            server("nowhere");
            fail("a server started without an exchange");
        }
        catch (RuntimeException e)
        {
            assertTrue(e.toString(), e.toString().contains("PBXUnavailableException"));
        }
        finally
        {
            // Restored so that later tests reach the running exchange again.
            System.setProperty("pbx.port", String.valueOf(exchange.getPort()));
        }

        try
        {
            // orb() sets no pbxiop.serviceid, and the failure is expected to name that setting.
            serve(orb(), new CredentialServer(null, null));
            fail("a server started without pbxiop.serviceid");
        }
        catch (RuntimeException e)
        {
            assertTrue(e.toString(), e.toString().contains("pbxiop.serviceid"));
        }
    }

    /** A caller's initializer that publishes the peer credential with VxSSIOPInterceptor. */
    public static class CallerInitializer
        extends org.omg.CORBA.LocalObject
        implements ORBInitializer
    {
        public void pre_init(ORBInitInfo info)
        {
            try
            {
                // Registered in pre_init so that post_init can resolve it, since ORBInitInfo
                // resolves initial references only in post_init.
                info.register_initial_reference("VxSSIOPCurrent", new VxSSIOPCurrentImpl());
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        public void post_init(ORBInitInfo info)
        {
            try
            {
                // The interceptor is given the same Current that servants on this ORB resolve, so
                // it can publish to it.
                info.add_server_request_interceptor(new VxSSIOPInterceptor
                    (CurrentHelper.narrow(info.resolve_initial_references("VxSSIOPCurrent"))));
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void callerRegisteredInterceptorPublishesThePeerCredential() throws Exception
    {
        // This ORB is built without plugin(): only the transport factories, this initializer, VxSS
        // on, a host, and a service id are set.
        Properties props = new Properties();
        props.setProperty("jacorb.transport.factories", "com.valberio.vxssiop2.VxSSIOPFactories");
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + CallerInitializer.class.getName(), "");
        props.setProperty("vxssiop.support_vxss", "on");
        props.setProperty("pbxiop.host", "localhost");
        props.setProperty("pbxiop.serviceid", "caller");
        ORB orb = ORB.init(new String[0], props);
        orbs.add(orb);
        org.omg.CORBA.Object server = serve(orb, new CredentialServer(orb, current(orb)));
        // The caller is an ordinary plug-in client from orb().
        assertEquals(me, call(orb(), server, "peer"));
    }
    @Test
    public void checkVxSSChoosesPlainOrTheServiceType() throws Exception
    {
        org.omg.CORBA.Object server = server("types");
        // Each pair holds a client required_options value and the service_type expected in the
        // log: "6" gives 0, "2" gives 2, "4" gives 1, and the unparsable "zz" gives 1, the same as
        // "4".
        String[][] cases = { { "6", "0" }, { "2", "2" }, { "4", "1" }, { "zz", "1" } };
        for (String[] c : cases)
        {
            // Cleared so that only this call's messages can match.
            synchronized (log) { log.clear(); }
            assertEquals(me, call(orb("vxssiop.client.required_options", c[0]), server, "peer"));
            assertTrue(c[0], logged("SSL service_type = " + c[1]));
        }

        org.omg.CORBA.Object plain = server("plainserver", "vxssiop.server.required_options", "1",
                                            "vxssiop.server.supported_options", "7");
        assertEquals("<none>", call(orb("vxssiop.client.supported_options", "7"), plain, "peer"));

        // supports NoProtection without requiring it: a plain client and a VxSS client both get in;
        // on one request thread, a plain call gets no originator that a VxSS call left
        org.omg.CORBA.Object mixed = server("mixed", "vxssiop.server.required_options", "0",
                                            "vxssiop.server.supported_options", "7",
                                            "jacorb.poa.thread_pool_min", "1", "jacorb.poa.thread_pool_max", "1");
        ORB client = orb();
        current(client).set_originator_credential("boss".getBytes());
        assertEquals(me, call(client, mixed, "peer"));
        assertEquals("<none>", call(orb("vxssiop.support_vxss", "off", "jacorb.retries", "0"), mixed, "originator"));
    }

    static org.omg.VxSSIOP.VxSS component(org.omg.CORBA.Object server)
    {
        // Reads the VxSS component from the address in the server's published profile.
        return ((VxSSIOPAddress)((VxSSIOPProfile)ior(server).getEffectiveProfile()).getAddress())
            .getVxSSComponent();
    }

    @Test
    public void serverOptionsAreHexWithDefaultSix() throws Exception
    {
        // "1e" is read as hex, giving 0x1e (30). The required options were not set, so they are 6.
        org.omg.VxSSIOP.VxSS vxss = component(server("hex", "vxssiop.server.supported_options", "1e"));
        assertEquals("hex", vxss.serviceID);
        assertEquals(0x1e, vxss.target_supports);
        assertEquals(6, vxss.target_requires);
        // The unparsable "zz" leaves the supported options at 6.
        assertEquals(6, component(server("bad", "vxssiop.server.supported_options", "zz")).target_supports);
    }

    @Test
    public void sessionIdFormats() throws Exception
    {
        org.omg.CORBA.Object server = server("session");
        // Each case sets one session-id setting and gives the text expected after "SessionId being
        // used is - ".
        String[][] cases = { { "vxssiop.session_id_default", "on", "localhost:" + exchange.getPort() + ":session" },
                             { "vxssiop.session_id_port_only", "on", "localhost:" + exchange.getPort() },
                             { "vxssiop.session_id_string_only", "abc", "localhost:abc" } };
        for (String[] c : cases)
        {
            synchronized (log) { log.clear(); }
            // The result of the call is not checked; only the logged session id is.
            call(orb(c[0], c[1]), server, "peer");
            assertTrue(c[0], logged("SessionId being used is - " + c[2]));
        }
    }
}
