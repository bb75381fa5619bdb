/*
 * Client request interceptor that attaches the calling thread's originator credential, taken from
 * the shared VxSSIOP Current, to each outgoing request and poll as an encoded service context;
 * replies and exceptions are left alone.
 */
package com.valberio.vxssiop2;

import org.jacorb.orb.ORB;
import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.VxSSIOP.Credential_tHelper;
import org.omg.VxSSIOP.Current;
import org.omg.VxSSIOP.CurrentPackage.NoContext;

/**
 * An interceptor which adds the originator credential to any client
 * requests.
 */

public class VxSSIOPClientInterceptor
    extends LocalObject
    implements ClientRequestInterceptor
{
    private String name = "VxSSIOPClientInterceptor";

    private VxSSIOPCurrentImpl current = null;

    private Codec codec = null;

    private ORB orb = null;

    public VxSSIOPClientInterceptor (Current current, ORB orb, Codec codec)
    {
        // The Current must be a VxSSIOPCurrentImpl, or this cast throws ClassCastException.
        this.current = (VxSSIOPCurrentImpl) current;
        this.orb = orb;
        this.codec = codec;
    }

	public String name()
    {
        return name;
    }


    public void destroy()
    {
    }


    private void insert_orig_credential (ClientRequestInfo ri)
    {
        try
        {
            // Falls back to the thread's peer credential; NoContext is thrown only when neither is
            // set, and then no context is added.
            byte[] orig_cred =  current.get_originator_credential();

            Any any = orb.create_any();
            Credential_tHelper.insert(any, orig_cred);

            // The credential travels as an Any encoded by the codec under a fixed context id, with
            // replace false so an existing context of that id is not overwritten.
            ri.add_request_service_context
                (new ServiceContext(1329809665, codec.encode(any)),false);
        }
        catch (InvalidTypeForEncoding e)
        {
        }
        catch(NoContext nc)     // there is no current originator cred
        {
            // ignore
        }
    }


    public void send_request(ClientRequestInfo ri) throws ForwardRequest
    {
        insert_orig_credential(ri);
    }

    public void send_poll(ClientRequestInfo ri)
    {
        insert_orig_credential(ri);
    }


	public void receive_reply(ClientRequestInfo ri)
    {
    }


	public void receive_exception(ClientRequestInfo ri) throws ForwardRequest
    {
    }

	public void receive_other(ClientRequestInfo ri) throws ForwardRequest
    {
    }
}
