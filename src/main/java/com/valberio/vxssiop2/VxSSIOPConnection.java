package com.valberio.vxssiop2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.jacorb.config.Configurable;
import org.slf4j.Logger;
import org.jacorb.config.Configuration;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TIMEOUT;
import org.omg.CORBA.TRANSIENT;
import org.omg.ETF.BufferHolder;
import org.omg.ETF._ConnectionLocalBase;

import vrts.vss.sdk.at.comm.io.SocketReader;
import vrts.vss.sdk.at.comm.struct.AtConnectionInfo;
import vrts.vss.sdk.at.exception.VRTSAtException;
import vrts.vss.sdk.at.lib.core.Authenticator;

/**
 * Base ETF connection. Data goes through the VxSS Authenticator when vxss_cinfo is set, otherwise
 * through the plain streams. close() takes closingLock, then pendingWriteLock, then
 * blockedReadLock.
 */
public abstract class VxSSIOPConnection
    extends _ConnectionLocalBase
    implements
        Configurable
{
	/** whether the transport is connected */
	protected boolean connected = false;

	protected InputStream in_stream = null;
	protected OutputStream out_stream = null;
	private ByteArrayOutputStream b_out = null;


	/** description of the remote endpoint, used in log messages */
	protected String connection_info;

	/** socket for VxSSIOP connection */
	protected Socket socket;

	/** VxSS authenticator specs. */
	protected AtConnectionInfo vxss_cinfo = null;
	/** VxSS authenticator specs. */
	protected VxSS_Info vxss_info=null;

	protected boolean use_vxss=false;

	protected Logger logger = null;
	protected Configuration configuration = null;

	private String os=null;

	/**
	 * Milliseconds slept between availability polls in the HP header wait in read().
	 */
	private int sleep_in_available_loop=10;

	/**
	 * Milliseconds applied as the socket timeout by turnOnFinalTimeout.
	 */
	private int finalTimeout=20000;

	/**
	 * The total number of VxSSIOP transports which are open.
	 */
	public static int openTransports = 0;

	// Flag which will be set to false when close() is called to
	// prevent threads from write()ing to this connection when
	// it is in the process of closing.
	protected volatile boolean connectionAvailable = true;

	// No 2 or more simultaneous write operations allowed on this connection
	protected Object pendingWriteLock = null;

	// Read operations are allowed concurrently with writes on the
	// connection, but read operations are not allowed concurrently with
	// other reads. This monitor is used to ensure in_stream or socket is 
	// accessed consistently when performing a read operation on a connection.
	protected Object blockedReadLock = null;

	// This monitor is held by close while it clears connectionAvailable and
	// closes the connection; read and write check the volatile flag without it.
	protected Object closingLock = null;

    /**
     * Constructs a VxSSIOPConnection from another VxSSIOPConnection
     */
   public VxSSIOPConnection( VxSSIOPConnection vxssiop_conn )
    {
		in_stream = vxssiop_conn.in_stream;
		out_stream = vxssiop_conn.out_stream;
		b_out= vxssiop_conn.b_out;
		connection_info = vxssiop_conn.connection_info;
		finalTimeout=vxssiop_conn.finalTimeout;
		sleep_in_available_loop=vxssiop_conn.sleep_in_available_loop;
		use_vxss = vxssiop_conn.use_vxss;
		vxss_cinfo=vxssiop_conn.vxss_cinfo;
		pendingWriteLock = new Object();
		blockedReadLock = new Object();
		closingLock = new Object();
    }


    /**
     * Every constructor must create the three locks; read, write and close synchronize on them.
     */
    public VxSSIOPConnection()
    {
		pendingWriteLock = new Object();
		blockedReadLock = new Object();
		closingLock = new Object();
    }

    public VxSSIOPConnection(VxSS_Info vxss_info)
    {
        this();
        this.vxss_info = vxss_info;
    }


    //////////////////////////////////////////
    // Methods required by Configurable
    //////////////////////////////////////////

    public void configure( org.jacorb.config.Configuration configuration )
    {
        this.configuration = configuration;
        this.logger = this.configuration.getLogger("vxssiop.connection");

		String ver = Package.getPackage("com.valberio.vxssiop2").getImplementationVersion();
		logger.debug("Transport version being used :- " + ver);

		// When on, every written byte is also kept in b_out, and flush() logs and clears it.
		if ("on".equals(configuration.getAttribute("jacorb.debug.dump_outgoing_messages", "off")))
		{
			b_out= new ByteArrayOutputStream();
		}

		finalTimeout=configuration.getAttributeAsInteger("jacorb.connection.timeout_after_closeconnection", 20000);
		sleep_in_available_loop=configuration.getAttributeAsInteger("jacorb.vxssiop.sleep_in_available_loop", 10);

		// os is only set here and read() uses it on the VxSS path, so configure must run before
		// any VxSS read.
		os=System.getProperty("os.name");
    }


    /** reads desired_len bytes into the caller's buffer, starting at offset
     */
    public int read( BufferHolder buffer, int offset, int desired_len,
           int min_len, long timeout_value)
    {
		// check if this particular vxss connection is available
		synchronized(blockedReadLock)
		{
			// Once close has begun, reads return 0 rather than failing.
			if(!connectionAvailable)
			{
				if (logger.isInfoEnabled())
					logger.info("Read attempted on an unavailable connection. Returning.");
				return 0;
			}


			// keep reading until all desired_len bytes were received
			int len = 0;
			// min_len and timeout_value are not used; the loop only ends when desired_len bytes
			// arrive or an exception is thrown.
			while(len < desired_len)
			{
				int n = 0;
				try
				{
					if(use_vxss && vxss_cinfo != null)
					{
						Authenticator auth_obj = Authenticator.getAuthenticator();
						long conn_handle = vxss_cinfo.getConnectionHandle();

						// On HP clients, wait until data is pending before
						// reading the 12-byte GIOP header.
						if (os.toLowerCase().indexOf("hp") != -1 && this instanceof ClientVxSSIOPConnection && offset == 0 && desired_len == 12)
						{
							try
							{
								while(true)
								{
									// Checked first and without closingLock: close() holds that
									// lock while it waits for blockedReadLock, and clears this flag
									// before it closes in_stream.
									if(!connectionAvailable)
									{
										if (logger.isDebugEnabled())
											logger.debug("Exiting read, connection is closed");
										return len;
									}
									if (in_stream.available() > 0)
									{
										//There is some data in pending buffers, we can do 12 byte read
										break;
									}
									Thread.sleep(sleep_in_available_loop);
								}
							}
							catch (InterruptedException e)
							{
								if (logger.isInfoEnabled())
									logger.info("Caught exception in waitforGIOPHeader()");
								return len;
							}
						}

						auth_obj.vrtsAtDataPending(conn_handle);
						SocketReader sockReader = auth_obj.vrtsAtSecConnRead(
								conn_handle, desired_len-len );

						n = sockReader.getByteCount();
						// At position 0 the buffer is replaced by the reader's array instead of
						// copied into. Later chunks are copied after it, so buffer.value must
						// already be long enough.
						if((offset + len) == 0)
							buffer.value = sockReader.getReadBytes();
						else
							System.arraycopy(sockReader.getReadBytes(), 0, buffer.value, (offset + len), n);
					} else {
						n = in_stream.read(buffer.value, offset + len ,desired_len - len);
					}
				}
				catch(InterruptedIOException e)
				{
					// A nonzero SO_TIMEOUT means the read timed out, mapped to TIMEOUT; with no
					// timeout the interruption becomes TRANSIENT.
					int p = 0;
					try
					{
						p = socket.getSoTimeout();
					}
					catch(SocketException se)
					{
						throw to_COMM_FAILURE(se);
					}

					if(0 != p)
					{
						if (logger.isErrorEnabled())
							logger.error("Socket timed out after " + p);
						throw new TIMEOUT();
					}

					throw new TRANSIENT("Interrupted I/O: " + e);
				}
				catch(IOException e)
				{
					if (logger.isErrorEnabled())
						logger.error("Transport to " + connection_info + ": stream closed", e);
					throw to_COMM_FAILURE(e);
				}
				catch(VRTSAtException ve)
				{
					if (logger.isErrorEnabled())
						logger.error("VxSS Read failure: " + ve.getErrorId() + " " + ve.getErrorMessage());
					throw to_COMM_FAILURE(new IOException("VxSS Read failure"));
				}

				// A count of 0 or -1 means the peer closed the stream.
				if(n <= 0)
				{
					if (logger.isErrorEnabled())
						logger.error("Transport to " + connection_info + ": stream closed n = " + n);
					throw new COMM_FAILURE("read() failure");
				}

				len = len + n;
			}

			return len;
		}
    }

	/*
	 *  This method returns null if vxss_cinfo is null.
	 */
	public byte[] peer_credential()
	{
		byte[] peer_cred = null;
		if (use_vxss && vxss_cinfo != null)
		{
			peer_cred = vxss_cinfo.getPeerCredential().getBytes();
		}
		return peer_cred;
	}

    /**
     * Writes on a closing connection are dropped without error.
     */
    public void write(boolean first, boolean last,
                      byte[] b, int offset, int len, long time_out)
    {
		// don't allow writes on a closing connection
		if(!connectionAvailable)
		{
			if (logger.isDebugEnabled())
				logger.debug("Could not write, connection being closed by another thread");
			return;
		}

		try
		{
			synchronized(pendingWriteLock)
			{
				// close() may have run while this thread waited for the lock.
				if(!connectionAvailable)
					return;
				if(vxss_cinfo == null)
				{
					out_stream.write(b, offset, len);
				}
				else
				{
					Authenticator auth_obj = Authenticator.getAuthenticator();
					// At offset 0, b is passed directly with len. Otherwise the slice is copied:
					// offset 4 and len 8 send b[4..11] as a new 8-byte array.
					if(0 == offset)
					{
						auth_obj.vrtsAtSecConnWrite(vxss_cinfo.getConnectionHandle(), b, len);
					}
					else
					{
						byte[] nb = new byte[len];
						System.arraycopy(b, offset, nb, 0, len);
						auth_obj.vrtsAtSecConnWrite(vxss_cinfo.getConnectionHandle(), nb, len);
					}
				}

				if(b_out != null)
				{
					b_out.write(b, offset, len);
				}
			}
		}
		catch (IOException e)
		{
			// Closing before throwing makes later writes see the connection as unavailable.
			if (is_connected())
			{
				close();
			}
			throw to_COMM_FAILURE(e);
		}
		catch (VRTSAtException ve)
		{
			if(logger.isErrorEnabled())
				logger.error("VxSS Write failure: " + ve.getErrorId() + " " + ve.getErrorMessage());
			if (is_connected())
			{
				close();
			}
			throw to_COMM_FAILURE(new IOException("VxSS Write failure"));
		}
    }

    public void flush()
    {
		try
		{
		    if(b_out != null)
		    {
				// new String uses the platform default charset; the buffer is cleared after each
				// log.
				byte[] b = b_out.toByteArray();
				if(logger.isInfoEnabled())
				    logger.info("sendMessages(): " + new String(b));
				b_out.reset();
		    }

			if(out_stream != null)
			{
			    out_stream.flush();
			}
		}
		catch (IOException e)
		{
	    	throw to_COMM_FAILURE(e);
		}
    }


    public boolean is_connected()
    {
        return connected;
    }

	// Sets the socket timeout used after the connection has been closed
	public void turnOnFinalTimeout()
	{
		if(socket != null)
		{
			try
			{
				socket.setSoTimeout(finalTimeout);
			} catch(SocketException e) {
				if (logger.isInfoEnabled())
					logger.info("Socket Exception: ", e);
			}
		}
	}

	public abstract boolean isSSL();

    //////////////////////////////////////////
    // protected methods
    //////////////////////////////////////////

    protected COMM_FAILURE to_COMM_FAILURE( IOException ioex )
    {
        return new COMM_FAILURE( "IOException: " + ioex.toString() );
    }


    /**
     * does the ETF layer have any data waiting to be read?
     */
    public boolean is_data_available()
    {
		// On the VxSS path, availability is the Authenticator's pending count for this connection
		// handle.
		try
		{
			if(vxss_cinfo == null)
			{
				return (in_stream.available() > 0);
			}
			else
			{
				int nAvailable = Authenticator.getAuthenticator().
					vrtsAtDataPending(vxss_cinfo.getConnectionHandle());
				return (nAvailable > 0);
			}
		}
		catch (VRTSAtException ve)
		{
			if(logger.isErrorEnabled())
				logger.error("VxSS DataPending failure: " + ve.getErrorId() + " " + ve.getErrorMessage());
			throw to_COMM_FAILURE(new IOException("VxSS DataPending failure"));
		}
		catch(IOException ioex)
		{
			  throw to_COMM_FAILURE(ioex);
		}
    }

    public boolean wait_next_data( long time_out )
    {
    	throw new NO_IMPLEMENT();
    }

    public boolean supports_callback()
    {
		return true;
    }


    public boolean use_handle_time_out()
    {
		return false;
    }


    public synchronized void close()
    {
		//already closed ?
		if(!connected)
		{
			return;
		}

		// Mark this connection as unavailable
		synchronized(closingLock)
		{
			// Cleared before taking the other locks so new reads and writes return early instead
			// of queuing behind close.
			connectionAvailable = false;

			try
			{
				synchronized(pendingWriteLock)
				{
					// Shutting down input lets a reader blocked in read() fail out and release
					// blockedReadLock.
					if(socket != null)
						socket.shutdownInput();
					if(in_stream != null)
					{
						in_stream.close();
						in_stream = null;
					}

					// Shutdown socket input, to allow for a blocked thread on the read operation
					// to exit to be able to get the blockedReadLock below
					synchronized(blockedReadLock)
					{
						// A failed VxSS close is thrown only once the stream and socket are closed.
						VRTSAtException close_failure = null;
						if(vxss_cinfo != null)
						{
							// vxss_info must be non-null whenever vxss_cinfo is set.
							try
							{
								vxss_info.vrtsAtSecConnClose(vxss_cinfo.getConnectionHandle());
							}
							catch (VRTSAtException ve)
							{
								close_failure = ve;
							}
						}

						// Closing the output also closes the input stream
						// associated with the socket.
						if(out_stream != null)
						{
							out_stream.close();
							out_stream = null;
						}

						if(socket != null && !socket.isClosed())
						{
							socket.close();
							socket = null;
						}

						vxss_cinfo = null;
						connected = false;

						synchronized(VxSSIOPConnection.class) { openTransports--; }
						if(close_failure != null)
							throw close_failure;
					}
				}
			}
			catch (VRTSAtException ve)
			{
				if (logger.isErrorEnabled())
					logger.error("VxSS Close failure");
				throw to_COMM_FAILURE(new IOException("VxSS Close failure"));
			}
			catch(IOException ioex)
			{
				throw to_COMM_FAILURE(ioex);
			}

			if(logger.isDebugEnabled())
				logger.debug("Closed client-side VxSSIOP transport to " + connection_info);
		}
    }

}
