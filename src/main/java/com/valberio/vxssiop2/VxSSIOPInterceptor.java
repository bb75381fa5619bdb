package com.valberio.vxssiop2;

import org.jacorb.orb.giop.GIOPConnection;
import org.omg.VxSSIOP.Current;

/**
 * <b>VxSSIOPInterceptor</b>
 *
 * The <b>VxSSIOPInterceptor</b> is a server request
 * interceptor that performs two functions:
 * <ol>
 *   <li>
 *   At the <b>receive_request_service_contexts</b> point
 *   it extracts the peer credentials from the SSL
 *   connection and saves them in the <b>VxSSIOPCurrent</b>
 *   object.
 *   </li>
 *   <li>
 *   At the <b>send_reply</b>, <b>send_exception</b>
 *   and <b>send_other</b> points it removes the peer
 *   credentials from the <b>VxSSIOPCurrent</b> object.
 *   </li>
 * </ol>
 */
public class VxSSIOPInterceptor
    extends org.omg.CORBA.LocalObject
    implements org.omg.PortableInterceptor.ServerRequestInterceptor
{
    /**
     * The default name of the interceptor.
     */
    public static final String DEFAULT_NAME = "VxSSIOPInterceptor";  

    /**
     * The name of this interceptor.
     */
    private String name = null;

    /**
     * The VxSSIOPCurrent that contains the session context.
     */
    private VxSSIOPCurrentImpl current = null;


    /**
     * Creates a new instance of VxSSIOPInterceptor
     */
    public VxSSIOPInterceptor(Current current) 
    { 
        this(current, DEFAULT_NAME); 
    }


    /**
     * Creates a new instance of VxSSIOPInterceptor
     */
    public VxSSIOPInterceptor(Current current, String name)
    { 
        // The cast fails with ClassCastException unless the object is a VxSSIOPCurrentImpl, as
        // VxSSIOPInitializer registers.
        this.current = (VxSSIOPCurrentImpl) current;
        this.name = name; 
    }


    public String  name() 
    { 
        return name; 
    }


    public void destroy() 
    {
    }


    /**
     * Extracts the peer credentials from the transport.
     */
    private void set_credential(org.omg.PortableInterceptor.ServerRequestInfo ri)
    {
        // Assumes the JacORB request info implementation; a request with no connection carries no
        // credentials.
        GIOPConnection con = ((org.jacorb.orb.portableInterceptor.ServerRequestInfoImpl)ri).request.getConnection();

        if (con == null)
            return;

        // Assumes every server transport is a VxSSIOPConnection; anything else throws
        // ClassCastException.
        VxSSIOPConnection vxssiop_con = (VxSSIOPConnection) con.getTransport();

        if (!vxssiop_con.isSSL())
            return;

        current.set_peer_credential(vxssiop_con.peer_credential());
    }

    
    public void receive_request(org.omg.PortableInterceptor.ServerRequestInfo ri)
    throws org.omg.PortableInterceptor.ForwardRequest
    {
    }


    public void receive_request_service_contexts(org.omg.PortableInterceptor.ServerRequestInfo ri)
    throws org.omg.PortableInterceptor.ForwardRequest
    {
        // Set this early so the credential is present while the servant runs.
        set_credential(ri);
    }


    public void send_reply(org.omg.PortableInterceptor.ServerRequestInfo ri)
    {
        // Every reply path clears the credential, so it cannot leak into the next request handled
        // on this thread.
        current.remove_peer_credential();
    }


    public void send_exception(org.omg.PortableInterceptor.ServerRequestInfo ri)
    throws org.omg.PortableInterceptor.ForwardRequest
    {
        current.remove_peer_credential();
    }


    public void send_other(org.omg.PortableInterceptor.ServerRequestInfo ri)
    throws org.omg.PortableInterceptor.ForwardRequest
    {
        current.remove_peer_credential();
    }
}
