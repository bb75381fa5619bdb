// Stand-in for the VxSS authentication library (vrts.vss.sdk.at), which can't be had here:
// the library version a caller asks for at init.
package vrts.vss.sdk.at.comm.struct;

public class AtVersionInfo
{
    private int major;
    private int minor;

    public AtVersionInfo(int major, int minor)
    {
        this.major = major;
        this.minor = minor;
    }
}
