// Stand-in for the VxSS authentication library (vrts.vss.sdk.at), which can't be had here:
// credentials are "user@domain[:type]" strings made from the identity asked for, the handshake
// swaps them over the connection's own socket, and data then passes unencrypted.
package vrts.vss.sdk.at.lib.core;

import com.valberio.PBXSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import vrts.vss.sdk.at.comm.io.SocketReader;
import vrts.vss.sdk.at.comm.struct.AtBrokerInfo;
import vrts.vss.sdk.at.comm.struct.AtConnectionInfo;
import vrts.vss.sdk.at.comm.struct.AtDomainInfo;
import vrts.vss.sdk.at.comm.struct.AtProfile;
import vrts.vss.sdk.at.comm.struct.AtUserInfo;
import vrts.vss.sdk.at.comm.struct.AtVersionInfo;
import vrts.vss.sdk.at.exception.VRTSAtException;

/**
 * Handshake, client first: a flag byte (0 no credential, 1 one follows) and the credential in
 * modified UTF-8 (DataOutputStream.writeUTF). The server answers a status byte (0 accepted,
 * 1 refused) and, when accepted, its own credential the same way.
 */
public class Authenticator
{
    /** error ids */
    private static final int BAD_ARGUMENT = 1;
    private static final int IO_FAILURE = 2;
    private static final int REFUSED = 3;
    private static final int BAD_HANDSHAKE = 4;

    private static final int NO_CREDENTIAL = 0;
    private static final int CREDENTIAL = 1;
    private static final int ACCEPTED = 0;
    private static final int REFUSED_BY_PEER = 1;

    private static final Authenticator authenticator = new Authenticator();

    /** library handles given out by vrtsAtInit */
    private final Set<Long> lib_handles = new HashSet<Long>();

    /** open connection handles */
    private final Map<Long, Socket> connections = new HashMap<Long, Socket>();

    /** next library or connection handle; never 0 or -1 */
    private long next_handle = 1;

    private Authenticator()
    {
    }

    /** The one Authenticator of this process. */
    public static Authenticator getAuthenticator()
    {
        return authenticator;
    }

    public long vrtsAtInit(AtVersionInfo version) throws VRTSAtException
    {
        return vrtsAtInit(version, null);
    }

    /** The profile names files of a real installation; the stand-in needs none. */
    public long vrtsAtInit(AtVersionInfo version, AtProfile profile) throws VRTSAtException
    {
        if (version == null)
            throw badArgument("no version given");

        synchronized (this)
        {
            long handle = next_handle++;
            lib_handles.add(handle);
            return handle;
        }
    }

    /**
     * The credential of the identity user names: "user@domain", then ":type" when a domain type
     * is set. No user name: the account this process runs as; no domain name: this host's name.
     * The broker would issue it in the real library; here it is not needed.
     */
    public String[] vrtsAtGetCredentials(long libhandle, AtUserInfo user, AtBrokerInfo broker)
        throws VRTSAtException
    {
        checkLibrary(libhandle);
        if (user == null)
            throw badArgument("no user given");

        String user_name = user.getUserName();
        if (isEmpty(user_name))
            user_name = System.getProperty("user.name");

        AtDomainInfo domain = user.getDomainInfo();
        String domain_name = domain == null ? null : domain.getDomainName();
        String domain_type = domain == null ? null : domain.getDomainType();
        if (isEmpty(domain_name))
            domain_name = localHostName();

        String credential = user_name + "@" + domain_name;
        if (!isEmpty(domain_type))
            credential += ":" + domain_type;
        return new String[] { credential };
    }

    public AtConnectionInfo vrtsAtSecConnConnect(Socket socket, String credential, int serviceType)
        throws VRTSAtException
    {
        checkSocket(socket);
        checkServiceType(serviceType);
        if (credential == null && serviceType != 1)
            throw badArgument("service type " + serviceType + " requires a credential");

        try
        {
            send(socket, credentialMessage(-1, credential));

            DataInputStream in = new DataInputStream(socket.getInputStream());
            int status = in.readUnsignedByte();
            if (status == REFUSED_BY_PEER)
                throw new VRTSAtException(REFUSED, "the server refused the connection: it requires a credential");
            if (status != ACCEPTED)
                throw new VRTSAtException(BAD_HANDSHAKE, "not a VxSS handshake answer: status " + status);

            String peer = readCredential(in);
            return register(socket, peer);
        }
        catch (IOException e)
        {
            throw new VRTSAtException(IO_FAILURE, "handshake failed: " + e, e);
        }
    }

    /** Session resumption is not modelled: sessionId is not used. */
    public AtConnectionInfo vrtsAtSecConnConnectEx(long libhandle, Socket socket, String credential,
                                                   int serviceType, String sessionId)
        throws VRTSAtException
    {
        checkLibrary(libhandle);
        return vrtsAtSecConnConnect(socket, credential, serviceType);
    }

    /** socketHandle is the handle of a PBXSocket (PBXSocket.getHandle()). */
    public AtConnectionInfo vrtsAtSecConnAccept(int socketHandle, String credential, int serviceType)
        throws VRTSAtException
    {
        Socket socket = PBXSocket.forHandle(socketHandle);
        if (socket == null)
            throw badArgument("unknown socket handle " + socketHandle);
        checkSocket(socket);
        checkServiceType(serviceType);

        try
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String peer = readCredential(in);
            if (peer == null && serviceType != 1)
            {
                send(socket, new byte[] { REFUSED_BY_PEER });
                throw new VRTSAtException(REFUSED, "the client presented no credential, which service type "
                                          + serviceType + " requires");
            }

            send(socket, credentialMessage(ACCEPTED, credential));
            return register(socket, peer);
        }
        catch (IOException e)
        {
            throw new VRTSAtException(IO_FAILURE, "handshake failed: " + e, e);
        }
    }

    public AtConnectionInfo vrtsAtSecConnAcceptEx(long libhandle, int socketHandle, String credential,
                                                  int serviceType)
        throws VRTSAtException
    {
        checkLibrary(libhandle);
        return vrtsAtSecConnAccept(socketHandle, credential, serviceType);
    }

    public void vrtsAtSecConnWrite(long handle, byte[] bytes, int len) throws VRTSAtException
    {
        Socket socket = connection(handle);
        if (bytes == null || len < 0 || len > bytes.length)
            throw badArgument("bad buffer for write: " + (bytes == null ? "null" : bytes.length + " bytes")
                              + ", length " + len);

        try
        {
            OutputStream out = socket.getOutputStream();
            out.write(bytes, 0, len);
            out.flush();
        }
        catch (IOException e)
        {
            throw new VRTSAtException(IO_FAILURE, "write failed: " + e, e);
        }
    }

    /** Blocks for at least one byte and reads at most len; a count <= 0 means end of stream. */
    public SocketReader vrtsAtSecConnRead(long handle, int len) throws VRTSAtException
    {
        Socket socket = connection(handle);
        if (len <= 0)
            throw badArgument("bad read length " + len);

        try
        {
            byte[] bytes = new byte[len];
            int count = socket.getInputStream().read(bytes, 0, len);
            return new SocketReader(bytes, count);
        }
        catch (IOException e)
        {
            throw new VRTSAtException(IO_FAILURE, "read failed: " + e, e);
        }
    }

    /** The number of bytes that can be read without blocking. */
    public int vrtsAtDataPending(long handle) throws VRTSAtException
    {
        Socket socket = connection(handle);
        try
        {
            return socket.getInputStream().available();
        }
        catch (IOException e)
        {
            throw new VRTSAtException(IO_FAILURE, "data pending failed: " + e, e);
        }
    }

    /** Releases the handle; the socket stays open, it is the caller's. */
    public int vrtsAtSecConnClose(long handle) throws VRTSAtException
    {
        synchronized (this)
        {
            if (connections.remove(handle) == null)
                throw badArgument("unknown connection handle " + handle);
        }
        return 0;
    }

    public int vrtsAtSecConnCloseEx(long handle, int flags) throws VRTSAtException
    {
        return vrtsAtSecConnClose(handle);
    }

    //////////////////////////////////////////
    // private methods
    //////////////////////////////////////////

    private AtConnectionInfo register(Socket socket, String peer_credential)
    {
        synchronized (this)
        {
            long handle = next_handle++;
            connections.put(handle, socket);
            return new AtConnectionInfo(handle, peer_credential == null ? "" : peer_credential);
        }
    }

    private Socket connection(long handle) throws VRTSAtException
    {
        synchronized (this)
        {
            Socket socket = connections.get(handle);
            if (socket == null)
                throw badArgument("unknown connection handle " + handle);
            return socket;
        }
    }

    private void checkLibrary(long libhandle) throws VRTSAtException
    {
        synchronized (this)
        {
            if (!lib_handles.contains(libhandle))
                throw badArgument("unknown library handle " + libhandle);
        }
    }

    private static void checkSocket(Socket socket) throws VRTSAtException
    {
        if (socket == null)
            throw badArgument("no socket given");
        if (socket.isClosed() || !socket.isConnected())
            throw badArgument("socket is not connected");
    }

    /** 0, 1 and 2 are served; 3 (Diffie-Hellman) is not. */
    private static void checkServiceType(int serviceType) throws VRTSAtException
    {
        if (serviceType < 0 || serviceType > 2)
            throw badArgument("unsupported service type " + serviceType);
    }

    /** The status byte (none when status < 0), the flag byte and the credential. */
    private static byte[] credentialMessage(int status, String credential) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (status >= 0)
            out.writeByte(status);
        if (credential == null)
        {
            out.writeByte(NO_CREDENTIAL);
        }
        else
        {
            out.writeByte(CREDENTIAL);
            out.writeUTF(credential);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** Reads exactly the flag byte and the credential; null when none was sent. */
    private static String readCredential(DataInputStream in) throws IOException, VRTSAtException
    {
        int flag = in.readUnsignedByte();
        if (flag == NO_CREDENTIAL)
            return null;
        if (flag != CREDENTIAL)
            throw new VRTSAtException(BAD_HANDSHAKE, "not a VxSS handshake: flag byte " + flag);
        return in.readUTF();
    }

    private static void send(Socket socket, byte[] message) throws IOException
    {
        OutputStream out = socket.getOutputStream();
        out.write(message);
        out.flush();
    }

    private static String localHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            return "localhost";
        }
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    private static VRTSAtException badArgument(String message)
    {
        return new VRTSAtException(BAD_ARGUMENT, message);
    }
}
