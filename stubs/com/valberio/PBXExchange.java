// Stand-in for the PBX exchange server, which can't be had here: one port on loopback where
// servers register extensions and clients name the extension they want; the exchange connects
// to that server and relays bytes both ways.
package com.valberio;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * A connection opens with "key=value" lines ended by an empty line. "register=NAME" and
 * "port=P": a server's extension, kept while that connection stays open, answered with one byte.
 * "ack=1" and "extension=NAME": a client; the exchange connects to 127.0.0.1:P, sends the server
 * "extension=NAME", "host=<client address>", "port=<client port>" and an empty line, answers the
 * client one byte (when it asked with ack=1) and relays both ways until either side closes. An
 * unknown NAME gets its connection closed.
 */
public class PBXExchange
{
    /** longest header accepted, in bytes */
    private static final int MAX_HEADER = 4096;
    /** milliseconds a new connection may take to send its header */
    private static final int HEADER_TIMEOUT = 10000;

    private ServerSocket server_socket;
    /** the accepting thread of an exchange started in-process */
    private Thread accept_thread = null;
    /** extension -> the connection that registered it */
    private final Map<String, Registration> registrations = new HashMap<String, Registration>();

    private static class Registration
    {
        Socket socket;
        int port;

        Registration(Socket socket, int port)
        {
            this.socket = socket;
            this.port = port;
        }
    }

    private PBXExchange(int port) throws IOException
    {
        server_socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts an exchange on 127.0.0.1:port (0: a free port) in this process. */
    public static PBXExchange start(int port) throws IOException
    {
        final PBXExchange exchange = new PBXExchange(port);
        exchange.accept_thread = startThread("pbx-exchange", new Runnable()
        {
            public void run()
            {
                exchange.serve();
            }
        });
        return exchange;
    }

    public static void main(String[] args) throws IOException
    {
        PBXExchange exchange = new PBXExchange(Integer.getInteger("pbx.port", 1556));
        System.out.println("PBX exchange stand-in listening on 127.0.0.1:" + exchange.getPort());
        exchange.serve();
    }

    public int getPort()
    {
        return server_socket.getLocalPort();
    }

    /** Stops listening and drops every registration. */
    public void close() throws IOException
    {
        server_socket.close();
        // The port is released only once a thread blocked in accept() has left it.
        if (accept_thread != null)
        {
            try
            {
                accept_thread.join(5000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (registrations)
        {
            for (Registration r : registrations.values())
                closeQuietly(r.socket);
            registrations.clear();
        }
    }

    /**
     * Reads header lines byte by byte up to the empty line, so nothing after it is consumed.
     * A line without '=' is skipped; a '\r' before '\n' is dropped.
     */
    static Map<String, String> readHeader(InputStream in) throws IOException
    {
        Map<String, String> header = new HashMap<String, String>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int total = 0;
        while (true)
        {
            int b = in.read();
            if (b < 0)
                throw new EOFException("connection closed inside the exchange header");
            if (++total > MAX_HEADER)
                throw new IOException("exchange header longer than " + MAX_HEADER + " bytes");
            if (b != '\n')
            {
                line.write(b);
                continue;
            }

            String s = line.toString("US-ASCII");
            line.reset();
            if (s.endsWith("\r"))
                s = s.substring(0, s.length() - 1);
            if (s.length() == 0)
                return header;
            int eq = s.indexOf('=');
            if (eq > 0)
                header.put(s.substring(0, eq), s.substring(eq + 1));
        }
    }

    //////////////////////////////////////////
    // private methods
    //////////////////////////////////////////

    private void serve()
    {
        while (true)
        {
            final Socket socket;
            try
            {
                socket = server_socket.accept();
            }
            catch (IOException e)
            {
                // closed
                return;
            }
            startThread("pbx-exchange-connection", new Runnable()
            {
                public void run()
                {
                    handle(socket);
                }
            });
        }
    }

    private void handle(Socket socket)
    {
        try
        {
            socket.setSoTimeout(HEADER_TIMEOUT);
            Map<String, String> header = readHeader(socket.getInputStream());
            socket.setSoTimeout(0);

            if (header.containsKey("register"))
                serveRegistration(socket, header.get("register"), header.get("port"));
            else if (header.containsKey("extension"))
                serveClient(socket, header.get("extension"), "1".equals(header.get("ack")));
            else
                closeQuietly(socket);
        }
        catch (IOException e)
        {
            closeQuietly(socket);
        }
    }

    /** Keeps the registration until the server's connection ends. */
    private void serveRegistration(Socket socket, String name, String port_str) throws IOException
    {
        int port;
        try
        {
            port = Integer.parseInt(port_str);
        }
        catch (NumberFormatException e)
        {
            port = -1;
        }

        Registration registration = new Registration(socket, port);
        synchronized (registrations)
        {
            // A name already held, or a bad port, is refused: closed without an answer.
            if (name.length() == 0 || port <= 0 || port > 65535 || registrations.containsKey(name)
                || server_socket.isClosed())
            {
                closeQuietly(socket);
                return;
            }
            registrations.put(name, registration);
        }

        try
        {
            OutputStream out = socket.getOutputStream();
            out.write(1);
            out.flush();

            InputStream in = socket.getInputStream();
            while (in.read() >= 0)
            {
                // nothing more is expected; wait for the end
            }
        }
        catch (IOException e)
        {
            // the connection ended
        }
        finally
        {
            synchronized (registrations)
            {
                if (registrations.get(name) == registration)
                    registrations.remove(name);
            }
            closeQuietly(socket);
        }
    }

    private void serveClient(Socket client, String name, boolean ack) throws IOException
    {
        Registration registration;
        synchronized (registrations)
        {
            registration = registrations.get(name);
        }
        if (registration == null)
        {
            closeQuietly(client);
            return;
        }

        Socket server = new Socket();
        try
        {
            server.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), registration.port),
                           HEADER_TIMEOUT);
            OutputStream out = server.getOutputStream();
            out.write(("extension=" + name + "\nhost=" + client.getInetAddress().getHostAddress()
                       + "\nport=" + client.getPort() + "\n\n").getBytes("US-ASCII"));
            out.flush();

            if (ack)
            {
                client.getOutputStream().write(1);
                client.getOutputStream().flush();
            }
        }
        catch (IOException e)
        {
            closeQuietly(server);
            closeQuietly(client);
            return;
        }

        relay(client, server);
        relay(server, client);
    }

    /** Copies from one socket to the other on a thread of its own; at the end closes both. */
    private static void relay(final Socket from, final Socket to)
    {
        startThread("pbx-exchange-relay", new Runnable()
        {
            public void run()
            {
                byte[] buffer = new byte[8192];
                try
                {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int n;
                    while ((n = in.read(buffer)) >= 0)
                    {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                }
                catch (IOException e)
                {
                    // either side is gone
                }
                finally
                {
                    closeQuietly(from);
                    closeQuietly(to);
                }
            }
        });
    }

    private static Thread startThread(String name, Runnable task)
    {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void closeQuietly(Socket socket)
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
        }
    }
}
