// Stand-in for the VxSS authentication library (vrts.vss.sdk.at), which can't be had here:
// the domain an identity belongs to, and the domain's type.
package vrts.vss.sdk.at.comm.struct;

public class AtDomainInfo
{
    private String domain_name;
    private String domain_type;

    public AtDomainInfo(String name, String type)
    {
        this.domain_name = name;
        this.domain_type = type;
    }

    public String getDomainName()
    {
        return domain_name;
    }

    public String getDomainType()
    {
        return domain_type;
    }
}
