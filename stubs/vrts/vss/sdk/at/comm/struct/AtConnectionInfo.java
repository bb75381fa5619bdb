// Stand-in for the VxSS authentication library (vrts.vss.sdk.at), which can't be had here:
// a secured connection, as the handshake left it.
package vrts.vss.sdk.at.comm.struct;

public class AtConnectionInfo
{
    private long connection_handle;
    private String peer_credential;

    /** peer_credential is "" when the peer presented none. */
    public AtConnectionInfo(long handle, String peer_credential)
    {
        this.connection_handle = handle;
        this.peer_credential = peer_credential;
    }

    public long getConnectionHandle()
    {
        return connection_handle;
    }

    public String getPeerCredential()
    {
        return peer_credential;
    }
}
