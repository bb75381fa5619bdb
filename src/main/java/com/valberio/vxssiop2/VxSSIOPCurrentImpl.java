/*
 * Holds credentials per thread in two tables keyed by the Thread object: a peer credential and an
 * originator credential, where reading the originator falls back to the peer one. Setting null
 * removes the calling thread's entry. Entries stay until removed or until close runs, and close
 * clears every thread's entries at once.
 */
package com.valberio.vxssiop2;

import java.util.Hashtable;

import org.omg.CORBA.LocalObject;
import org.omg.VxSSIOP.Current;
import org.omg.VxSSIOP.CurrentPackage.NoContext;

/**
 * Implementation of the VxSSIOP::Current interface.
 */
public class VxSSIOPCurrentImpl
    extends
        LocalObject
    implements
        Current
{

    /** peer credentials are thread specific */
    private Hashtable ts_peer_credentials = null;

    /** originator credentials are thread specific */
    private Hashtable ts_orig_credentials = null;

    public VxSSIOPCurrentImpl()
    {
        ts_peer_credentials = new Hashtable();
        ts_orig_credentials = new Hashtable();
    }

    public byte[] get_peer_credential()
        throws NoContext
    {
        Thread tid = Thread.currentThread();
        byte[] peer_cred = (byte[]) ts_peer_credentials.get( tid );
        if(peer_cred == null)
        {
            // A thread with no peer credential gets NoContext rather than null.
            throw new NoContext();
        }
        return peer_cred;
    }


    public void set_peer_credential(byte[] peer_cred)
    {
        // Null is mapped to removal because Hashtable rejects null values.
        if(peer_cred == null)
        {
            remove_peer_credential();
        }
        else
        {
            Thread tid = Thread.currentThread();
            ts_peer_credentials.put( tid, peer_cred );
        }
    }

    public void remove_peer_credential()
    {
        Thread tid = Thread.currentThread();
        ts_peer_credentials.remove( tid );
    }


    public byte[] get_originator_credential()
        throws NoContext
    {
        Thread tid = Thread.currentThread();
        byte[] orig_cred = (byte[]) ts_orig_credentials.get( tid );
        if(orig_cred == null)
        {
            // With no originator set, the peer credential is returned, and NoContext is thrown
            // only if that is missing too.
            orig_cred = get_peer_credential();
        }
        return orig_cred;
    }


    public void set_originator_credential(byte[] orig_cred)
    {
        if(orig_cred == null)
        {
            remove_originator_credential();
        }
        else
        {
            Thread tid = Thread.currentThread();
            ts_orig_credentials.put(tid, orig_cred);
        }
    }


    public void remove_originator_credential()
    {
        Thread tid = Thread.currentThread();
        ts_orig_credentials.remove(tid);
    }


    public boolean no_context()
    {
        Thread tid = Thread.currentThread();
        // Checks only the peer table, so a thread with just an originator credential still reports
        // no context.
        return ts_peer_credentials.get(tid) == null;
    }

    public void close()
    {
        ts_peer_credentials.clear();
        ts_orig_credentials.clear();
    }

    protected void finalize()
    {
        close();
    }
}
