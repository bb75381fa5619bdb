package com.valberio.pbxiop2;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jacorb.orb.CDROutputStream;
import org.jacorb.orb.etf.ProtocolAddressBase;
import org.omg.CORBA.portable.InputStream;

/**
 * A PBXIOP endpoint: the host and port of a PBX exchange, and the service id (extension) the
 * exchange hands the connection on to.
 */
public class PBXIOPAddress
    extends ProtocolAddressBase
{
    // the host as given, an IPv6 literal without its brackets
    private String host = "";
    private int port = 0;
    private String serviceid = "";
    private boolean ip_literal = false;

    public PBXIOPAddress()
    {
    }

    /**
     * A negative port is taken as an unsigned short read into a short, so -1 gives 65535. A
     * bracketed IPv6 host loses its brackets; a null host or service id becomes "".
     */
    public PBXIOPAddress(String host, int port, String serviceid)
    {
        init(host, port, serviceid);
    }

    private void init(String host, int port, String serviceid)
    {
        if (host == null)
        {
            host = "";
        }
        // "[::1]" becomes "::1". A lone "[" is kept as it is, and "[]" becomes "".
        if (host.length() > 1 && host.charAt(0) == '[' && host.charAt(host.length() - 1) == ']')
        {
            host = host.substring(1, host.length() - 1);
        }
        this.host = host;
        this.port = port < 0 ? port + 65536 : port;
        this.serviceid = serviceid == null ? "" : serviceid;
        // Worked out from the unbracketed host, so "[::1]" counts as a literal.
        ip_literal = isIPLiteral(host);
    }

    /**
     * True for a dotted IPv4 address or an IPv6 literal; no name is looked up.
     */
    private static boolean isIPLiteral(String host)
    {
        return host.indexOf(':') != -1 || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    /**
     * Returns the host when it was given as an IP literal, else null.
     */
    public String getIPIfSet()
    {
        return ip_literal ? host : null;
    }

    /**
     * Returns the IP literal, or the address the host name resolves to (the host name itself when
     * it does not resolve).
     */
    public String getIP()
    {
        if (ip_literal)
        {
            return host;
        }
        try
        {
            // A host name is looked up on every call. Nothing is cached.
            return InetAddress.getByName(host).getHostAddress();
        }
        catch (UnknownHostException e)
        {
            return host;
        }
    }

    /**
     * Returns the host as given.
     */
    public String getHostname()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getServiceid()
    {
        return serviceid;
    }

    /**
     * Returns the host as given; an IPv6 literal is put in brackets when asked.
     */
    public String getRawIPorHost(boolean bracketIPv6)
    {
        // Only a host with a colon is bracketed. Names and IPv4 addresses never are.
        if (bracketIPv6 && host.indexOf(':') != -1)
        {
            return "[" + host + "]";
        }
        return host;
    }

    /**
     * The local interface this endpoint must be reached from: a PBXIOP address carries none.
     */
    public String getlocalAddr()
    {
        return null;
    }

    /**
     * Returns host:port:serviceid, an IPv6 literal in brackets, e.g. "[::1]:1556:svc".
     */
    public String toString()
    {
        return getRawIPorHost(true) + ":" + port + ":" + serviceid;
    }

    /**
     * Parses the form toString gives. Answers false, leaving this address as it was, when the
     * string is not of that form or the port is not in 0..65535.
     */
    public boolean fromString(String s)
    {
        if (s == null)
        {
            return false;
        }

        String new_host;
        int rest;
        // A bracketed host may hold colons, so the port starts after "]:". For example,
        // "[::1]:1556:svc" gives host "::1".
        if (s.startsWith("["))
        {
            int close = s.indexOf(']');
            if (close == -1 || close + 1 >= s.length() || s.charAt(close + 1) != ':')
            {
                return false;
            }
            new_host = s.substring(1, close);
            rest = close + 2;
        }
        else
        {
            // An unbracketed host ends at the first colon, so an IPv6 host must come in brackets.
            int colon = s.indexOf(':');
            if (colon == -1)
            {
                return false;
            }
            new_host = s.substring(0, colon);
            rest = colon + 1;
        }

        // The service id is everything after the colon that ends the port.
        int colon = s.indexOf(':', rest);
        // "exchange:svc" has no colon after the port and is refused.
        if (colon == -1)
        {
            return false;
        }
        int new_port;
        try
        {
            // An empty port throws NumberFormatException. A leading sign parses, but negatives are
            // refused below.
            new_port = Integer.parseInt(s.substring(rest, colon));
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        if (new_port < 0 || new_port > 65535)
        {
            return false;
        }

        // State changes only here, so every refusal above leaves the address untouched. The
        // service id may be empty or hold colons: "h:1:a:b" gives "a:b".
        init(new_host, new_port, s.substring(colon + 1));
        return true;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof PBXIOPAddress)
        {
            PBXIOPAddress that = (PBXIOPAddress) obj;
            return port == that.port
                && host.equals(that.host)
                && serviceid.equals(that.serviceid);
        }
        return false;
    }

    public int hashCode()
    {
        return (host.hashCode() * 31 + port) * 31 + serviceid.hashCode();
    }

    /**
     * Writes host, port as an unsigned short, service id. VxSSIOPAddress.toCDR writes the same
     * fields and then its VxSS component.
     */
    public void write(CDROutputStream os)
    {
        // The host is written without brackets, and read() gets it back as given.
        os.write_string(getRawIPorHost(false));
        // The cast keeps the low 16 bits, so 65535 is written as the short -1. read() masks it
        // back.
        os.write_ushort((short) port);
        os.write_string(serviceid);
    }

    /**
     * Reads what write() wrote. Also the helper for tag-3 (alternate address) components.
     */
    public static PBXIOPAddress read(InputStream is)
    {
        String host = is.read_string();
        // A ushort arriving as a negative short is brought back into 0..65535.
        int port = is.read_ushort() & 0xffff;
        String sid = is.read_string();

        return new PBXIOPAddress(host, port, sid);
    }
}
