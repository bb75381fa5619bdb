// Stand-in for the PBX exchange's client library (com.valberio), which can't be had here:
// a server's end of the exchange; it registers an extension and accepts what the exchange
// hands on to it.
package com.valberio;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class PBXServerSocket extends ServerSocket
{
    /** milliseconds a handed-on connection may take to send its exchange header */
    private static final int HEADER_TIMEOUT = 10000;

    private int exchange_port;
    /** a connection to the exchange for each extension, which keeps its registration; open for
     *  the life of this socket. The first is opened by the constructor. */
    private List<Socket> exchange_sockets = new ArrayList<Socket>();
    private boolean registered = false;

    /**
     * Binds a loopback port of its own and connects to the exchange at 127.0.0.1 and the port
     * -Dpbx.port gives (1556 by default).
     */
    public PBXServerSocket() throws IOException, PBXUnavailableException
    {
        super(0, 50, InetAddress.getLoopbackAddress());
        exchange_port = Integer.getInteger("pbx.port", 1556);
        try
        {
            exchange_sockets.add(new Socket(InetAddress.getLoopbackAddress(), exchange_port));
        }
        catch (IOException e)
        {
            super.close();
            throw new PBXUnavailableException("no PBX exchange answers at 127.0.0.1:" + exchange_port
                                              + " (" + e.getMessage() + ")");
        }
    }

    /**
     * Registers the extension serviceid for this socket's port. A server with two extensions
     * registers both here: each after the first gets a registration connection of its own.
     */
    public synchronized void register(String serviceid) throws IOException
    {
        if (serviceid == null || serviceid.length() == 0 || serviceid.indexOf('\n') != -1)
            throw new IllegalArgumentException("bad extension name: " + serviceid);
        if (registered)
            exchange_sockets.add(new Socket(InetAddress.getLoopbackAddress(), exchange_port));
        Socket exchange_socket = exchange_sockets.get(exchange_sockets.size() - 1);

        OutputStream out = exchange_socket.getOutputStream();
        out.write(("register=" + serviceid + "\nport=" + getLocalPort() + "\n\n").getBytes("US-ASCII"));
        out.flush();
        if (exchange_socket.getInputStream().read() < 0)
            throw new IOException("the PBX exchange refused extension " + serviceid);
        registered = true;
    }

    public int getExchangePort()
    {
        return exchange_port;
    }

    /**
     * The next connection the exchange hands on, its exchange header read. A connection with a
     * bad header is closed and skipped.
     */
    public PBXSocket accept() throws IOException
    {
        while (true)
        {
            if (isClosed())
                throw new SocketException("Socket is closed");

            PBXSocket socket = new PBXSocket();
            implAccept(socket);
            try
            {
                socket.setSoTimeout(HEADER_TIMEOUT);
                socket.readExchangeHeader();
                socket.setSoTimeout(0);
                return socket;
            }
            catch (IOException e)
            {
                socket.close();
            }
        }
    }

    /** Also ends the registrations. */
    public void close() throws IOException
    {
        try
        {
            // null while the constructor is still binding
            if (exchange_sockets != null)
                for (Socket exchange_socket : exchange_sockets)
                    exchange_socket.close();
        }
        finally
        {
            super.close();
        }
    }
}
