// Stand-in for the VxSS authentication library (vrts.vss.sdk.at), which can't be had here:
// the result of one read on a secured connection.
package vrts.vss.sdk.at.comm.io;

public class SocketReader
{
    private byte[] read_bytes;
    private int byte_count;

    /** bytes has the length asked for; its first count bytes were read (count <= 0: end of stream). */
    public SocketReader(byte[] bytes, int count)
    {
        this.read_bytes = bytes;
        this.byte_count = count;
    }

    public int getByteCount()
    {
        return byte_count;
    }

    public byte[] getReadBytes()
    {
        return read_bytes;
    }
}
