// Stand-in for the VxSS authentication library (vrts.vss.sdk.at), which can't be had here:
// the host and port of an authentication broker.
package vrts.vss.sdk.at.comm.struct;

public class AtBrokerInfo
{
    private String broker_name;
    private int port;

    public AtBrokerInfo(String name, int port)
    {
        this.broker_name = name;
        this.port = port;
    }

    public String getBrokerName()
    {
        return broker_name;
    }

    public long getPort()
    {
        return port;
    }
}
