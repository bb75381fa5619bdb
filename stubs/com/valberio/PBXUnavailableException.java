// Stand-in for the PBX exchange's client library (com.valberio), which can't be had here:
// thrown when no PBX exchange answers on this host.
package com.valberio;

public class PBXUnavailableException extends Exception
{
    public PBXUnavailableException(String message)
    {
        super(message);
    }
}
