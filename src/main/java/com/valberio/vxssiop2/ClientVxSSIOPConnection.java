/*
 * Opens client-side TCP connections to VxSSIOP profiles and, when both sides allow it, wraps each
 * one in a secure VxSS session. configure must run first: it loads the idle timeout, retry
 * settings, session-id format, endpoint selector and local bind preference into fields. connect
 * makes up to retries+1 attempts, each calling createSocket. createSocket asks the selector for
 * endpoints one at a time. For each endpoint, checkVxSS picks secure or plain mode, then the code
 * fetches credentials, binds a local port, connects, exchanges the text header and, in secure
 * mode, runs the VxSS handshake. An IOException moves on to the next endpoint; once the selector
 * runs dry, the last failure goes back to connect, which sleeps and retries before throwing
 * TRANSIENT.
 */
package com.valberio.vxssiop2;

import com.valberio.pbxiop2.DefaultEndpointSelector;
import com.valberio.pbxiop2.EndpointSelector;
import com.valberio.pbxiop2.PBXIOPProfile;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import org.jacorb.config.Configuration;
import org.jacorb.config.ConfigurationException;
import org.jacorb.orb.factory.SocketFactory;
import org.jacorb.orb.giop.TransportManager;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyManager;
import org.omg.CORBA.PolicyManagerHelper;
import org.omg.CORBA.TRANSIENT;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.Confidentiality;
import org.omg.CSIIOP.Integrity;
import org.omg.CSIIOP.NoProtection;
import org.omg.CSIIOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.ETF.Profile;
import org.omg.PBXIOP.ClientAddressPolicyHelper;
import org.omg.PBXIOP.ClientBindRange;
import org.omg.VxSSIOP.ServiceType;
import org.omg.VxSSIOP.VxSS;

import vrts.vss.sdk.at.exception.VRTSAtException;
import vrts.vss.sdk.at.lib.core.Authenticator;

public class ClientVxSSIOPConnection extends VxSSIOPConnection {
    /**
     * Set by connect and returned by get_server_profile, which createSocket uses to seed the
     * endpoint selector; cleared when every retry fails.
     */
    private PBXIOPProfile target_profile;
    /**
     * Read timeout in milliseconds for setSoTimeout; 0 leaves the socket's timeout unset.
     */
    private int timeout = 0;
    /**
     * connect makes retries+1 attempts, so the default of 2 gives three tries.
     */
    private int retries = 2;
    /**
     * Milliseconds passed to Thread.sleep between attempts; configure replaces this initial 5 with
     * its own default of 2000.
     */
    private int retryInterval = 5;
    private String vxss_svcid = null;
    /**
     * -1 means unset, 1 host plus port, 2 host plus configured string, 3 connection_info;
     * create_session_id treats -1 like 3.
     */
    private short session_id_format = -1;
    private String session_id_string = null;
    /**
     * When false, securityConfig reports NoProtection for both client masks, which forces every
     * connection to be plain.
     */
    private boolean vxssSupported = false;
    private TransportManager transportManager=null;
    private EndpointSelector endpointSelector = null;
    /**
     * The copy constructor shares this same object rather than copying it, so policy overrides
     * written into it by createSocket are seen by both connections.
     */
    private ClientBindRange cbr = null;

    /**
     * Chosen per endpoint by checkVxSS and passed to the credential lookup and the VxSS handshake.
     */
    private int service_type = 0;

    public
    ClientVxSSIOPConnection(VxSS_Info vi) {
        super(vi);
        // A null address with a 0-0 port range makes createSocket bind once to an ephemeral port
        // on any local address.
        cbr = new ClientBindRange(null, (short)0, (short)0);
    }

    public
    ClientVxSSIOPConnection(ClientVxSSIOPConnection con) {
        // Only these fields are carried over; the session-id format, VxSS support flag, endpoint
        // selector and transport manager keep their initial values until configure runs on the
        // copy.
        super(con);
        target_profile = con.target_profile;
        timeout = con.timeout;
        retries = con.retries;
        retryInterval = con.retryInterval;
        vxss_svcid = con.vxss_svcid;
        cbr = con.cbr;
    }

    /**
     * Configure the Client side connection.
     * @param configuration Configuration of the Client ORB.
     */
    public void configure(Configuration configuration) {
        super.configure(configuration);
        timeout = configuration.getAttributeAsInteger("jacorb.connection.client_idle_timeout", 0);
        // The dotted key wins and the underscore key is only its fallback; with only
        // client_idle_timeout=5000 set, timeout ends as 5000.
        timeout = configuration.getAttributeAsInteger("jacorb.connection.client.idle_timeout",  timeout);
        synchronized (this) {
            // Written under the object lock because connect, which is synchronized on this object,
            // reads both values.
            retries = configuration.getAttributeAsInteger("jacorb.retries", 2);
            retryInterval = configuration.getAttributeAsInteger("jacorb.retry_interval", 2000);
        }

        // Only the exact value "on" enables VxSS; any other value leaves it off.
        vxssSupported = "on".equals(configuration.getAttribute("vxssiop.support_vxss", "off"));

        // The three session-id keys are checked in order and each later match overwrites the
        // format, so if both port_only and default are "on" the result is 3.
        if ( "on".equals( configuration.getAttribute ( "vxssiop.session_id_port_only", "off" ))) {
                session_id_format = 1;
        }

        // The raw attribute value is kept and later used as the session-id suffix; any value other
        // than "off" selects format 2.
        session_id_string = configuration.getAttribute ( "vxssiop.session_id_string_only", "off");
        if (!session_id_string.equals("off")) {
                session_id_format = 2;
        }

        if ( "on".equals( configuration.getAttribute ( "vxssiop.session_id_default", "off" ))) {
                session_id_format = 3;
        }

	// Kept only for the socket-factory helpers near the end of the class.
	transportManager = this.configuration.getORB().getTransportManager();

        try
	{
  	    // A class that can't be loaded fails the connection with INITIALIZE; only a missing
  	    // attribute falls back to the default selector.
  	    endpointSelector = (EndpointSelector)this.configuration.getAttributeAsObject("vxssiop.client.endpointselector");
            // A null result means the attribute is absent, so the default selector is used.
            if (endpointSelector == null)
 	    {
	        logger.info("Using default EndpointSelector.");
	        endpointSelector = new DefaultEndpointSelector();
	    }
	}
	catch (ConfigurationException cex)
	{
	    logger.error("Caught ConfigurationException - " + cex.getMessage());
	    throw new INITIALIZE("The configured vxssiop.client.endpointselector could not be loaded [" + cex.getMessage() + "]");
	}

        // ClientBindRange will contain
        // Strings containing the if_addr preference for the client to bind to
        // (Specific Policy)
        // In addition - tokens defining the Port range to use while connecting
        // VxSSIOPConnection is already initialized with configuration props.
        try {
            String if_addr_str = configuration.getAttribute("pbxiop.client_if_addr", "");
            String port_range_str = this.configuration.getAttribute("pbxiop.client_port_range", "");

            // The name is resolved once to raw address bytes; if it cannot be resolved, only a
            // warning is logged and if_addr keeps its previous value.
            if (!(if_addr_str.equals("")))
            {
                try
                {
                    InetAddress inetAddr = InetAddress.getByName(if_addr_str);
                    cbr.if_addr = inetAddr.getAddress();
		    logger.info("Using [" + if_addr_str + "] for outbound connections.");
                }
                catch (UnknownHostException uhe)
                {
		  logger.warn("Could not resolve configured client address - [" + if_addr_str + "]");
                }
            }
            if (!(port_range_str.equals("")))
            {
                //split string into min-max
                StringTokenizer st = new StringTokenizer(port_range_str, "-");
                if (st.hasMoreTokens()) {
                    cbr.min_port = (short)Integer.parseInt(st.nextToken());
                }
                if (st.hasMoreTokens()) {
                    cbr.max_port = (short)Integer.parseInt(st.nextToken());
                }

                // A single number such as "5000" leaves max at 0, so both ends become 5000.
                if (cbr.max_port == 0)
                    cbr.max_port = cbr.min_port;

                // The tokenizer skips a leading delimiter, so "-6000" yields min 6000 with max 0,
                // and both ends again become 6000.
                if (cbr.min_port == 0)
                    cbr.min_port = cbr.max_port;

            } // found "pbxiop.client_port_range=..."
        } catch (Exception ex) {
            // Any failure here, such as a non-numeric port that makes parseInt throw, stops ORB
            // setup with INITIALIZE instead of connecting with a half-set range.
            logger.error("Error in initalizing client side configuration parameters.");
            throw new INITIALIZE("The specified client-side port-binding propeties had errors in initialization [" + ex.getMessage() + "]");
        }
    }

    /**
     * Helper method to retrieve and analyze the
     * security configuration parameters.
     */
    private int securityConfig(String attribute) {
        // Returns the attribute as a hex bitmask, so "40" becomes 64; a missing or malformed value
        // gives 0, meaning no bits.
        if (!vxssSupported)
            return NoProtection.value;

        int value = 0;
        try {
            value = Integer.parseInt (configuration.getAttribute(attribute), 16);
        } catch (ConfigurationException ex) {
        } catch (NumberFormatException nfex) {
        }
        return value;
    }

    /**
     * Connect to the server for a given profile.
     */
    public synchronized void connect (Profile profile, long connectTimeout) {
        /**
         * add a check whether *this* Connection is connected already.
         * This should only happen, when an Connection-object has been
         * acquired by a ClientConnectionManager, waiting for this
         * method (through the ClientConnection). After acquiring
         * this ConnectionObject's lock, the first waiting
         * ClientConnection can be aware if a previous access
         * has already established the connection (hopefully).
         */

        synchronized (closingLock) {
            // A caller that waited on the lock returns at once if an earlier caller already
            // connected.
            if (connected)
                return;

            // Only VxSSIOP profiles are accepted; anything else fails with BAD_PARAM before any
            // socket is opened.
            if (profile instanceof VxSSIOPProfile) {
                target_profile = (VxSSIOPProfile)profile;
            } else {
                throw new BAD_PARAM ("attempt to connect an VXSSIOP connection to a non-VXSSIOP profile: " + profile.getClass());
            }

            int retrycount;
            // With retries at 2, retrycount runs 2, 1, 0; after the last failure it ends at -1.
            for (retrycount = this.retries; retrycount >= 0 ; retrycount--) {
                try {
                    // createSocket throws only IOException or runtime errors; a NO_PERMISSION from
                    // checkVxSS is not caught here and ends connect without retrying.
                    socket = createSocket(connectTimeout);
                    if (timeout != 0) {
                        socket.setSoTimeout(timeout);
                    }

                    in_stream  = socket.getInputStream();
                    // Output is buffered, so writers must flush; input is used unbuffered.
                    out_stream = new BufferedOutputStream(socket.getOutputStream());

                    if (logger.isDebugEnabled())
                        logger.debug("Connected to " + connection_info + " from local address/port ["
                                        + socket.getLocalAddress() + ":" + socket.getLocalPort()+ "]"
                                        + (use_vxss ? " via VxSS" : "") );

                    connected = true;
                    connectionAvailable = true;
                    // openTransports is shared by all connections, so it is guarded by the class
                    // lock.
                    synchronized(VxSSIOPConnection.class) { openTransports++; }
                    return;

                } catch (IOException io) {
                    if (logger.isDebugEnabled())
                        logger.debug("IOException: ", io);

                    if (retrycount >= 0) {
                        if (logger.isInfoEnabled())
                            logger.info ("Failed on retry number: " + (this.retries - retrycount));

                        // An interrupt ends the retries with TRANSIENT and stays set for the caller.
                        try { Thread.sleep(retryInterval); }
                        catch (java.lang.InterruptedException e) { Thread.currentThread().interrupt(); retrycount = 0; }
                    }
                }
            }

            // Reaching this point means every attempt failed. Clearing the profile and VxSS choice
            // lets a later connect start fresh.
            if (retrycount < 0) {
                target_profile = null;
                use_vxss = false;
                vxss_svcid = null;
                throw new TRANSIENT ("Retries exceeded, couldn't reconnect to " + connection_info);
            }
        }
    }

    /**
     * This Method is where we make real connection to the Server,
     * Try to bind the appropriate local address to access the server.
     * Loop through the 'endpointSelector'.
     * This could result in repeated calls to the 'endpointSelector'
     * to try alternate-endpoints if reachability to server fails.
     * If Selector is exhausted, i.e. there are no more server endpoints
     * to try, the last IOException will be thrown, to trigger
     * VxSSIOPConnection to retry.
     */
    private Socket createSocket(long connectTimeout) throws IOException {
	// first, initialize the endpoint selector which will supply the endpoints
	endpointSelector.initialize((VxSSIOPProfile)get_server_profile());
	Socket socket = null;
	IOException thrown = null;

	// Each pass tries one endpoint. The loop ends when a pass finishes with a live socket or the
	// selector returns null.
	while (socket == null)
	{
	    try
	    {
	        // If the selector returns some other address type, the ClassCastException is caught
	        // below and the next endpoint is tried.
	        VxSSIOPAddress targetAddress = (VxSSIOPAddress)endpointSelector.selectEndpoint();
		if (targetAddress == null)
		    break;
		// Sets use_vxss, service_type and vxss_svcid for this endpoint, or throws NO_PERMISSION,
		// which escapes both this method and connect.
		checkVxSS(targetAddress);

		if (logger.isDebugEnabled())
		    logger.debug("Trying to connect to " + targetAddress.toString());

		String tokenval = null;

            // Get credential for service types that require credential
            if (use_vxss)
            {
                Authenticator authenticator = Authenticator.getAuthenticator();
                // Integrity service types need a credential, so a missing or failed lookup becomes
                // an IOException and this endpoint is dropped.
                switch (service_type) {
                    case ServiceType._INTEGRITY_AND_CONFIDENTIALITY:
                    case ServiceType._INTEGRITY_ONLY:
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Service type: " + service_type + " requires credential");
                            logger.debug("Fetching credential with the following identity values:");
                            logger.debug("User name: " + vxss_info.user_info.getUserName());
                            logger.debug("Domain type: " + vxss_info.user_info.getDomainInfo().getDomainType());
                            logger.debug("Domain name: " + vxss_info.user_info.getDomainInfo().getDomainName());
                            if (vxss_info.broker_info != null)
                            {
                                logger.debug("Broker host: " + vxss_info.broker_info.getBrokerName());
                                logger.debug("Broker port: " + vxss_info.broker_info.getPort());
                            } else {
                                logger.debug("brokerinfo: null");
                            }
                        }

                        try
                        {
                            String[] creds = authenticator.vrtsAtGetCredentials(
                                        vxss_info.libhandle, vxss_info.user_info, vxss_info.broker_info);
                            if ((creds != null) && (creds.length > 0))
                            {
                                tokenval = creds[0];
                                logger.debug("Got Credential.");
                            }
                            else
                            {
                                throw new IOException("Credential required, but none found for: " + vxss_info.user_info.getUserName());
                            }
                        }
                        catch (VRTSAtException vrtsatEx)
                        {
                            throw new IOException("VRTSAtException raised while getting credentials for user: " +
                                        vxss_info.user_info.getUserName() + "\n" + vrtsatEx.getErrorId() + "(" +
                                        vrtsatEx.getMessage() + ")");
                        }
                        break;
                    // Here a lookup failure or empty result is tolerated and the handshake
                    // proceeds with a null token.
                    case ServiceType._CREDENTIAL_OPTIONAL:
                        if (logger.isDebugEnabled())
                         {
                            logger.debug("For service type: " + service_type + " credential is optional, attempting to fetch credential now.");
                         }
                        try
                        {
                            if (vxss_info != null) {
                                String[] creds = authenticator.vrtsAtGetCredentials(
                                        vxss_info.libhandle, vxss_info.user_info, vxss_info.broker_info);
                                if ((creds != null) && (creds.length > 0))
                                {
                                    tokenval = creds[0];
                                }
                                else
                                {
                                    if (logger.isDebugEnabled())
                                     {
                                        logger.debug("For service type: " + service_type + "credential is optional, using null " +
                                                    "because AT returned zero length credential for user: " +
                                                    vxss_info.user_info.getUserName());
                                     }
                                }
                            } else {
                                if (logger.isDebugEnabled())
                                 {
                                    logger.debug("For service type: " + service_type + "credential is optional, using null " +
                                                "because VxSS_INFO was null");
                                 }
                            }
                        }
                        catch (VRTSAtException vrtsatEx)
                        {
                            // getting credential is optional
                            logger.debug("Credential optional for service type: " + service_type + ", no credential found, continuing with null credential");
                        }
                        break;
                    // checkVxSS never chooses these types, but if service_type held one, the
                    // endpoint would fail.
                    case ServiceType._DIFFIE_HELLMAN:
                        throw new IOException("VxSS Service Type (3) for DH is not supported");
                    default:
                        throw new IOException("Unknown VxSS Service Type: " + service_type);
                }
                if (logger.isDebugEnabled())
                {
                    if (tokenval != null)
                        logger.debug("Using service type " + service_type + ", Got Credential.");
                    else
                        logger.debug("Continuing with service type " + service_type + " and null credential");
                }
            }

    	    // A fresh unbound socket is created for every endpoint, because a failed one is closed
    	    // in the catch below.
    	    socket = new Socket();
	    // First, determine the local address:port to bind to.
	    // This information could come from ClientPolicy if specified.
            // ClientPolicy info could override the configured preference
	    // for local address:port
	    try
	    {
	        ORB orb = configuration.getORB();
            	PolicyManager pmanager = PolicyManagerHelper.narrow(
                        orb.resolve_initial_references("ORBPolicyManager"));
		// Asks for overrides of a single policy type; only the first returned policy's value is
		// used.
		Policy[] policy = pmanager.get_policy_overrides(new int[]{1329809675});
		ClientBindRange cpbind = null;
		if (policy != null && policy.length > 0) {
                        cpbind = ClientAddressPolicyHelper.narrow (policy[0]).value();
		}
                if (cpbind != null)
                {
                    if (logger.isInfoEnabled())
                    {
                        logger.info("ClientAddressPolicy specified:" + printString(cpbind));
                        logger.info("Policy will override the configuration specified range(if any).");
                    }
                    // Only non-negative shorts are copied, so a policy port of 32768 or more,
                    // which arrives negative, leaves the configured value.
                    if (cpbind.max_port >= 0) this.cbr.max_port =  cpbind.max_port;
                    if (cpbind.min_port >= 0) this.cbr.min_port =  cpbind.min_port;
                    // The bytes are copied into the shared cbr, so the override remains for later
                    // endpoints and connections.
                    if (cpbind.if_addr != null)
                    {
                        this.cbr.if_addr = new byte[cpbind.if_addr.length];
                        System.arraycopy(cpbind.if_addr, 0, this.cbr.if_addr, 0, cpbind.if_addr.length);
                    }
                }
	    }
	    catch (InvalidName in) { logger.error("ORBPolicyManager unresolved.");/*ignore*/ }

                InetAddress localBindAddr = null;
                String requested_localif;
                try
                {
                    // The endpoint's own local address is preferred, then the client-side
                    // preference; if both are null, localBindAddr stays null and the socket binds
                    // on any local address.
                    if ((requested_localif = targetAddress.getlocalAddr()) != null)
                    {   // localif is specified check validity of the InetAddress
                        // it should be a valid entry in the routing/host table
                        localBindAddr = InetAddress.getByName(requested_localif);
                    }
                    else if (cbr.if_addr != null)
                    {
                        // server specified null.
                        // Use the client interface preference if specified
                        // on the client side.
                        localBindAddr = InetAddress.getByAddress(cbr.if_addr);
                    }
                }
                catch (UnknownHostException uhe)
                {   // the supplied local-interface
                    // is invalid/not-available on this host.
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("The interface specified for local endpoint "
                            + targetAddress.getlocalAddr() + " is invalid." +
                            "Ignoring the Endpoint -- " + targetAddress);
                    }
                    // UnknownHostException is an IOException, so rethrowing it sends control to
                    // the catch that moves to the next endpoint.
                    throw uhe;
                }

                // Ports are tried from min to max and the first one that binds is used. With the
                // default 0-0 range this binds once to an ephemeral port. The shorts are read
                // unsigned, so ports above 32767 bind too.
                int port_num = cbr.min_port & 0xffff;
                int max_port = cbr.max_port & 0xffff;
                // Bind failures are ignored and the next port is tried; with range 5000-5002,
                // ports 5000, 5001 and 5002 are tried in turn.
                while (port_num <= max_port)
                {
                    try {
                        socket.bind(new InetSocketAddress(localBindAddr, port_num++));
                        break;
                    } catch (Exception bex) {}
                }
		// throw IOEx, if unable to bind
		// Force Connection re-try if we fail to bind.
                if (!socket.isBound())
                {
                    String bindaddr = "if_addr=" + localBindAddr +
                        ",portrange=[" + cbr.min_port + "-" + cbr.max_port + "]";
                    throw new IOException("Could not bind socket to the specified local interface - " + bindaddr);
                }
                if (logger.isInfoEnabled())
                {
                    logger.info ("Created bound socket " + socket.getLocalAddress() + ":" +
                                            socket.getLocalPort());
                }

	    try
	    {
		if (logger.isInfoEnabled())
		    logger.info ("createSocket - Trying to connect to " + targetAddress.toString() );
		
		// A literal IP is used when the address has one, which avoids a name lookup; otherwise the
		// hostname is resolved.
		if ( targetAddress.getIPIfSet()!=null )
		{
			// set up socket with the given connection timeout
		    	socket.connect( new InetSocketAddress(targetAddress.getIP(), targetAddress.getPort()), (int)connectTimeout);
		}
		else
		{
			socket.connect( new InetSocketAddress(targetAddress.getHostname(), targetAddress.getPort()), (int)connectTimeout);
		}
	    }
	    catch (Exception e)
	    {
		            //Throw this exception to remove this address from consideration.
	            if (e instanceof SocketTimeoutException)
	            {
	    	        logger.debug ("Could not open socket connection to " + targetAddress + " in the specified timeout interval " + connectTimeout + " ms.");
	            }
	            
	            // Every connect failure, timeouts included, becomes a plain IOException so the
	            // catch below moves to the next endpoint.
	            throw new IOException ("Connection to " + targetAddress + " failed. ");
	    }
	    // communication handshake
	    logger.debug ("Connected to exchange at:" + targetAddress);

            if (timeout != 0)
            {
                socket.setSoTimeout(timeout);
            }

            // check to see what Extension string to send to the server
            // we vary this on the type of SSL/plaintext session
            DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

            // The server expects "ack=1\nextension=<id>\n\n"; secure mode sends the VxSS service
            // ID chosen by checkVxSS, plain mode sends the endpoint's own service ID.
            dos.writeBytes("ack=1\n");
            dos.writeBytes("extension=");
            dos.writeBytes(use_vxss ? vxss_svcid : targetAddress.getServiceid());
            dos.writeBytes("\n\n");
            dos.flush();

            // now wait for a reply
            DataInputStream dis = new DataInputStream(socket.getInputStream());

            // The byte's value is discarded. The read blocks until the server answers or the read
            // timeout expires, and end of stream raises EOFException, which drops the endpoint.
            dis.readByte();

            // record the connection info (for achieving session resumption)
            connection_info = targetAddress.toString();

            if (use_vxss)
            {
                try
                {
                    String sessionId = create_session_id(tokenval, targetAddress);

                    if (logger.isDebugEnabled()) {
                        logger.debug ("About to call vxss_info.vrtsAtSecConnConnect(" + socket +
                                ", <user_cred>, " + service_type + ")");
                    }

                    // A null result means the handshake failed, which is handled below.
                    vxss_cinfo = vxss_info.vrtsAtSecConnConnect(socket, tokenval, service_type,
                                sessionId);
                }
                catch (VRTSAtException vrtsatEx)
                {
                    throw new IOException("VRTSAtException raised during vrtsAtSecConnConnect " +
                                vrtsatEx.getErrorId() + "(" + vrtsatEx.getMessage() + ")");
                }

                if (vxss_cinfo == null)
                {
                    // unsuccessful.
                    socket.close();
                    throw new IOException ("VxSS failure: vrtsAtSecConnConnect failed.");
                }
                else
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug ("Peer Credential: " + vxss_cinfo.getPeerCredential ());
                    }
                }
            }
        }
		catch (java.lang.ClassCastException ex)
		{
		    //Throw this exception to remove this address from consideration.
		    if (logger.isDebugEnabled())
		    {
		        logger.debug (" Caught ClassCastException !!. Trying next End-point.");
		    }
		    continue;
		}
		catch (java.io.IOException ioex) 
		{ // Retry with next server endpoint
                    // Closing the socket keeps it from leaking, and resetting it to null keeps the
                    // while loop going for the next endpoint.
                    if (socket != null)
                        socket.close();
		    if (logger.isErrorEnabled())
		        logger.error(ioex.getMessage());
		    thrown = ioex;
                    socket = null;
                    continue;
		}
	}

	// A non-null socket here has finished connecting and, in secure mode, the VxSS handshake.
	if (socket != null)
            return socket;

	// If all endpoints failed, throw last exception
        // When the selector returned no endpoints at all, nothing was thrown, so a generic failure
        // is raised instead.
        if (thrown == null)
        {
            thrown = new java.io.IOException("Connection failure without exception");
        }
	// The last endpoint's failure is handed to connect, which decides whether to sleep and retry.
	throw thrown;
    }

    /**
     * Reports the secure-mode choice checkVxSS made for the most recent endpoint.
     */
    public boolean isSSL()
    {
        return use_vxss;
    }

    public Profile get_server_profile()
    {
        return target_profile;
    }

    /**
     * Decides per endpoint whether the link is plain or VxSS-secured by comparing the client's
     * required and supported masks with the server's. Throws NO_PERMISSION when the two sides
     * cannot agree, and otherwise sets use_vxss, vxss_svcid and service_type for createSocket.
     */
    private void checkVxSS(VxSSIOPAddress targetAddress)
    {
        // merge the target_requires of the compound security mechanism
        // (tag 33) into the VxSS component of this address
        CompoundSecMechList secMechList = (CompoundSecMechList) target_profile.getComponent(TAG_CSI_SEC_MECH_LIST.value,
                CompoundSecMechListHelper.class);
        VxSS vxssLocal = targetAddress.getVxSSComponent();
        if (secMechList != null && vxssLocal != null)
        {
            // Only the first mechanism's requirements are ORed into the address's VxSS component,
            // and that change stays in the component.
            vxssLocal.target_requires |= secMechList.mechanism_list[0].target_requires;
        }

	    // Both masks are NoProtection whenever vxssSupported is false, which always leads to the
	    // insecure branch below.
	    int clientReq = securityConfig("vxssiop.client.required_options");
	    int clientSupp = securityConfig("vxssiop.client.supported_options");
	
	    if (logger.isDebugEnabled())
	    {
		logger.debug("checkVxSS: client requires= " + clientReq + " client supports= " + clientSupp);
	    }

                // check Basic SSL information
                short targetReq = NoProtection.value;
                short targetSupp = NoProtection.value;
                if (vxssLocal != null)
                {
                    targetReq = vxssLocal.target_requires;
                    targetSupp = vxssLocal.target_supports;
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("checkVxSS: server requires= " + targetReq +
                            " server supports= " + targetSupp);
                    }
                }
	    else
	    {
		if (logger.isDebugEnabled())
		    logger.debug("checkVxSS: No VxSS component found. Using insecure.");
	    }
	
	    // Incompatible Protection options known at this point..
	    if ( ( ( (clientReq&NoProtection.value)      == NoProtection.value ) &&
			 ( ( (targetSupp | targetReq)& NoProtection.value )
						!= NoProtection.value) ) ||
			 ( ( (targetReq & NoProtection.value) == NoProtection.value ) &&
			 ( ( (clientSupp | clientReq) & NoProtection.value)
						!= NoProtection.value) ) )
	    {
		String reason = "checkVxSS: Client and Server have incompatible NoProtection attribute.";
		if (logger.isDebugEnabled())
		    logger.debug(reason);
		
		throw new NO_PERMISSION(reason);
	    }
	
	    // If either side requires NoProtection, the connection is plain.
	    if ((clientReq & NoProtection.value) == NoProtection.value ||
				(targetReq & NoProtection.value) == NoProtection.value)
	    {
		use_vxss = false;
		vxss_svcid = null;
		if (logger.isDebugEnabled())
		    logger.debug ("checkVxSS: returning false. Insecure connection will be used.");
	    }
	    else
	    {
		//Determine the SSL service type for vxss
		if ((clientReq & Integrity.value) == Integrity.value)
		{
		    if ((clientReq & Confidentiality.value) == Confidentiality.value)
		    {
			service_type = ServiceType._INTEGRITY_AND_CONFIDENTIALITY;
		    }
		    else
		    {
			service_type = ServiceType._INTEGRITY_ONLY;
		    }
		}
		else
		{
		    service_type = ServiceType._CREDENTIAL_OPTIONAL;
		}

		if (logger.isDebugEnabled())
		{
		    logger.debug ("checkVxSS: returning vxss true. Secure connection will be used. " +
					"SSL service_type = " + service_type);
		}
		use_vxss = true;
		// vxssLocal is non-null here, because a missing component leaves targetReq as NoProtection
		// and takes the insecure branch.
		vxss_svcid = vxssLocal.serviceID;
		// Created on demand so the credential and handshake code in createSocket have an instance
		// to use.
		if (vxss_info == null)
		    vxss_info = new VxSS_Info();
	    }
    }

    private String create_session_id (String tokenval, VxSSIOPAddress targetAddress)
            throws VRTSAtException
    {
        String sessionId = "";
        if (vxss_info.is_session_caching_enabled())
        {
            if ((session_id_format == 3) || (session_id_format == -1))
            {
                sessionId += connection_info;
            }
            else
            {
		String targetHost = null;
		if ( targetAddress.getIPIfSet()!=null )
		    targetHost = targetAddress.getIP();
		else
		    targetHost = targetAddress.getHostname();
			
		// Hosts containing ':' are IPv6 literals, so they are bracketed to keep the host separate
		// from the suffix, as in "[fe80::1]:".
		if (targetHost.indexOf(':') != -1)
		    sessionId = sessionId + "[" + targetHost + "]:";
		else
		    sessionId = sessionId + targetHost + ":";

                if (session_id_format == 1)
                {
		    sessionId = sessionId + targetAddress.getPort();
                }
                else if (session_id_format == 2)
                {
                    sessionId += session_id_string;
                }

            }

            if (logger.isDebugEnabled()) {
                logger.debug ("Using AT Session caching/Resumption interfaces.");
                logger.debug ("SessionId being used is - " + sessionId);
            }
        } //Client Contexts
        return sessionId;
    }

    private SocketFactory getSocketFactory()
    {
	// Requires configure to have run first, since transportManager starts as null.
	return transportManager.getSocketFactoryManager().getSocketFactory();
    }

    private SocketFactory getSSLSocketFactory()
    {
	return transportManager.getSocketFactoryManager().getSSLSocketFactory();
    }

    private String printString(ClientBindRange cbr)
    {
        if (cbr == null)
            return "<null>";

        String localif = "<unspecified>";
        String portrange;
        if (cbr.if_addr != null)
        {
            try {
                InetAddress inetAddr = InetAddress.getByAddress(cbr.if_addr);
                localif = inetAddr.toString();
            }
            catch (UnknownHostException uhe)
            {
                localif = "<unresolved>";
            }
        }
        portrange = "[" + cbr.min_port + "-" + cbr.max_port + "]";
        return "if_addr=" + localif + ",portrange=" + portrange;
    }
}
