package com.valberio.vxssiop2;

import com.valberio.PBXServerSocket;
import com.valberio.PBXSocket;
import com.valberio.PBXUnavailableException;
import com.valberio.pbxiop2.PBXIOPAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jacorb.config.Configuration;
import org.jacorb.config.ConfigurationException;
import org.jacorb.orb.etf.ListenerBase;
import org.omg.CORBA.INTERNAL;
import org.omg.CSIIOP.NoProtection;
import org.omg.VxSSIOP.VxSS;
import org.omg.VxSSIOP.VxSSHelper;

import vrts.vss.sdk.at.comm.struct.AtConnectionInfo;
import vrts.vss.sdk.at.exception.VRTSAtException;
import vrts.vss.sdk.at.lib.core.Authenticator;

/**
 * The server side of the VxSSIOP transport: registers an extension with the PBX exchange,
 * publishes it in a VxSSIOPProfile and hands each connection the exchange relays to the ORB.
 */
public class VxSSIOPListener
    extends ListenerBase
{
    private VxSS_Info vxss_info = null;
    private PBXServerSocket server_socket = null;

    /** whether accepted connections go through the VxSS handshake */
    private boolean use_vxss = false;
    /** the extension of plain connections, when the server also takes those; else null */
    private String plain_serviceid = null;

    /**
     * Opens the registration with the exchange, which fails when no exchange answers.
     */
    public VxSSIOPListener(VxSS_Info vxss_info)
        throws PBXUnavailableException
    {
        this.vxss_info = vxss_info;
        try
        {
            // The socket is opened here, so a missing exchange is reported by the constructor.
            server_socket = new PBXServerSocket();
        }
        catch (IOException e)
        {
            throw new PBXUnavailableException(e.getMessage());
        }
    }

    public void configure(Configuration configuration)
        throws ConfigurationException
    {
        super.configure(configuration);

        // The extension name has no default: a missing one throws ConfigurationException.
        String serviceid = configuration.getAttribute("pbxiop.serviceid");
        // Clients must reach the exchange at the published host. If the local name cannot be
        // found, "localhost" is published.
        String host = configuration.getAttribute("pbxiop.host", null);
        if (host == null)
        {
            try
            {
                host = InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException e)
            {
                host = "localhost";
            }
        }

        // The comparison is case-sensitive: "ON" leaves VxSS off.
        boolean support_vxss = "on".equals(configuration.getAttribute("vxssiop.support_vxss", "off"));
        // The component names the main extension even when the address publishes the plain one.
        // The option masks keep only their low 16 bits.
        VxSS component = new VxSS(serviceid, (short)securityConfig("vxssiop.server.supported_options"),
                                  (short)securityConfig("vxssiop.server.required_options"));
        // A server that requires NoProtection takes plain connections only.
        use_vxss = support_vxss && (component.target_requires & NoProtection.value) != NoProtection.value;
        // One that supports it without requiring it takes plain connections too, on an extension
        // of their own that the address publishes: a plain client asks for the address's one.
        if (use_vxss && (component.target_supports & NoProtection.value) == NoProtection.value)
            plain_serviceid = serviceid + "_plain";

        try
        {
            // Both extensions share one server socket. Accepted sockets are told apart by
            // getServiceId.
            server_socket.register(serviceid);
            if (plain_serviceid != null)
                server_socket.register(plain_serviceid);
        }
        catch (IOException e)
        {
            throw new INTERNAL("Could not register extension " + serviceid + ": " + e.getMessage());
        }

        // The address carries the plain extension when there is one. VxSS clients use the main
        // extension named in the component.
        VxSSIOPProfile vxssiop_profile = new VxSSIOPProfile
            (new PBXIOPAddress(host, server_socket.getExchangePort(),
                               plain_serviceid != null ? plain_serviceid : serviceid), null);
        vxssiop_profile.configure(configuration);

        // Without support_vxss the profile has no VxSS component, and use_vxss is false, so every
        // connection is plain.
        if (support_vxss)
            vxssiop_profile.addComponent(1329809664, component, VxSSHelper.class);
        profile = vxssiop_profile;

        if (logger.isInfoEnabled())
            logger.info("Listening for extension " + serviceid + " at " + host + ":"
                        + server_socket.getExchangePort() + (use_vxss ? " via VxSS" : ""));

        // A daemon thread, so it does not keep the JVM alive after the ORB shuts down.
        Acceptor vxssiop_acceptor = new Acceptor();
        vxssiop_acceptor.init();
        acceptor = vxssiop_acceptor;
    }

    /**
     * Option values are hexadecimal bit masks; a missing or malformed value gives 6.
     */
    private int securityConfig(String attribute)
    {
        try
        {
            // The radix is 16: "6" is 6 and "a2" is 162. A missing value gives the same 6 as a
            // malformed one.
            return Integer.parseInt(configuration.getAttribute(attribute, "6"), 16);
        }
        catch (NumberFormatException ne)
        {
            return 0x6;
        }
    }

    /**
     * The server's own credential, or null when the library has none for its identity.
     */
    private String ownCredential()
    {
        try
        {
            String[] creds = Authenticator.getAuthenticator().vrtsAtGetCredentials
                (vxss_info.libhandle, vxss_info.user_info, vxss_info.broker_info);
            // Only the first credential is used.
            return (creds != null && creds.length > 0) ? creds[0] : null;
        }
        catch (VRTSAtException e)
        {
            // The handshake is then attempted with a null credential.
            return null;
        }
    }

    private class Acceptor
        extends ListenerBase.Acceptor
    {
        private boolean terminated = false;

        protected void init()
        {
            setName("VxSSIOPListener-Acceptor");
            setDaemon(true);
        }

        public void run()
        {
            while (!terminated)
            {
                PBXSocket socket = null;
                try
                {
                    // accept blocks. terminate closes the socket, which ends the wait with an
                    // IOException.
                    socket = (PBXSocket)server_socket.accept();
                    ServerVxSSIOPConnection connection;
                    // equals(null) is false, so without a plain extension every connection goes
                    // through the handshake.
                    if (use_vxss && !socket.getServiceId().equals(plain_serviceid))
                    {
                        // The handshake runs on this thread, so the next accept waits until it
                        // ends.
                        AtConnectionInfo cinfo = vxss_info.vrtsAtSecConnAccept
                            (socket.getHandle(), ownCredential(), vxss_info.service_type);
                        connection = new ServerVxSSIOPConnection(socket, cinfo, vxss_info);
                    }
                    else
                    {
                        connection = new ServerVxSSIOPConnection(socket, null);
                    }
                    // Configured before the ORB receives it.
                    connection.configure(configuration);
                    deliverConnection(connection);
                }
                catch (VRTSAtException e)
                {
                    // A failed connection closes only its own socket, and the loop goes on.
                    logger.warn("VxSS handshake failed: " + e.getErrorId() + " " + e.getErrorMessage());
                    close(socket);
                }
                catch (IOException e)
                {
                    // After terminate, the IOException from the closed socket is expected and is
                    // not logged.
                    if (!terminated)
                        logger.warn("Accept failed: " + e.getMessage());
                    close(socket);
                }
            }
        }

        public void terminate()
        {
            // Set before closing so that the loop ends quietly instead of logging the failed
            // accept.
            terminated = true;
            try
            {
                server_socket.close();
            }
            catch (IOException e)
            {
            }
        }

        private void close(PBXSocket socket)
        {
            try
            {
                if (socket != null)
                    socket.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
