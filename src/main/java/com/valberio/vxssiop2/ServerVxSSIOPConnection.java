/*
 * Server-side VxSSIOP transport over an already accepted socket. The constructors take the
 * socket's streams and optional VxSS connection info. configure derives a PBXIOP address, profile
 * and log description from the socket and marks the connection as connected, and close shuts the
 * VxSS session before the socket and streams. configure must run before get_server_profile returns
 * a profile or connection_info is set.
 */
package com.valberio.vxssiop2;

import com.valberio.PBXSocket;
import com.valberio.pbxiop2.PBXIOPAddress;
import com.valberio.pbxiop2.PBXIOPProfile;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.jacorb.config.Configuration;
import org.jacorb.config.ConfigurationException;
import org.omg.ETF.Profile;

import vrts.vss.sdk.at.comm.struct.AtConnectionInfo;
import vrts.vss.sdk.at.exception.VRTSAtException;

/**
 * The VxSSIOP connection used in servers.
 */
public class ServerVxSSIOPConnection
    extends
        VxSSIOPConnection
{

	private PBXIOPProfile profile;

    public ServerVxSSIOPConnection( Socket socket, AtConnectionInfo vxss_cinfo )
    throws IOException
    {
		this.vxss_cinfo = vxss_cinfo;
		// VxSS mode is on exactly when connection info is given; isSSL reports this flag.
		use_vxss = vxss_cinfo != null;
		this.socket = socket;
		in_stream = socket.getInputStream();
		out_stream = new BufferedOutputStream( socket.getOutputStream() );
    }

    /**
     * vxss_info must be set whenever vxss_cinfo is, because close() uses it to close the VxSS
     * connection.
     */
    public ServerVxSSIOPConnection( Socket socket, AtConnectionInfo vxss_cinfo, VxSS_Info info )
    throws IOException
    {
		this( socket, vxss_cinfo );
		this.vxss_info = info;
    }


    public void configure( Configuration configuration )
    {
        super.configure(configuration);

		// The socket must be a PBXSocket, or this cast throws ClassCastException; its host, port
		// and service id make up the address.
		PBXSocket pbx_socket = (PBXSocket)socket;
		try
		{
			PBXIOPAddress addr = new PBXIOPAddress(
					pbx_socket.getHostname(), pbx_socket.getPort(), pbx_socket.getServiceId() );
			addr.configure(this.configuration);
	        profile = new PBXIOPProfile(addr, null);
	        profile.configure(this.configuration);
	        connection_info = addr.toString();
		}
		catch (ConfigurationException e)
		{
		}

        // Set even after a ConfigurationException, in which case profile and connection_info may
        // still be null.
        connected = true;

        if (logger.isInfoEnabled())
			logger.info("Opened new server-side VxSSIOP transport to "
						 + connection_info);
    }


    public Socket getSocket()
    {
        return socket;
    }


    public synchronized void close()
    {
        // A null socket marks the connection as closed, so a second call does nothing; this
        // override takes none of the base class locks.
        if(socket != null)
        {
		    try
		    {
                // The VxSS connection is closed first, as in the base close; a failure there is
                // logged and the socket is closed all the same.
                try
                {
                    if(vxss_cinfo != null)
                        vxss_info.vrtsAtSecConnClose(vxss_cinfo.getConnectionHandle());
                }
                catch(VRTSAtException ve)
                {
                    if(logger.isErrorEnabled())
                        logger.error("VxSS Close failure");
                }

                socket.close();

				if(in_stream != null)
				    in_stream.close();

                if(out_stream != null)
                    out_stream.close();
		    }
		    catch(IOException e)
		    {
			    throw to_COMM_FAILURE(e);
		    }

            //mark as closed
            socket = null;
            connected = false;

	        if(logger.isInfoEnabled())
	            logger.info("Closed server-side transport to " + connection_info);
        }
    }


    public void connect(Profile profile, long timeoutValue)
    {
		// no-op for server-side connections
    }


    public boolean isSSL()
	{
		return use_vxss;
	}

	public Profile get_server_profile()
	{
		return profile;
	}

}
