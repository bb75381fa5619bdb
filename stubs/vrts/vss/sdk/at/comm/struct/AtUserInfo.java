// Stand-in for the VxSS authentication library (vrts.vss.sdk.at), which can't be had here:
// an identity to sign in as (user, domain, password).
package vrts.vss.sdk.at.comm.struct;

public class AtUserInfo
{
    private AtDomainInfo domain_info;
    private String user_name;
    private String password;

    /** The default user: no name and an empty (never null) domain. */
    public AtUserInfo()
    {
        this(new AtDomainInfo(null, null), null, null);
    }

    public AtUserInfo(AtDomainInfo domain, String user, String password)
    {
        this.domain_info = domain;
        this.user_name = user;
        this.password = password;
    }

    public AtDomainInfo getDomainInfo()
    {
        return domain_info;
    }

    public void setDomainInfo(AtDomainInfo domain)
    {
        this.domain_info = domain;
    }

    public String getUserName()
    {
        return user_name;
    }

    public void setUserName(String user)
    {
        this.user_name = user;
    }

    public String getPassword()
    {
        return password;
    }
}
