// Stand-in for the VxSS authentication library (vrts.vss.sdk.at), which can't be had here:
// the one exception the library throws, with a numeric error id.
package vrts.vss.sdk.at.exception;

public class VRTSAtException extends Exception
{
    private int error_id;

    public VRTSAtException(int error_id, String message)
    {
        super(message);
        this.error_id = error_id;
    }

    public VRTSAtException(int error_id, String message, Throwable cause)
    {
        super(message, cause);
        this.error_id = error_id;
    }

    public int getErrorId()
    {
        return error_id;
    }

    public String getErrorMessage()
    {
        return getMessage();
    }
}
