package com.valberio.vxssiop2;

import org.jacorb.orb.ORB;
import org.jacorb.orb.dsi.ServerRequest;
import org.jacorb.orb.giop.GIOPConnection;
import org.omg.IOP.Codec;
import org.omg.IOP.ServiceContext;
import org.omg.VxSSIOP.Credential_tHelper;
import org.omg.VxSSIOP.Current;

/**
 * <b>VxSSIOPServerInterceptor</b>
 *
 * The <b>VxSSIOPServerInterceptor</b> is a server request interceptor
 * that sets the credentials in the <b>VxSSIOPCurrent</b> object. The
 * interceptor sets the peer credential from the SSL transport of the
 * receiving request, and the originator credential from the request's
 * service context, if present.
 */
public class VxSSIOPServerInterceptor
    extends org.omg.CORBA.LocalObject
    implements org.omg.PortableInterceptor.ServerRequestInterceptor
{
    /**
     * The name of this interceptor.
     */
    private String name = "VxSSIOPServerInterceptor";

    /**
     * The VxSSIOPCurrent that contains the session context.
     */
    private VxSSIOPCurrentImpl current = null;

    /**
     * The ORB this interceptor was registered with.
     */
    private ORB orb = null;
    private Codec codec = null;


    /**
     * Creates a new instance of VxSSIOPServerInterceptor
     */
    public VxSSIOPServerInterceptor(Current current, ORB orb, Codec c) 
    { 
        // The constructor needs a VxSSIOPCurrentImpl; a null current gives a null field, and
        // send_reply then throws NullPointerException.
        this.current = (VxSSIOPCurrentImpl) current;
        this.orb = orb; 
        this.codec = c;
    }


    public String name() 
    { 
        return name; 
    }


    public void destroy() 
    {
    }

    /**
     * Extracts the peer and originator credentials from the request.
     */
    private void set_credential(org.omg.PortableInterceptor.ServerRequestInfo ri)
    {
        // Clears any originator left from an earlier request on this thread, before any return.
        current.set_originator_credential(null);

        ServerRequest request = 
            ((org.jacorb.orb.portableInterceptor.ServerRequestInfoImpl)ri).request;
        GIOPConnection con = request.getConnection();

        if (con == null)
            return;

        VxSSIOPConnection vxssiop_con = (VxSSIOPConnection) con.getTransport();

        if (!vxssiop_con.isSSL())
            return;

        current.set_peer_credential(vxssiop_con.peer_credential());

        ServiceContext service_contexts[] = request.getServiceContext();
        for(int i=0; i<service_contexts.length; i++)
        {
            // The first context with this id that decodes is used; one that fails to decode is
            // skipped and the search goes on.
            if (service_contexts[i].context_id == 1329809665) 
            {
                try
                {
                    byte []oc = Credential_tHelper.extract(codec.decode(service_contexts[i].context_data));
                    current.set_originator_credential(oc);
                    return;
                }
                catch(org.omg.IOP.CodecPackage.FormatMismatch fme)
                {
                }
            }
        }
    }

    public void receive_request(org.omg.PortableInterceptor.ServerRequestInfo ri)
    throws org.omg.PortableInterceptor.ForwardRequest
    {
    }


    public void receive_request_service_contexts(org.omg.PortableInterceptor.ServerRequestInfo ri)
    throws org.omg.PortableInterceptor.ForwardRequest
    {
        try
        {
            // Any failure, including ClassCastException from a non-VxSSIOP transport, is swallowed
            // here.
            set_credential(ri);
        }
        catch(Exception e)
        {
            // failures while reading credentials are ignored;
            // the request goes on without them.
        }
    }


    public void send_reply(org.omg.PortableInterceptor.ServerRequestInfo ri)
    {
        // Only the peer credential is removed; the originator credential is reset at the next
        // request instead.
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
        // the peer credential is no longer needed.
        current.remove_peer_credential();
    }
}
