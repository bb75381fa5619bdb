// Stand-in for the PBX exchange's client library (com.valberio), which can't be had here:
// a connection handed on by the exchange, knowing the client that the exchange saw.
package com.valberio;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class PBXSocket extends Socket
{
    /** handle -> open socket, so that the VxSS library can resolve a handle */
    private static final Map<Integer, PBXSocket> sockets = new HashMap<Integer, PBXSocket>();
    private static int next_handle = 1;

    private String hostname = null;
    private int port = 0;
    private String service_id = null;
    /** 0 until the exchange header is read */
    private int handle = 0;

    /** An unconnected socket for PBXServerSocket.accept. */
    PBXSocket()
    {
        super();
    }

    /**
     * Reads the header the exchange sends first (extension, host, port) and registers a handle.
     */
    void readExchangeHeader() throws IOException
    {
        Map<String, String> header = PBXExchange.readHeader(getInputStream());
        service_id = header.get("extension");
        hostname = header.get("host");
        if (service_id == null || hostname == null || header.get("port") == null)
            throw new IOException("incomplete exchange header: " + header);
        try
        {
            port = Integer.parseInt(header.get("port"));
        }
        catch (NumberFormatException e)
        {
            throw new IOException("bad port in exchange header: " + header.get("port"));
        }

        synchronized (sockets)
        {
            // the next free handle, never 0
            do
            {
                handle = next_handle;
                next_handle = next_handle == Integer.MAX_VALUE ? 1 : next_handle + 1;
            }
            while (sockets.containsKey(handle));
            sockets.put(handle, this);
        }
    }

    /** The open socket with this handle, or null. */
    public static Socket forHandle(int handle)
    {
        synchronized (sockets)
        {
            return sockets.get(handle);
        }
    }

    /** The client's address, as the exchange saw it. */
    public String getHostname()
    {
        return hostname;
    }

    /** The client's port, as the exchange saw it. */
    public int getPort()
    {
        return port;
    }

    /** The extension the client asked for. */
    public String getServiceId()
    {
        return service_id;
    }

    public int getHandle()
    {
        return handle;
    }

    public void close() throws IOException
    {
        synchronized (sockets)
        {
            if (handle != 0)
                sockets.remove(handle);
        }
        super.close();
    }
}
